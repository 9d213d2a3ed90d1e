/*
 * Base class and helpers for the activity tests. They start the Backend, launch MainActivity under
 * Robolectric, wait, click and go back in Compose, and pair through the pairing screen itself. The
 * UI runs on the main looper in virtual time while the Backend answers on real threads. That is
 * why await and destroy alternate idle with short real sleeps and poll a condition instead of
 * waiting a fixed time.
 */
package ru.evnotia.tv

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import ru.evnotia.tv.stub.Backend
import ru.evnotia.tv.stub.HostPackageManager
import ru.evnotia.tv.stub.idle
import ru.evnotia.tv.stub.launchMain
import ru.evnotia.tv.stub.nodes
import ru.evnotia.tv.stub.texts
import androidx.compose.ui.semantics.SemanticsActions

/** MainActivity against the backend stand-in; every launched activity is destroyed after the test. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h4000dp", shadows = [HostPackageManager::class])
abstract class AppTest {
    /** The session token of the last [paired] app. */
    lateinit var token: String
    /**
     * Every activity launched in this test, kept so that destroy can finish them.
     */
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun startBackend() {
        Backend.start()
        // Backend is one object shared by all tests, so its link and code lifetimes and its
        // request log are reset here; sessions and pairings are not cleared.
        Backend.pairingMillis = 600_000
        Backend.linkMillis = 600_000
        Backend.requests.clear()
    }

    /**
     * Destroys the activities, then idles until the backend has been quiet for a while: a call that
     * finished after the test would post to Compose's dispatcher once the host has cleared the looper,
     * and that dispatcher would then never run the next test's effects.
     */
    @After
    fun destroy() {
        // Activities that a test already destroyed are skipped.
        launched.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        // Quiet means ten checks in a row with no request being answered, each after 20 ms of
        // virtual idle and 10 ms of real sleep.
        var quiet = 0
        while (quiet < 10) {
            idle(20)
            Thread.sleep(10)
            quiet = if (Backend.answering.get() == 0) quiet + 1 else 0
        }
    }

    /** Runs [block] with the backend stopped, as an unreachable server, and starts it again. */
    fun withBackendDown(block: () -> Unit) {
        Backend.stop()
        // The backend is restarted even when the block throws, so a failed test leaves it running
        // for the next one.
        try { block() } finally { Backend.start() }
    }

    fun launch(): MainActivity = launchMain().also { launched += it }.get()

    /** Idles in virtual steps while the backend answers on real threads, until [condition] holds. */
    fun MainActivity.await(step: Long = 50, condition: MainActivity.() -> Boolean) {
        // The limit is 20 seconds of real time; a miss fails with the texts on screen to show
        // where it stopped.
        val end = System.nanoTime() + 20_000_000_000
        while (!condition()) {
            check(System.nanoTime() < end) { "not reached; screen: ${texts()}" }
            idle(step)
            Thread.sleep(5)
        }
    }

    fun MainActivity.await(text: String) = await { text in texts() }

    /** Clicks the control showing [label] once it shows. */
    fun MainActivity.click(label: String) {
        // The node is searched again on each call because the tree changes while waiting; it is
        // the first clickable node whose texts include the label.
        val button = { nodes().firstOrNull { SemanticsActions.OnClick in it.config && label in it.texts() } }
        await { button() != null }
        // Calls the click action directly, then idles so that the resulting recomposition and
        // effects run.
        button()!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Reports [key] as watched, then opens it from the История tab, shown as [title]. */
    fun MainActivity.openFromHistory(key: String, title: String) = apply {
        // Posts through the API client, blocking, outside the UI.
        runBlocking { EvnoTiaApi(BuildConfig.ORIGIN).watch(token, key) }
        click("История")
        click(title)
    }

    fun MainActivity.back() {
        onBackPressedDispatcher.onBackPressed()
        idle()
    }

    /**
     * Expects a shown "Код: " text and throws if there is none.
     */
    fun MainActivity.code() = texts().first { it.startsWith("Код: ") }.removePrefix("Код: ")

    /** Pairs through the pairing screen, as the phone would confirm it. */
    fun paired(profile: Boolean = true) = launch().apply {
        await { texts().any { it.startsWith("Код: ") } }
        // The new session's token is the one key added after confirm; single() fails if no key or
        // more than one was added.
        val before = Backend.sessions.keys.toSet()
        Backend.confirm(code(), profile)
        await("Выйти")
        token = (Backend.sessions.keys - before).single()
    }
}
