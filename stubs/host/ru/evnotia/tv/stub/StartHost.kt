// The start: MainActivity under Robolectric against the running backend stand-in, printing the
// screen's texts whenever they change, for -Dstart.seconds (120 by default).
package ru.evnotia.tv.stub

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostPackageManager::class])
class StartHost {
    @Test
    fun run() {
        giveSigner()
        val app = launchMain()
        val end = System.nanoTime() + (System.getProperty("start.seconds") ?: "120").toLong() * 1_000_000_000
        var shown = emptyList<String>()
        while (System.nanoTime() < end) {
            idle(50)
            // Virtual time moves only through idle; the sleep lets real time pass for other
            // threads.
            Thread.sleep(50)
            val texts = app.get().texts()
            if (texts != shown) println("screen: " + texts.joinToString(" | ").also { shown = texts })
        }
        app.pause().stop().destroy()
    }
}
