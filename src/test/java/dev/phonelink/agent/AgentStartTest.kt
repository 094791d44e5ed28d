package dev.phonelink.agent

import android.app.AlarmManager
import android.app.ForegroundServiceStartNotAllowedException
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.provider.Settings
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class AgentStartTest {
    /**
     * Each test gets a fresh rig, which tearDown closes.
     */
    private val rig = AgentHarness()
    private val alarms get() = shadowOf(rig.app.getSystemService(AlarmManager::class.java))

    @After
    fun tearDown() = rig.close()

    private fun launch(): MainActivity {
        val intent = rig.bindingIntent().setClass(rig.app, MainActivity::class.java)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /**
     * This is the layout MainActivity set as its content; its children are found by index.
     */
    private fun window(activity: MainActivity) = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup

    @Test
    fun mainActivityStartsTheServiceInTheForeground() {
        val activity = launch()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // The battery exemption request is the first activity started.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
        // The start that MainActivity requested is only recorded, so the test starts it by hand.
        val started = shadowOf(rig.app).nextStartedService
        assertEquals(PhoneLinkService::class.java.name, started.component!!.className)

        val service = rig.startService(started)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertNotNull(alarms.peekNextScheduledAlarm())
        val status = window(activity).getChildAt(0) as TextView
        rig.await("status line") { status.text.toString().takeIf { it == "Online — waiting for PC" } }
    }

    @Test
    fun aggressiveDevicesGetABackgroundSettingsButton() {
        // Two children, status and Stop, are expected on the default manufacturer.
        assertEquals(2, window(launch()).childCount)
        ShadowBuild.setManufacturer("Xiaomi")
        val activity = launch()
        // This discards the battery exemption start, so the next one recorded is the button's.
        shadowOf(activity).nextStartedActivity
        (window(activity).getChildAt(2) as Button).performClick()
        assertEquals("com.oplus.battery", shadowOf(activity).nextStartedActivity.component?.packageName)
    }

    @Test
    fun bindingExtrasAreStoredAndUsed() {
        val intent = rig.bindingIntent()
            .putExtra("deviceId", " testdevice01 ")
            .putExtra("clientId", "PC1")
            .putExtra("clientLabel", "Desk")
            .putExtra("authorizedAt", 1234L)
        rig.startService(intent)

        val prefs = rig.app.getSharedPreferences("phonelink_prefs", Context.MODE_PRIVATE)
        assertEquals(AgentHarness.DEVICE_ID, prefs.getString("device_id", null))
        assertEquals(rig.serverUrl, DeviceManager.getSignalServer(rig.app))
        val client = JSONArray(prefs.getString("authorized_clients", "[]")).getJSONObject(0)
        assertEquals(listOf("PC1", "Desk", 1234L), listOf(client.getString("id"), client.getString("label"), client.getLong("addedAt")))
        assertEquals("PC1", prefs.getString("active_client_id", null))
        rig.await("phone at the given server") {
            // The phone must connect to the given server with its device id and role=phone.
            rig.server.connections.firstOrNull { it.resourceDescriptor == "/ws?deviceId=${AgentHarness.DEVICE_ID}&role=phone" }
        }
    }

    @Test
    fun watchdogRestartsTheServiceUntilTheStopButton() {
        val activity = launch()
        val service = rig.startService(shadowOf(rig.app).nextStartedService)
        // A watchdog tick starts the service again and arms the next alarm.
        KeepAliveReceiver().onReceive(rig.app, Intent())
        assertEquals(PhoneLinkService::class.java.name, shadowOf(rig.app).nextStartedService.component!!.className)
        assertNotNull(alarms.peekNextScheduledAlarm())
        // Android 12+ may refuse a foreground start from the background; the next tick is armed all the same.
        KeepAliveSupport.cancelWatchdog(rig.app)
        val refusing = object : ContextWrapper(rig.app) {
            override fun startForegroundService(service: Intent): ComponentName = throw ForegroundServiceStartNotAllowedException("in background")
        }
        // cancelWatchdog cleared the alarm above, so any alarm found next was armed by this
        // refused tick.
        KeepAliveReceiver().onReceive(refusing, Intent())
        assertNotNull(alarms.peekNextScheduledAlarm())

        (window(activity).getChildAt(1) as Button).performClick()
        val stop = shadowOf(rig.app).nextStartedService
        assertEquals(PhoneLinkService.ACTION_STOP_SERVICE, stop.action)
        rig.command(stop)
        // Stop ends the service and turns the watchdog off along with its alarm.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(KeepAliveSupport.isWatchdogEnabled(rig.app))
        assertNull(alarms.peekNextScheduledAlarm())

        // After Stop, a tick neither starts the service nor arms an alarm.
        KeepAliveReceiver().onReceive(rig.app, Intent())
        assertNull(shadowOf(rig.app).nextStartedService)
        assertNull(alarms.peekNextScheduledAlarm())
    }
}
