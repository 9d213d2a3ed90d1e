/*
 * Renders the TV catalogue screen by picking one of four views from shared Compose state: a pack
 * load error, a chosen training with a play button, a pack's paged training list, or the browse
 * view with tabs, an update prompt and paged cards. The class keeps no state of its own. Each
 * button press or list pick writes into the MutableState and MutableIntState objects passed in.
 * Retries only ever increment counters. The checks run in a fixed order: a pack error beats
 * everything, a chosen training also needs a card, and the browse view shows only when no card is
 * set.
 */
package ru.evnotia.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.Text

import java.io.File

/**
 * Only selected, section and offset are plain values fixed at construction; every other state
 * parameter is live state that this class both reads and writes.
 */
internal class CatalogueScreenContent(
    private val selected: Training?,
    private val onUnauthorized: () -> Unit,
    private val api: TvApi,
    private val token: String,
    private val section: Section?,
    private val offset: Int,
    private val cardState: MutableState<PackCard?>,
    private val packState: MutableState<Pack?>,
    private val packErrorState: MutableState<Boolean>,
    private val packAttemptState: MutableIntState,
    private val playbackState: MutableState<PlaybackTarget?>,
    private val needsPairingState: MutableState<Boolean>,
    private val tabState: MutableState<BrowseTab>,
    private val pageAttemptState: MutableIntState,
    private val trainingOffsetState: MutableIntState,
    private val trainingFocusState: MutableIntState,
    private val trainingState: MutableState<Training?>,
    private val pendingUpdateState: MutableState<File?>,
    private val deferredUpdateState: MutableState<Boolean>,
    private val installErrorState: MutableState<Boolean>,
    private val updates: Updates,
    private val onLogout: () -> Unit,
    private val categoryState: MutableState<String?>,
    private val offsetsState: MutableState<List<Int>>,
    private val cardFocusState: MutableIntState,
    private val choosingCategoryState: MutableState<Boolean>,
    private val pageState: MutableState<BrowsePage?>,
    private val pageErrorState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val currentCard = cardState.value
        val currentPack = packState.value
        if (packErrorState.value) {
            Text("Не удалось загрузить каталог")
            // Incrementing instead of setting a flag gives each press a new value, for example 0
            // then 1 then 2, so repeated retries stay distinguishable.
            Retry("Повторить") { packAttemptState.intValue = packAttemptState.intValue + 1 }
        } else if (selected != null && currentCard != null) {
            val media = selected.videoMedia
            if (media == null) {
                Text("Видео недоступно")
            } else {
                Retry("Воспроизвести") {
                    // The target id joins the lowercased section name, the card slug and the
                    // training id; a section named Courses, slug yoga and id 7 give
                    // courses/yoga/7.
                    playbackState.value = PlaybackTarget("${currentCard.section.name.lowercase()}/${currentCard.slug}/${selected.id}", selected.title, media)
                }
            }
            // The second argument is true exactly when the training has no video media.
            if (needsPairingState.value) ProfileRepair(onUnauthorized, media == null)
        } else if (currentPack != null) {
            if (needsPairingState.value) {
                ProfileRepair(onUnauthorized, currentPack.trainings.isEmpty())
            } else if (currentPack.section == Section.Courses) {
                CourseFavorite(
                    api,
                    token,
                    currentPack.slug,
                    onUnauthorized,
                    { needsPairingState.value = true },
                    currentPack.trainings.isEmpty(),
                    { if (tabState.value == BrowseTab.Favorites) pageAttemptState.intValue = pageAttemptState.intValue + 1 },
                )
            }
            // The page is recomputed from the stored offset on every recomposition, so changing
            // that offset is enough to turn the page.
            val page = currentPack.trainingPage(trainingOffsetState.intValue)
            // Each training page gets its own list state.
            key(trainingOffsetState.intValue) {
                PagedFocusList(
                    page.items.map { it.title },
                    trainingFocusState.intValue,
                    page.previousOffset?.let { previous ->
                        {
                            // Focus is reset before the offset changes so that the new page starts
                            // on its first row.
                            trainingFocusState.intValue = 0
                            trainingOffsetState.intValue = previous
                        }
                    },
                    page.nextOffset?.let { next ->
                        {
                            trainingFocusState.intValue = 0
                            trainingOffsetState.intValue = next
                        }
                    },
                ) { index ->
                    trainingFocusState.intValue = index
                    trainingState.value = page.items[index]
                }
            }
        } else if (currentCard != null) {
            Text("Загрузка…")
        } else {
            val update = pendingUpdateState.value
            // The update prompt needs a pending file that has not been deferred; nothing in this
            // screen clears the deferral once it is set.
            if (update != null && !deferredUpdateState.value) {
                if (installErrorState.value) Text("Не удалось открыть установщик Android")
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // install returns false on failure, and the result is negated into the error
                    // flag, so a later successful install clears the message.
                    Button(onClick = { installErrorState.value = !updates.install(update) }) { Text("Установить") }
                    Button(onClick = { deferredUpdateState.value = true }) { Text("Не сейчас") }
                }
            }
            // remember keeps one requester across recompositions; it is attached only to the
            // button of the current tab.
            val firstTabFocus = remember { FocusRequester() }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                BrowseTab.entries.forEach { tab ->
                    Button(onClick = {
                        if (tabState.value != tab) {
                            tabState.value = tab
                            categoryState.value = null
                            // offsetsState works as a stack of page offsets whose last entry is
                            // the current page, and switching tabs resets it to the first page.
                            offsetsState.value = listOf(0)
                            cardFocusState.intValue = 0
                        }
                    }, modifier = if (tabState.value == tab) Modifier.focusRequester(firstTabFocus) else Modifier) { BrowseTabLabel(tab) }
                }
                Button(onClick = onLogout) { Text("Выйти") }
            }
            // The category chooser exists only when a section is set.
            if (section != null) Button(onClick = { choosingCategoryState.value = true }) { CategoryLabel(categoryState) }
            val currentPage = pageState.value
            // Without a section, a needed pairing replaces the whole list area.
            if (section == null && needsPairingState.value) {
                ProfileRepair(onUnauthorized, true)
            } else when {
                pageErrorState.value -> {
                    Text("Не удалось загрузить список")
                    Retry("Повторить") { pageAttemptState.intValue = pageAttemptState.intValue + 1 }
                }
                currentPage == null -> Text("Загрузка…")
                // Each tab, category and page offset gets its own list state.
                else -> key(tabState.value, categoryState.value, offset) {
                    val canGoBack = offsetsState.value.size > 1
                    // A next offset counts only if it moves forward: at offset 20, a reported next
                    // of 20 gives null and no next button.
                    val nextOffset = currentPage.nextOffset.takeIf { it != null && it > offset }
                    // An empty first page with no paging has no row to focus, so focus goes to the
                    // current tab's button instead.
                    if (currentPage.items.isEmpty() && !canGoBack && nextOffset == null) LaunchedEffect(firstTabFocus) { firstTabFocus.requestInitialFocus() }
                    PagedFocusList(
                        currentPage.items.map { it.title },
                        cardFocusState.intValue,
                        if (canGoBack) {
                            {
                                cardFocusState.intValue = 0
                                // Going back pops the last offset and returns to the page before.
                                offsetsState.value = offsetsState.value.dropLast(1)
                            }
                        } else null,
                        nextOffset?.let { next -> { cardFocusState.intValue = 0; offsetsState.value = offsetsState.value + next } },
                        currentPage.items.cardContent(api = api, token = token),
                    ) { index ->
                        val item = currentPage.items[index]
                        cardFocusState.intValue = index
                        // Opening a card resets training paging, so the pack opens on its first
                        // page at the top row.
                        trainingFocusState.intValue = 0
                        trainingOffsetState.intValue = 0
                        cardState.value = item.card
                        playbackState.value = item.playback
                    }
                }
            }
        }
    }
}

/**
 * Any exception from requestFocus, such as one thrown because the requester is not attached yet,
 * is discarded.
 */
internal fun FocusRequester.requestInitialFocus() {
    runCatching { requestFocus() }
}

/**
 * A null category is shown with the fallback label.
 */
@Composable
private fun CategoryLabel(category: MutableState<String?>) = Text("Категория: ${category.value ?: "Все"}")

@Composable
private fun BrowseTabLabel(tab: BrowseTab) = Text(tab.title)

/** The cover of the entry at an index; the paging rows after the entries have none. */
private fun List<BrowseEntry>.cardContent(api: TvApi, token: String): @Composable (Int) -> Unit =
    { index -> getOrNull(index)?.let { PackCover(api, token, it.cover) } }
