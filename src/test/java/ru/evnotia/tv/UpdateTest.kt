/*
 * Checks the in-app update. One test follows the whole flow, from the offer to the installer,
 * through the activity and the Backend's /updates/tv files. The others test the pure rules
 * eligibleRelease and stageUpdate on a three-byte sample. The flow needs the unknown-sources
 * permission first and then an installer activity. Declining the offer hides it, and a later
 * launch fetches only the release description.
 */
package ru.evnotia.tv

import android.content.Intent
import android.provider.Settings
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.evnotia.tv.stub.Backend
import ru.evnotia.tv.stub.giveSigner
import ru.evnotia.tv.stub.texts

class UpdateTest : AppTest() {
    @Test
    fun downloadsAVerifiedUpdateAndOpensTheInstaller() {
        giveSigner()
        val app = paired()
        app.await("Установить")
        val application = shadowOf(RuntimeEnvironment.getApplication())
        app.click("Установить")
        // Without permission to install packages, the first click opens the unknown-sources
        // settings rather than the installer.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, application.nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        app.click("Установить")
        val install = application.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://ru.miveralta.fitnesstv.updates/updates/evnotia-tv-4.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // no activity resolves, so the third click must show the installer error.
        application.checkActivities(true)
        app.click("Установить")
        assertTrue("Не удалось открыть установщик Android" in app.texts())
        app.click("Не сейчас")
        assertFalse("Установить" in app.texts())
        Backend.requests.clear()
        launch().await("Установить")
        // The relaunch offers the update again while fetching only latest.json, so the APK staged
        // earlier is not downloaded a second time.
        assertEquals(listOf("GET /updates/tv/latest.json"), Backend.requests.filter { "/updates/" in it })
    }
}

class UpdateRulesTest {
    @get:Rule val folder = TemporaryFolder()
    private val bytes = "apk".toByteArray()
    /**
     * The expected digest is lowercase hex, two characters per byte.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    private val release = TvRelease(4, "/updates/tv/evnotia-tv-4.apk", sha)

    @Test
    fun eligibleReleaseIsNewerWithItsOwnPathAndALowercaseDigest() {
        assertEquals(release, eligibleRelease(release, 3))
        // The release must be newer than the installed version; equal is refused.
        assertNull(eligibleRelease(release, 4))
        // Version 4 with the path of version 5 is refused: the path must fit the release's own
        // version.
        assertNull(eligibleRelease(release.copy(apkPath = "/updates/tv/evnotia-tv-5.apk"), 3))
        assertNull(eligibleRelease(release.copy(sha256 = sha.uppercase()), 3))
        // An uppercase digest or a 63-character digest is refused.
        assertNull(eligibleRelease(release.copy(sha256 = sha.drop(1)), 3))
    }

    @Test
    fun stageUpdateKeepsOnlyAVerifiedFile() {
        val apk = File(folder.root, "evnotia-tv-4.apk")
        val tooLarge = object : InputStream() {
            // One byte over 150 MiB of zeros must be rejected for size.
            var left = 150L * 1024 * 1024 + 1
            override fun read() = if (left-- > 0) 0 else -1
            override fun read(b: ByteArray, off: Int, len: Int) = if (left <= 0) -1 else minOf(len.toLong(), left).toInt().also { left -= it }
        }
        assertThrows(IOException::class.java) { stageUpdate(tooLarge, apk, release) { true } }
        // Wrong content fails the digest check.
        assertThrows(IOException::class.java) { stageUpdate("other".byteInputStream(), apk, release) { true } }
        // The last argument's false answer also fails the staging.
        assertThrows(IOException::class.java) { stageUpdate(bytes.inputStream(), apk, release) { false } }
        // A CancellationException thrown by the cancel check comes through as itself, not wrapped
        // in an IOException.
        assertThrows(CancellationException::class.java) { stageUpdate(bytes.inputStream(), apk, release, { throw CancellationException() }) { true } }
        // None of the failures may leave a file behind.
        assertEquals(emptyList<String>(), folder.root.list()!!.toList())
        stageUpdate(bytes.inputStream(), apk, release) { it.readBytes().contentEquals(bytes) }
        assertEquals(listOf(apk.name), folder.root.list()!!.toList())
    }
}
