/*
 * Plays one target in a remembered ExoPlayer shown through a PlayerView, fetching the media link
 * from the api with the token. A player listener feeds play and pause changes into WatchProgress,
 * and a timer loop wakes when the remaining time has passed, so onWatched fires at most once per
 * screen. Loading reruns whenever mediaAttempt changes. A first bad HTTP status triggers one
 * automatic refetch, other errors show a retry page that refetches the same way, and the player is
 * released when the screen leaves composition.
 */
package ru.evnotia.tv

import android.os.SystemClock
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

@Composable
fun PlaybackScreen(
    api: TvApi,
    token: String,
    target: PlaybackTarget,
    onUnauthorized: () -> Unit,
    onClose: () -> Unit,
    onWatched: (String) -> Unit,
) {
    val context = LocalContext.current
    // Kept across recompositions and released only in the dispose block below, so it must not be
    // rebuilt elsewhere.
    val player = remember { ExoPlayer.Builder(context).build() }
    var failure by remember { mutableStateOf(false) }
    var mediaAttempt by remember { mutableIntStateOf(0) }
    var renewedAfterExpiry by remember { mutableStateOf(false) }
    val progress = remember { WatchProgress() }
    var playing by remember { mutableStateOf(false) }
    var watchedReported by remember { mutableStateOf(false) }

    // The watchedReported flag makes onWatched fire once; a duration is passed only when playback
    // reaches its end.
    fun reportIfEligible(durationMs: Long? = null) {
        if (!watchedReported &&
            progress.eligible(SystemClock.elapsedRealtime(), durationMs)) {
            watchedReported = true
            onWatched(target.key)
        }
    }

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                progress.setPlaying(isPlaying, SystemClock.elapsedRealtime())
                playing = isPlaying
                reportIfEligible()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) {
                    reportIfEligible(player.duration)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // On a bad HTTP status, request a fresh media link once before showing the error.
                if (!renewedAfterExpiry &&
                    error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                ) {
                    // This flag is never reset, so any later bad status, even after a manual
                    // retry, goes straight to the error page.
                    renewedAfterExpiry = true
                    mediaAttempt++
                } else {
                    setFailure()
                }
            }

            private fun setFailure() {
                failure = true
            }
        }
        player.addListener(listener)
        onDispose {
            // Gives a final eligibility check before the player is released.
            reportIfEligible()
            player.removeListener(listener)
            player.release()
        }
    }

    // Restarts whenever playback starts, stops or gets reported; it sleeps for the time
    // WatchProgress says remains, rechecks, and is cancelled once playing turns false.
    LaunchedEffect(playing, watchedReported) {
        while (playing && !watchedReported) {
            delay(progress.remaining(SystemClock.elapsedRealtime()))
            reportIfEligible()
        }
    }

    LaunchedEffect(target, mediaAttempt) {
        // Read before the reload so a renewed link resumes from the same position rather than from
        // the start; a new target starts from its beginning.
        val position =
            if (player.currentMediaItem?.mediaId == target.key) player.currentPosition else 0L
        // The first load always plays; a reload keeps the previous playWhenReady, so a player that
        // was paused (false) stays paused after a renewed link.
        val shouldPlay = mediaAttempt == 0 || player.playWhenReady
        failure = false
        try {
            val media = api.media(token, target.mediaId)
            val item = MediaItem.Builder().setUri(media.url).setMediaId(target.key).build()
            player.setMediaItem(item, position)
            player.prepare()
            player.playWhenReady = shouldPlay
        } catch (error: Exception) {
            // Rethrown so a load superseded by a new target or attempt stops instead of showing
            // the error page.
            if (error is CancellationException) throw error
            when {
                // A 401 hands off to onUnauthorized, a 404 closes the screen, and any other
                // failure shows the retry page.
                error is ApiFailure && error.status == 401 -> onUnauthorized()
                error is ApiFailure && error.status == 404 -> onClose()
                else -> failure = true
            }
        }
    }

    if (failure) {
        Page("Не удалось воспроизвести видео") {
            Text("Проверьте подключение и повторите попытку.")
            // Bumping the counter reruns the loading effect, which clears failure before fetching.
            Retry("Повторить") { mediaAttempt++ }
        }
    } else {
        AndroidView(
            factory = {
                PlayerView(it).apply {
                    // The factory runs each time the view re-enters composition, for example after
                    // the error page, and binds the same remembered player.
                    this.player = player
                    isFocusable = true
                    requestFocus()
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
}
