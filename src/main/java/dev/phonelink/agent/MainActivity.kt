package dev.phonelink.agent

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The launcher window: starts [PhoneLinkService] with the extras it was opened with, keeps the
 * screen on and shows the service's status line.
 */
class MainActivity : Activity() {
    private lateinit var statusView: TextView

    /**
     * A broadcast without a status extra clears the line instead of leaving the old text.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            statusView.text = intent.getStringExtra(PhoneLinkService.EXTRA_STATUS).orEmpty()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // AgentStartTest expects FLAG_KEEP_SCREEN_ON on the window after this call.
        KeepAliveSupport.applyConnectionWindow(this)
        // 16 dp in pixels; for example, a density of 2.0 gives 32 px.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        // statusView must be set before the receiver is registered, because onReceive writes to
        // it.
        statusView = TextView(this).apply { text = "Starting" }
        // Child order is status 0, Stop 1, then the optional settings button 2, and AgentStartTest
        // finds the views by these indexes.
        layout.addView(statusView)
        layout.addView(Button(this).apply {
            text = "Stop"
            setOnClickListener {
                startService(Intent(this@MainActivity, PhoneLinkService::class.java).setAction(PhoneLinkService.ACTION_STOP_SERVICE))
            }
        })
        if (KeepAliveSupport.isAggressiveBackgroundDevice()) {
            layout.addView(Button(this).apply {
                text = "Background settings"
                setOnClickListener { KeepAliveSupport.openBackgroundSettings(this@MainActivity) }
            })
        }
        setContentView(layout)
        // The receiver is registered before the service starts, so its first status broadcasts
        // reach it; NOT_EXPORTED limits it to this app's broadcasts.
        registerReceiver(statusReceiver, IntentFilter(PhoneLinkService.ACTION_STATUS_UPDATED), RECEIVER_NOT_EXPORTED)
        // Every launch extra, including the binding values, is passed on to the service.
        startForegroundService(Intent(this, PhoneLinkService::class.java).putExtras(intent))
        KeepAliveSupport.requestBatteryExemptionIfNeeded(this)
    }

    override fun onDestroy() {
        // This pairs with the registration in onCreate.
        unregisterReceiver(statusReceiver)
        super.onDestroy()
    }
}
