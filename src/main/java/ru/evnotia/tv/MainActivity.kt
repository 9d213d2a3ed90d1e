/*
 * Android TV screens: the activity keeps a session token in encrypted preferences and shows
 * pairing until one exists, then the catalogue. PairScreen obtains a code, renders it as a QR
 * image and polls until another device accepts it, handing the token to saveSession.
 * CatalogueScreen holds all browsing state (tab, category, offset stack, open card, pack,
 * training, playback, pending update) and runs effects that reload pages and packs when their keys
 * change. In its API calls a 401 clears the session, and a 409 from profile calls flags
 * re-pairing. Shared helpers build focusable lists and buttons.
 */
package ru.evnotia.tv

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import androidx.tv.material3.darkColorScheme
import coil.compose.AsyncImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Wires the encrypted session store, API client and updater into one Compose tree whose root
 * switches on whether a token is stored.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Preference keys use deterministic SIV encryption so "token" can still be looked up by
        // name, while values use GCM.
        val key = MasterKey.Builder(this).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        val preferences = EncryptedSharedPreferences.create(
            this,
            "tv-session",
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        val api = EvnoTiaApi(BuildConfig.ORIGIN)
        val updates = Updates(this)

        setContent {
            // Seeded once from storage; afterwards saveSession is the only writer, which keeps
            // storage and UI state in step.
            var token by remember { mutableStateOf(preferences.getString("token", null)) }

            fun saveSession(value: String?) {
                // apply() persists in the background; the state update below switches screens
                // immediately either way.
                preferences.edit().putString("token", value).apply()
                token = value
            }

            MaterialTheme(colorScheme = darkColorScheme()) {
                Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), contentAlignment = Alignment.TopStart) {
                    // Copied to a local so the smart cast to non-null holds and the logout lambda
                    // captures the token being ended rather than a later value.
                    val current = token
                    if (current == null) PairScreen(api) { saveSession(it) }
                    else CatalogueScreen(api, current, updates, { saveSession(null) }, {
                        // Cleared before the network call so the UI returns to pairing at once.
                        saveSession(null)
                        // lifecycleScope keeps the call running after this composition is replaced
                        // by PairScreen.
                        lifecycleScope.launch {
                            // The local session is already cleared, so a failed logout call is ignored.
                            try {
                                api.logout(current)
                            } catch (e: Exception) {
                                // Cancellation is rethrown so the activity's scope can still stop
                                // the coroutine.
                                if (e is CancellationException) throw e
                            }
                        }
                    })
                }
            }
        }
    }
}

/**
 * Retry bumps attempt, which restarts the effect; it clears the old code and error before
 * requesting a fresh pairing.
 */
@Composable
internal fun PairScreen(api: TvApi, onSession: (String) -> Unit) {
    var code by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var attempt by remember { mutableIntStateOf(0) }
    // Poll every 3 seconds until the pairing is confirmed on another device.
    LaunchedEffect(attempt) { code = null; error = null; try { val pairing = api.createPairing(); code = pairing.code; while (true) { delay(3_000); when (val result = api.redeemPairing(pairing.deviceSecret)) { PairingResult.Pending -> Unit; is PairingResult.Accepted -> { onSession(result.session.token); break } } } } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { error = if (e is ApiFailure && e.status == 410) "Код истёк" else "Не удалось подключиться" } }
    // An error takes precedence over the code, and the QR bitmap is rebuilt only when the code
    // changes.
    Page("Подключение EvnoTia TV") { val pairingCode = code; val current = error; when { current != null -> { Text(current); Retry("Получить новый код") { attempt++ } }; pairingCode != null -> { val bitmap = remember(pairingCode) { qr("https://app.example/tv/pair#$pairingCode") }; Image(bitmap = bitmap.asImageBitmap(), contentDescription = "QR-код для входа", modifier = Modifier.size(152.dp)); Text("https://app.example/tv/pair"); Text("Код: $pairingCode", style = MaterialTheme.typography.headlineMedium) }; else -> Text("Получение кода…") } }
}

/**
 * Renders the text as a bitmap with black modules on white, one pixel per matrix cell.
 */
private fun qr(value: String): Bitmap {
    val matrix = QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, 240, 240)
    // Pixels are row-major: with a width of 240, index 481 gives x = 1, y = 2.
    val pixels = IntArray(matrix.width * matrix.height) { index -> val x = index % matrix.width; val y = index / matrix.width; if (matrix.get(x, y)) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}

/**
 * State lives in MutableState holders so CatalogueScreenContent can read and write the same values
 * these effects react to.
 */
@Composable
internal fun CatalogueScreen(api: TvApi, token: String, updates: Updates, onUnauthorized: () -> Unit, onLogout: () -> Unit) {
    val tabState = remember { mutableStateOf(BrowseTab.Programs) }
    var tab by tabState
    val categoryState = remember { mutableStateOf<String?>(null) }
    var category by categoryState
    val choosingCategoryState = remember { mutableStateOf(false) }
    var choosingCategory by choosingCategoryState
    // Stack of page offsets; the last one is the page currently shown.
    val offsetsState = remember { mutableStateOf(listOf(0)) }
    var offsets by offsetsState
    val offset = offsets.last()
    // Keyed on tab, category and offset, so each page change starts from a null page until the
    // effect fills it.
    val pageState = remember(tab, category, offset) { mutableStateOf<BrowsePage?>(null) }
    var page by pageState
    val cardState = remember { mutableStateOf<PackCard?>(null) }
    var card by cardState
    val packState = remember { mutableStateOf<Pack?>(null) }
    var pack by packState
    val trainingState = remember { mutableStateOf<Training?>(null) }
    var training by trainingState
    val playbackState = remember { mutableStateOf<PlaybackTarget?>(null) }
    var playback by playbackState
    val needsPairingState = remember { mutableStateOf(false) }
    var needsPairing by needsPairingState
    val pageErrorState = remember(tab, category, offset) { mutableStateOf(false) }
    var pageError by pageErrorState
    // Keyed on card, so opening another card clears an earlier pack error.
    val packErrorState = remember(card) { mutableStateOf(false) }
    var packError by packErrorState
    // Incrementing reruns the page effect with unchanged keys, for retries and for refreshing
    // history after a watch report.
    val pageAttemptState = remember { mutableIntStateOf(0) }
    var pageAttempt by pageAttemptState
    val packAttemptState = remember { mutableIntStateOf(0) }
    var packAttempt by packAttemptState
    val cardFocusState = remember { mutableIntStateOf(0) }
    var cardFocus by cardFocusState
    val trainingFocusState = remember { mutableIntStateOf(0) }
    val pendingUpdateState = remember { mutableStateOf<File?>(null) }
    var pendingUpdate by pendingUpdateState
    val deferredUpdateState = remember { mutableStateOf(false) }
    var deferredUpdate by deferredUpdateState
    val installErrorState = remember { mutableStateOf(false) }
    val trainingOffsetState = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Keyed on whether something plays, so it checks at start and again each time playback ends,
    // never during playback. It also skips the check while a downloaded file awaits install or the
    // update was deferred. Failures are swallowed so update problems never block browsing.
    LaunchedEffect(playback != null) { if (playback == null && pendingUpdate == null && !deferredUpdate) try { pendingUpdate = updates.downloadNewer() } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (_: Exception) {} }
    // Catalogue tabs (non-null section) list packs. Profile tabs map history items to playback
    // targets titled "pack — item" and favourites to cards, dropping entries that map to null.
    // Profile loads are skipped while re-pairing is needed. A 401 ends the session, a 409 on a
    // profile tab sets needsPairing, and anything else shows the page error.
    LaunchedEffect(tab, category, offset, pageAttempt) { val section = tab.section; if (section == null && needsPairing) return@LaunchedEffect; pageError = false; try { page = if (section != null) { val response = api.packs(token, section, offset, PAGE_SIZE, category); BrowsePage(response.items.map { BrowseEntry(it.title, it.coverMedia, card = it) }, response.nextOffset) } else { val history = tab == BrowseTab.History; val response = api.profile(token, if (history) ProfileList.History else ProfileList.Favorites, offset, PAGE_SIZE); BrowsePage(if (history) response.items.mapNotNull { item -> item.historyPlayback()?.let { target -> BrowseEntry(listOfNotNull(item.packTitle, item.title).joinToString(" — "), item.coverMedia, playback = target) } } else response.items.mapNotNull { item -> item.favoriteCard()?.let { entry -> BrowseEntry(entry.title, entry.coverMedia, card = entry) } }, response.nextOffset) } } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { if (e is ApiFailure && e.status == 401) onUnauthorized() else if (section == null && e is ApiFailure && e.status == 409) needsPairing = true else pageError = true } }
    // Loads the pack of the opened card; packAttempt allows a retry with the same card, and
    // nothing happens once the card is closed.
    LaunchedEffect(card, packAttempt) { val current = card ?: return@LaunchedEffect; packError = false; try { pack = api.pack(token, current.section, current.slug) } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { if (e is ApiFailure && e.status == 401) onUnauthorized() else packError = true } }
    // Back closes the innermost layer first: playback, then training, then the category chooser,
    // then the open card together with its pack.
    BackHandler(playback != null || card != null || choosingCategory) { when { playback != null -> playback = null; training != null -> training = null; choosingCategory -> choosingCategory = false; else -> { card = null; pack = null } } }
    // While playback is set it replaces the catalogue and this function returns early. Watch
    // reports are skipped once re-pairing is needed. A report that succeeds on the History tab
    // bumps pageAttempt so the list reloads, and failures other than 401 and 409 are ignored.
    playback?.let { PlaybackScreen(api, token, it, onUnauthorized, { playback = null }) { watchKey -> if (!needsPairing) scope.launch { try { api.watch(token, watchKey); if (tab == BrowseTab.History) pageAttempt++ } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { if (e is ApiFailure && e.status == 401) onUnauthorized() else if (e is ApiFailure && e.status == 409) needsPairing = true } } }; return }
    // Switching tab resets category, paging and focus.
    val section = tab.section
    // The chooser exists only for catalogue tabs. Choosing the current category again keeps the
    // paging position, while a different one returns to the first page and the first card.
    if (choosingCategory && section != null) {
        CategoryScreen(api, token, section, category, onUnauthorized) { selected -> choosingCategory = false; if (selected != category) { category = selected; offsets = listOf(0); cardFocus = 0 } }
        return
    }
    // The title follows the deepest open layer: training, then card, then the app name.
    Page(training?.title ?: card?.title ?: "EvnoTia TV") {
        // The call returns a composable that is invoked at once; holders rather than values are
        // passed so it can change this screen's state.
        CatalogueScreenContent(training, onUnauthorized, api, token, section, offset, cardState, packState, packErrorState, packAttemptState, playbackState, needsPairingState, tabState, pageAttemptState, trainingOffsetState, trainingFocusState, trainingState, pendingUpdateState, deferredUpdateState, installErrorState, updates, onLogout, categoryState, offsetsState, cardFocusState, choosingCategoryState, pageState, pageErrorState)()
    }
}

/**
 * Index 0 is the extra entry, so the focused row is indexOf(category) + 1. No category or an
 * unknown one gives -1 + 1 = 0, and the third category gives 3. Selecting index 0 maps through
 * getOrNull(-1) to null.
 */
@Composable
private fun CategoryScreen(api: TvApi, token: String, section: Section, category: String?, onUnauthorized: () -> Unit, onSelect: (String?) -> Unit) {
    var categories by remember { mutableStateOf<List<String>?>(null) }
    var error by remember { mutableStateOf(false) }
    var attempt by remember { mutableIntStateOf(0) }
    // Reloads when the section changes or Retry bumps attempt; a 401 ends the session, and other
    // failures show the retry button.
    LaunchedEffect(section, attempt) { error = false; try { categories = api.categories(token, section) } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { if (e is ApiFailure && e.status == 401) onUnauthorized() else error = true } }
    // The first entry ("Все") clears the category filter.
    Page("Категории") { val current = categories; when { error -> { Text("Не удалось загрузить категории"); Retry("Повторить") { attempt++ } }; current == null -> Text("Загрузка…"); else -> FocusList(listOf("Все") + current, (current.indexOf(category) + 1)) { index -> onSelect(current.getOrNull(index - 1)) } } }
}

/**
 * All state is keyed on slug, so another course starts over with an unknown value and a fresh
 * read. Nothing is shown until that first read succeeds.
 */
@Composable
internal fun CourseFavorite(api: TvApi, token: String, slug: String, onUnauthorized: () -> Unit, onNeedsPairing: () -> Unit, compact: Boolean, onSaved: () -> Unit) {
    var favorite by remember(slug) { mutableStateOf<Boolean?>(null) }
    // Holds the value the user asked for until the server confirms it; it stays set after a
    // failure, so retrying resends the same write.
    var locallyApplied by remember(slug) { mutableStateOf<Boolean?>(null) }
    // Starts true so clicks are ignored until the initial read finishes.
    var busy by remember(slug) { mutableStateOf(true) }
    var failed by remember(slug) { mutableStateOf(false) }
    var attempt by remember(slug) { mutableIntStateOf(0) }
    // Without a requested value only the current state is read; otherwise it is written.
    LaunchedEffect(slug, attempt) { val path = "courses/$slug"; busy = true; failed = false; try { val wanted = locallyApplied; favorite = if (wanted == null) api.favorite(token, path) else api.setFavorite(token, path, wanted); locallyApplied = null; if (wanted != null) onSaved() } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { when ((e as? ApiFailure)?.status) { 401 -> onUnauthorized(); 409 -> onNeedsPairing(); else -> failed = true } } finally { busy = false } }
    val current = favorite
    // busy is set at click time, before the effect restarts, so a second press cannot bump attempt
    // twice. The toggle requests the opposite of the last confirmed value.
    if (failed) ProfileAction("Повторить запрос избранного", compact) { if (!busy) { busy = true; attempt++ } } else if (current != null) ProfileAction(if (current) "Убрать из избранного" else "Добавить в избранное", compact) { if (!busy) { busy = true; locallyApplied = !current; attempt++ } }
}

/**
 * Pairs the reconnect message with one action that calls onRetry.
 */
@Composable
internal fun ProfileRepair(onRetry: () -> Unit, compact: Boolean) {
    Text("Для доступа к профилю подключите телевизор заново."); ProfileAction("Подключить заново", compact, onRetry)
}

/**
 * Compact mode uses Retry, which also takes focus when shown; otherwise it is a plain button.
 */
@Composable
private fun ProfileAction(title: String, compact: Boolean, onClick: () -> Unit) {
    if (compact) Retry(title, onClick) else Button(onClick) { Text(title) }
}

/**
 * Navigation rows follow the items: with 5 items and both callbacks, 5 is previous and 6 is next;
 * with only next, 5 is next. With no items but a navigation row the empty message is printed here,
 * since FocusList prints it only for a fully empty list.
 */
@Composable
internal fun PagedFocusList(items: List<String>, active: Int, previous: (() -> Unit)?, next: (() -> Unit)?, afterItem: @Composable (Int) -> Unit = {}, onSelect: (Int) -> Unit) { if (items.isEmpty() && (previous != null || next != null)) Text("Нет доступных материалов"); FocusList(items + listOfNotNull(previous?.let { "Предыдущая страница" }, next?.let { "Следующая страница" }), active, afterItem) { index -> if (index < items.size) onSelect(index) else if (index == items.size && previous != null) previous() else if (next != null) next() } }

/**
 * Renders items as buttons and focuses the one at active, clamped to valid indices (active 7 with
 * 3 items focuses index 2).
 */
@Composable
private fun FocusList(items: List<String>, active: Int, afterItem: @Composable (Int) -> Unit = {}, onSelect: (Int) -> Unit) {
    if (items.isEmpty()) return Text("Нет доступных материалов")
    val selected = active.coerceIn(items.indices)
    // A new requester per selection makes the effect below rerun when the selection changes.
    val focus = remember(selected) { FocusRequester() }
    // Starts scrolled to the selected row so its button is composed when focus is requested.
    val listState = rememberLazyListState(selected)
    LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(12.dp)) { itemsIndexed(items) { index, item -> Button(onClick = { onSelect(index) }, modifier = if (index == selected) Modifier.focusRequester(focus) else Modifier) { Text(item) }; afterItem(index) } }
    LaunchedEffect(focus) { focus.requestInitialFocus() }
}

/**
 * Resolves the media id to a URL before loading; a failed lookup leaves the image without a
 * source. The fixed 112 by 63 dp box is 16:9, and the image is cropped to fill it.
 */
@Composable
internal fun PackCover(api: TvApi, token: String, id: String?) {
    if (id == null) return
    var url by remember(id) { mutableStateOf<String?>(null) }
    LaunchedEffect(id) { try { url = api.media(token, id).url } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { } }
    AsyncImage(url, null, contentScale = ContentScale.Crop, modifier = Modifier.padding(end = 14.dp).size(width = 112.dp, height = 63.dp))
}

/**
 * Common screen layout: a heading above the body in one padded column.
 */
@Composable
fun Page(title: String, body: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().padding(36.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) { Text(title, style = MaterialTheme.typography.headlineLarge, color = MaterialTheme.colorScheme.onBackground); body() }
}

/**
 * Takes focus when first shown so the retry action is selected straight away.
 */
@Composable
fun Retry(title: String, onClick: () -> Unit) { val focus = remember { FocusRequester() }; Button(onClick, Modifier.focusRequester(focus)) { Text(title) }; LaunchedEffect(focus) { focus.requestFocus() } }
