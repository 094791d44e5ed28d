/*
 * Keeps the app alive in the background. It keeps the screen on, asks the user to exempt the app
 * from battery optimization, opens background-run settings screens, and runs an alarm-based
 * watchdog. The watchdog's on/off flag is stored in the "phonelink_prefs" preferences.
 * scheduleWatchdog arms only one one-shot alarm, 25 s ahead, which sends a broadcast to
 * KeepAliveReceiver, so the alarm repeats only if scheduleWatchdog is called again. cancelWatchdog
 * rebuilds the same PendingIntent so that it matches the armed alarm.
 */
package dev.phonelink.agent

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.WindowManager
import android.widget.Toast
import java.util.Locale

object KeepAliveSupport {
    private const val PREF_WATCHDOG_ENABLED = "keep_alive_watchdog_enabled"
    private const val WATCHDOG_INTERVAL_MS = 25_000L

    /**
     * The flag only holds while this activity's window is shown, so it does not keep the device
     * awake after the activity is gone.
     */
    fun applyConnectionWindow(activity: Activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun requestBatteryExemptionIfNeeded(activity: Activity) {
        val powerManager = activity.getSystemService(PowerManager::class.java)
        // Returning early here means an exempt app shows neither the toast nor a settings screen.
        if (powerManager.isIgnoringBatteryOptimizations(activity.packageName)) {
            return
        }
        Toast.makeText(activity, "请允许 PhoneLink 后台运行，以保持远程 ADB 连接", Toast.LENGTH_LONG).show()
        val packageUri = Uri.parse("package:${activity.packageName}")
        val requestIntent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = packageUri
        }
        val fallbackIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        // The direct request dialog comes first. If startActivity throws, for example because
        // nothing handles the action, the general optimization list is tried. A failure of that
        // fallback is swallowed silently.
        runCatching { activity.startActivity(requestIntent) }
            .onFailure {
                runCatching { activity.startActivity(fallbackIntent) }
            }
    }

    fun isAggressiveBackgroundDevice(): Boolean {
        // Lowercasing with Locale.ROOT keeps the match independent of the device locale. Both
        // manufacturer and brand are joined, so a substring hit in either field counts.
        val maker = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase(Locale.ROOT)
        return listOf("oppo", "oplus", "oneplus", "realme", "xiaomi", "redmi", "vivo", "iqoo", "huawei", "honor")
            .any { maker.contains(it) }
    }

    fun openBackgroundSettings(activity: Activity) {
        val packageUri = Uri.parse("package:${activity.packageName}")
        val intents = listOf(
            Intent().setComponent(ComponentName("com.oplus.battery", "com.oplus.battery.ui.optimize.OptimizeSettings")),
            Intent().setComponent(ComponentName("com.coloros.oppoguardelf", "com.coloros.oppoguardelf.activity.PowerUsageModelActivity")),
            Intent().setComponent(ComponentName("com.coloros.oppoguardelf", "com.coloros.oppoguardelf.activity.StartupAppListActivity")),
            Intent().setComponent(ComponentName("com.coloros.phonemanager", "com.coloros.phonemanager.startupapp.StartupAppListActivity")),
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(packageUri),
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        )
        // Intents are tried in order, from vendor-specific screens to the standard app-details
        // page and then the battery list. The first one that starts wins. The toast appears only
        // after a success, and if none start, nothing is shown.
        for (intent in intents) {
            // NEW_TASK is added to every candidate before it is launched.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (runCatching { activity.startActivity(intent) }.isSuccess) {
                Toast.makeText(activity, "请允许自启动、后台运行，并把省电策略设为无限制", Toast.LENGTH_LONG).show()
                return
            }
        }
    }

    fun setWatchdogEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences("phonelink_prefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean(PREF_WATCHDOG_ENABLED, enabled)
            .apply()
        // The flag must be saved before scheduling, because scheduleWatchdog rereads it and
        // returns when it is false. apply() updates the in-memory value at once, so that read
        // already sees the new value.
        if (enabled) {
            scheduleWatchdog(context)
        } else {
            cancelWatchdog(context)
        }
    }

    fun isWatchdogEnabled(context: Context): Boolean =
        context.getSharedPreferences("phonelink_prefs", Context.MODE_PRIVATE)
            .getBoolean(PREF_WATCHDOG_ENABLED, false)

    fun scheduleWatchdog(context: Context) {
        if (!isWatchdogEnabled(context)) return
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        // Elapsed realtime keeps counting through deep sleep and ignores wall-clock changes. The
        // WAKEUP type wakes the device when the alarm fires.
        val triggerAt = SystemClock.elapsedRealtime() + WATCHDOG_INTERVAL_MS
        val pendingIntent = watchdogPendingIntent(context)
        // This is a single alarm that may fire during Doze. The system may still delay or throttle
        // it.
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            triggerAt,
            pendingIntent
        )
    }

    fun cancelWatchdog(context: Context) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        alarmManager.cancel(watchdogPendingIntent(context))
    }

    /**
     * Request code 0 and the same explicit intent yield a PendingIntent equal to the one already
     * scheduled, which is what lets cancel find the alarm. FLAG_UPDATE_CURRENT reuses any existing
     * instance.
     */
    private fun watchdogPendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, KeepAliveReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
}
