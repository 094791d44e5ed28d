// Start command of the agent: Robolectric stands in for Android here, and this class does the host's
// part. It is not a test; the README's test command leaves it out and its start command runs it.
package dev.phonelink.agent.host

import android.content.Intent
import android.os.Looper
import dev.phonelink.agent.DeviceManager
import dev.phonelink.agent.MainActivity
import dev.phonelink.agent.PhoneLinkService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The Robolectric runner supplies the Android environment, so this entry point has to run as a
 * test method even though it never ends.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneLinkHost {
    /** Opens MainActivity with the binding extras from the phonelink.* settings and runs until stopped. */
    @Test
    fun run() {
        // Sends the agent's Log output to the console, since there is no logcat here.
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(app, MainActivity::class.java)
            .putExtra("signalServer", setting("signalServer") ?: DeviceManager.DEFAULT_SIGNAL_SERVER)
            .putExtra("deviceId", setting("deviceId") ?: "PHONELINK01")
            .putExtra("dev.phonelink.agent.TARGET_HOST", setting("targetHost") ?: "127.0.0.1")
            .putExtra("dev.phonelink.agent.TARGET_PORT", setting("targetPort")?.toInt() ?: 5555)
        // The clientId and clientLabel extras are set only when a clientId is given; the label
        // then falls back to "PC".
        setting("clientId")?.let { launch.putExtra("clientId", it).putExtra("clientLabel", setting("clientLabel") ?: "PC") }
        Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        // Robolectric only records the start that MainActivity asked for, so the service is built
        // here from that recorded intent.
        val started = shadowOf(app).nextStartedService
        Robolectric.buildService(PhoneLinkService::class.java, started).create().startCommand(0, 1)
        // Work posted to the main looper runs only when it is idled here, so without this loop the
        // session's callbacks would never fire.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(LOOPER_TICK_MS)
        }
    }

    /**
     * A blank property counts as unset, so the default applies.
     */
    private fun setting(name: String): String? = System.getProperty("phonelink.$name")?.takeIf { it.isNotBlank() }

    private companion object {
        const val LOOPER_TICK_MS = 20L
    }
}
