/*
 * Checks the player's watch report, sent after ten seconds of actual playing or when a short clip
 * ends. It also covers renewal of an expired media link, missing media, loss of the session during
 * playback, a changed target, and a profile that refuses reports. Backend.requests logs link
 * requests (/api/tv/v1/media) apart from file downloads (/media). Setting Backend.linkMillis to -1
 * makes every new link expire at once, so the Backend answers its download with 403.
 */
package ru.evnotia.tv

import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.evnotia.tv.stub.Backend
import ru.evnotia.tv.stub.firstInTree
import ru.evnotia.tv.stub.idle
import ru.evnotia.tv.stub.texts

class PlaybackTest : AppTest() {
    /**
     * Counts only exact matches of "METHOD /path" in the Backend's log.
     */
    private fun count(request: String) = Backend.requests.count { it == request }

    /**
     * Opens the pack, then the training, then starts playback; each click first waits for its
     * label to appear.
     */
    private fun MainActivity.play(pack: String, training: String) = apply {
        click(pack)
        click(training)
        click("Воспроизвести")
    }

    @Test
    fun reportsTenSecondsOfPlayingOnceAndClosesOnBack() {
        val app = paired().play("Программа 1", "Тренировка 1")
        app.await { "GET /media/clip-long" in Backend.requests }
        // Five idle seconds in, the report must not have been posted yet.
        idle(5_000)
        assertEquals(0, count("POST /api/tv/v1/profile/watch"))
        // Idles in 200 ms steps so that ten seconds of playing are reached in fewer rounds.
        app.await(step = 200) { "POST /api/tv/v1/profile/watch" in Backend.requests }
        idle(5_000)
        // Five more seconds must not add a second report: one playback reports once.
        assertEquals(1, count("POST /api/tv/v1/profile/watch"))
        assertEquals(listOf("programs/program-01/1"), Backend.sessions.getValue(token).history)
        app.back()
        assertTrue("Воспроизвести" in app.texts())
    }

    @Test
    fun shortClipPlayedToItsEndIsReportedAndHistoryReloads() {
        val app = paired().openFromHistory("programs/program-01/2", "Программа 1 — Тренировка 2")
        app.await { "GET /media/clip-short" in Backend.requests }
        val loads = count("GET /api/tv/v1/profile/history")
        // The history list must be fetched again after the clip ends and is reported.
        app.await(step = 200) { count("GET /api/tv/v1/profile/history") > loads }
        // The first POST came from openFromHistory's direct API call, and the second is the app's
        // report at the end of the clip.
        assertEquals(2, count("POST /api/tv/v1/profile/watch"))
    }

    @Test
    fun renewsABadLinkOnceThenOffersRetry() {
        // With -1, each link's expires lies in the past, so the download fails with 403.
        Backend.linkMillis = -1
        val app = paired().play("Программа 1", "Тренировка 1")
        app.await { "GET /media/clip-long" in Backend.requests }
        Backend.linkMillis = 600_000
        // The link is renewed once after the failed download; since linkMillis was restored first,
        // the second link plays.
        app.await { count("GET /api/tv/v1/media/clip-long") == 2 }
        app.await(step = 200) { "POST /api/tv/v1/profile/watch" in Backend.requests }
        app.back()
        Backend.linkMillis = -1
        app.click("Воспроизвести")
        app.await { "Не удалось воспроизвести видео" in texts() && "Повторить" in texts() }
        // Four link requests so far: two from the first play, then one link and one renewal, both
        // expired, before the retry screen appears.
        assertEquals(4, count("GET /api/tv/v1/media/clip-long"))
        Backend.linkMillis = 600_000
        app.click("Повторить")
        app.await(step = 200) { count("POST /api/tv/v1/profile/watch") == 2 && "Повторить" !in texts() }
        // The retry asks for one more link, the fifth, which plays and is reported.
        assertEquals(5, count("GET /api/tv/v1/media/clip-long"))
    }

    @Test
    fun missingMediaClosesAndLostSessionReturnsToPairing() {
        val app = paired()
        app.click("Курсы")
        app.play("Бег с нуля", "Заминка")
        // The clip-gone link request is expected to fail, and the player closes back to the
        // training page.
        app.await { "GET /api/tv/v1/media/clip-gone" in Backend.requests && "Воспроизвести" in texts() }
        app.back()
        app.click("Разминка")
        app.click("Воспроизвести")
        app.await { "GET /media/clip-short" in Backend.requests }
        // Clearing the sessions makes the next authorised call answer 401, which must bring back
        // the pairing screen.
        Backend.sessions.clear()
        app.await(step = 200) { "Подключение EvnoTia TV" in texts() }
        // The report is still posted, and it is that call's 401 that ends the session.
        assertTrue("POST /api/tv/v1/profile/watch" in Backend.requests)
        val again = paired().apply { click("Программа 1"); click("Тренировка 1") }
        Backend.sessions.clear()
        again.click("Воспроизвести")
        again.await("Подключение EvnoTia TV")
        // With the session already gone, the play request fails before any clip file is
        // downloaded.
        assertFalse("GET /media/clip-long" in Backend.requests)
    }

    @Test
    fun aNewTargetStartsFromItsBeginning() {
        val app = paired()
        val target = mutableStateOf(PlaybackTarget("programs/program-01/1", "Тренировка 1", "clip-long"))
        // Replaces the app's content with a bare PlaybackScreen whose target sits in a Compose
        // state, so the target can change while the screen keeps playing.
        app.setContent { PlaybackScreen(EvnoTiaApi(BuildConfig.ORIGIN), token, target.value, {}, {}, {}) }
        // Finds the PlayerView in the view tree to read its player's position.
        val player = { app.window.decorView.firstInTree { (it as? PlayerView)?.player }!! }
        app.await(step = 100) { "GET /media/clip-long" in Backend.requests && player().currentPosition > 2_000 }
        target.value = PlaybackTarget("programs/program-01/3", "Тренировка 3", "clip-long")
        app.await { count("GET /media/clip-long") == 2 }
        // The new target reuses the same clip but must download it again and start near zero,
        // rather than continue from past two seconds.
        assertTrue(player().currentPosition < 1_000)
    }

    @Test
    fun reportWithoutProfileAsksToPairAgain() {
        // With profile = false the Backend answers profile calls with 409, so the report is
        // refused.
        val app = paired(profile = false).play("Программа 1", "Тренировка 2")
        app.await(step = 200) { "POST /api/tv/v1/profile/watch" in Backend.requests }
        app.back()
        app.await("Подключить заново")
    }
}
