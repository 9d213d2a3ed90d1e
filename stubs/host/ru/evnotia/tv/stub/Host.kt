// The host's part that Robolectric leaves to its caller: launching MainActivity with the launcher
// intent, idling the paused main looper in virtual time, and reading the screen's semantics tree.
package ru.evnotia.tv.stub

import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import java.io.File
import java.security.KeyStore
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.evnotia.tv.MainActivity

fun launchMain(): ActivityController<MainActivity> {
    AndroidKeyStoreStandIn.register()
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("ru.miveralta.fitnesstv", MainActivity::class.java.name)
    // Robolectric's paused main looper, unlike a device's, runs nothing by itself: what the launch
    // posted or delayed runs only when idle moves the virtual clock, so the screen has settled for
    // two frames before this returns.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
}

/** Gives the installed app the signer of the stand-in's update, as a device's package manager would know it. */
fun giveSigner() {
    val keys = KeyStore.getInstance("PKCS12").apply { File("target/update/signing.p12").inputStream().use { load(it, "changeit".toCharArray()) } }
    val context = RuntimeEnvironment.getApplication()
    shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo =
        SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(keys.getCertificate("release").encoded))) }
}

/** Advances the virtual clock (two frames by default) and runs what fell due. */
fun idle(millis: Long = 32) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** The first value that [pick] gives for a view of this tree, depth first. */
fun <T : Any> View.firstInTree(pick: (View) -> T?): T? =
    pick(this) ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).firstInTree(pick) } }

@OptIn(ExperimentalComposeUiApi::class)
fun MainActivity.nodes(): List<SemanticsNode> {
    val root = window.decorView.firstInTree { it as? RootForTest } ?: return emptyList()
    root.measureAndLayoutForTest()
    return root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
}

fun SemanticsNode.texts() = config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text }

fun MainActivity.texts() = nodes().flatMap { it.texts() }
