/*
 * Covers pairing and the session: the code screen, redeem polling, code expiry and connection
 * errors, logout, loss of the session on the server, and a profile without consent. It also checks
 * the API client's direct answers. Backend.confirm plays the phone's part, and a second launch()
 * checks what the app kept between starts.
 */
package ru.evnotia.tv

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.evnotia.tv.stub.Backend
import ru.evnotia.tv.stub.idle
import ru.evnotia.tv.stub.nodes
import ru.evnotia.tv.stub.texts
import androidx.compose.ui.semantics.SemanticsProperties

class SessionTest : AppTest() {
    @Test
    fun pairsPollingEveryThreeSecondsAndRemembersTheSession() {
        val app = launch()
        assertTrue("Подключение EvnoTia TV" in app.texts())
        app.await { texts().any { it.startsWith("Код: ") } }
        assertTrue("https://app.example/tv/pair" in app.texts())
        // The QR image is found by its content description, since it carries no text.
        assertTrue(app.nodes().any { it.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() } == listOf("QR-код для входа") })
        val redeems = { Backend.requests.count { it == "POST /api/tv/v1/pairings/redeem" } }
        val before = redeems()
        app.await { redeems() > before }
        idle(2_000)
        // After one redeem, two more idle seconds must bring no other, since polls are three
        // seconds apart.
        assertEquals(before + 1, redeems())
        assertTrue("still waiting", app.texts().any { it.startsWith("Код: ") })
        Backend.confirm(app.code())
        app.await("Выйти")
        // A new activity opens straight into the catalogue, so the session was stored.
        assertTrue("Программы" in launch().texts())
    }

    @Test
    fun expiredCodeOffersANewOne() {
        // A zero lifetime makes the code expired at once, and the Backend answers its redeem with
        // 410.
        Backend.pairingMillis = 0
        val app = launch()
        app.await("Код истёк")
        Backend.pairingMillis = 600_000
        app.click("Получить новый код")
        app.await { texts().any { it.startsWith("Код: ") } }
    }

    @Test
    fun unreachableBackendShowsConnectionError() {
        withBackendDown {
            launch().await { "Не удалось подключиться" in texts() && "Получить новый код" in texts() }
        }
    }

    @Test
    fun logoutClearsTheSessionAtOnceAndPostsLogout() {
        val app = paired()
        val sessions = Backend.sessions.size
        app.click("Выйти")
        // The pairing screen must show right after the click, before the logout POST is answered.
        assertTrue("Подключение EvnoTia TV" in app.texts())
        // The Backend removes the session when it handles POST logout.
        app.await { Backend.sessions.size == sessions - 1 }
        assertTrue("Подключение EvnoTia TV" in launch().texts())
    }

    @Test
    fun lostSessionReturnsToPairing() {
        val app = paired()
        // With no sessions left, the next authorised call gets 401.
        Backend.sessions.clear()
        app.click("Курсы")
        app.await("Подключение EvnoTia TV")
        assertTrue("Подключение EvnoTia TV" in launch().texts())
    }

    @Test
    fun profileWithoutConsentAsksToPairAgain() {
        val app = paired(profile = false)
        app.click("Избранное")
        app.await("Подключить заново")
        app.click("Подключить заново")
        assertTrue("Подключение EvnoTia TV" in app.texts())
    }

    @Test
    fun apiRules() = runBlocking {
        val api = EvnoTiaApi(BuildConfig.ORIGIN)
        val pairing = api.createPairing()
        // Before confirmation, redeem answers {"state":"pending"}.
        assertEquals(PairingResult.Pending, api.redeemPairing(pairing.deviceSecret))
        Backend.confirm(pairing.code)
        val session = (api.redeemPairing(pairing.deviceSecret) as PairingResult.Accepted).session
        assertTrue(Backend.sessions.containsKey(session.token))
        val failure = runCatching { api.pack(session.token, Section.Courses, "yoga/1") }.exceptionOrNull() as ApiFailure
        assertEquals(404, failure.status)
        // The slug "yoga/1" is sent as one encoded segment, and the Backend has no pack by that
        // slug.
        assertEquals("GET /api/tv/v1/packs/courses/yoga%2F1", Backend.requests.last())
        assertEquals(401, (runCatching { api.packs("nobody", Section.Programs, 0, 24) }.exceptionOrNull() as ApiFailure).status)
        // For an unknown key the Backend answers 200 with saved false, which the client is
        // expected to raise as an IOException.
        assertTrue(runCatching { api.watch(session.token, "programs/nowhere/1") }.exceptionOrNull() is java.io.IOException)
        // The Backend dropped the pairing when it was redeemed, so a second redeem gets 404 and
        // the call fails.
        assertFalse(runCatching { api.redeemPairing(pairing.deviceSecret) }.isSuccess)
    }
}
