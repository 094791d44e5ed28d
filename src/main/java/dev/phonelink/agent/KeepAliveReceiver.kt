package dev.phonelink.agent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Watchdog tick: if the watchdog is enabled in [KeepAliveSupport], starts
 * [PhoneLinkService] in the foreground and schedules the next tick.
 */
class KeepAliveReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // When the watchdog is disabled no next tick is scheduled, so the chain stops here.
        if (!KeepAliveSupport.isWatchdogEnabled(context)) return
        Log.i(TAG, "watchdog fired; ensuring service is running")

        val serviceIntent = Intent(context, PhoneLinkService::class.java)
        // startForegroundService is used because this may run while the app is in the background;
        // Android 12+ may refuse it there, and the next tick is scheduled all the same.
        runCatching { context.startForegroundService(serviceIntent) }
            .onFailure { Log.w(TAG, "watchdog could not start the service", it) }

        // Rescheduled on every tick, so each tick arms the next one.
        KeepAliveSupport.scheduleWatchdog(context)
    }

    companion object {
        private const val TAG = "PhoneLinkKeepAlive"
    }
}
