/*
 * Keeps one PhoneLinkSession running as a foreground service, toward a signal server and a target
 * host and port, and relays the session's callbacks as package-scoped broadcasts plus one ongoing
 * notification. onStartCommand stores any binding extras, builds a SessionConfig and hands it to
 * ensureSessionRunning, which starts a new session only when none exists or the config changed.
 * Every session start increments restartGeneration, and a reconnect timer carries the generation
 * it was scheduled for, so a timer left from an older session does nothing. Wake and Wi-Fi locks,
 * the KeepAliveSupport watchdog and an internal fixed-delay watchdog keep the link alive until
 * onDestroy sets config to null, which every restart path checks.
 */
package dev.phonelink.agent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class PhoneLinkService : Service() {
  /**
   * Being a data class, equality compares all four fields, so ensureSessionRunning restarts the
   * session when any one of them differs.
   */
  private data class SessionConfig(
    val deviceId: String,
    val server: String,
    val targetHost: String,
    val targetPort: Int
  )

  /**
   * Reconnect runnables, posted restarts and deferred notifications all run on this main-thread
   * handler, alongside the lifecycle callbacks that touch the same fields.
   */
  private val handler = Handler(Looper.getMainLooper())
  private var session: PhoneLinkSession? = null
  private var config: SessionConfig? = null
  /**
   * Incremented before every startSession and in onDestroy; a reconnect runnable compares its
   * captured value with this one to learn whether a newer session or a teardown came after it.
   */
  private var restartGeneration = 0
  /**
   * The main-thread body of the pending reconnect; reconnectFuture is the delayed executor task
   * that posts it, and startSession and scheduleRestart cancel both.
   */
  private var reconnectRunnable: Runnable? = null
  private var reconnectFuture: ScheduledFuture<*>? = null
  /**
   * Separate single-thread executors, so a reconnect delay and a watchdog tick never wait on each
   * other; onDestroy shuts both down.
   */
  private val reconnectExecutor = Executors.newSingleThreadScheduledExecutor()
  private val watchdogExecutor = Executors.newSingleThreadScheduledExecutor()
  private var watchdogFuture: ScheduledFuture<*>? = null
  private var wakeLock: PowerManager.WakeLock? = null
  private var wifiLock: WifiManager.WifiLock? = null
  /**
   * Time and text of the last notification actually posted, used by maybeNotify to throttle
   * repeats.
   */
  private var lastNotificationAt = 0L
  private var lastNotificationStatus = ""
  /**
   * At most one deferred notification runnable exists; pendingNotificationStatus holds only the
   * newest text it will show.
   */
  private var pendingNotificationRunnable: Runnable? = null
  private var pendingNotificationStatus: String? = null

  override fun onCreate() {
    super.onCreate()
    log("onCreate")
    // The foreground notification is posted before the locks are taken, so the service is in the
    // foreground before any other setup.
    startPhoneLinkForeground("Starting")
    acquireWakeLock()
    acquireWifiLock()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    log("onStartCommand action=${intent?.action ?: "start"} startId=$startId")
    // The stop path turns the watchdog flag off and returns START_NOT_STICKY, so the system does
    // not recreate the service after stopSelf.
    if (intent?.action == ACTION_STOP_SERVICE) {
      KeepAliveSupport.setWatchdogEnabled(this, false)
      stopSelf()
      return START_NOT_STICKY
    }
    // Binding extras are stored before the DeviceManager reads below, so a device id or signal
    // server delivered in this same intent can be picked up by them.
    intent?.let { applyBindingExtras(it) }
    val deviceId = DeviceManager.getOrCreateDeviceId(this)
    val server = DeviceManager.getSignalServer(this)
    // An intent without a target, such as a project command or a watchdog tick, keeps the current one.
    val targetHost = intent?.getStringExtra("dev.phonelink.agent.TARGET_HOST") ?: config?.targetHost ?: "127.0.0.1"
    // The current port is the getIntExtra default, and the outer fallback applies only to a null
    // intent. Example: an intent with no port extra while config holds 6000 gives 6000; a null
    // intent before any config gives 5555.
    val targetPort = intent?.getIntExtra("dev.phonelink.agent.TARGET_PORT", config?.targetPort ?: 5555) ?: config?.targetPort ?: 5555
    KeepAliveSupport.setWatchdogEnabled(this, true)
    startInternalWatchdog()
    ensureSessionRunning(
      SessionConfig(
        deviceId = deviceId,
        server = server,
        targetHost = targetHost,
        targetPort = targetPort
      )
    )
    // Project commands are dispatched only after a session has been ensured; both return paths
    // give START_STICKY, so a handled command changes nothing in the restart mode.
    intent?.let { if (handleProjectCommand(it)) return START_STICKY }
    return START_STICKY
  }

  /**
   * Shares the instance lock with ensureStrongKeepAlive, so a watchdog tick on its executor thread
   * either finishes before teardown or runs after config is null.
   */
  @Synchronized
  override fun onDestroy() {
    log("onDestroy")
    // Clearing config and bumping the generation first makes any reconnect runnable or posted
    // restart that still runs return without starting a session.
    config = null
    restartGeneration++
    handler.removeCallbacksAndMessages(null)
    reconnectFuture?.cancel(false)
    reconnectFuture = null
    // shutdownNow makes both executors unusable; a new service instance builds its own.
    reconnectExecutor.shutdownNow()
    watchdogFuture?.cancel(false)
    watchdogFuture = null
    watchdogExecutor.shutdownNow()
    session?.close()
    session = null
    releaseWifiLock()
    releaseWakeLock()
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onTaskRemoved(rootIntent: Intent?) {
    super.onTaskRemoved(rootIntent)
    log("onTaskRemoved; keeping foreground service alive")
    // The notification is refreshed first so the user sees the service is still running after the
    // task was swiped away.
    updateNotification("后台连接保持中")
    KeepAliveSupport.setWatchdogEnabled(this, true)
    startInternalWatchdog()
    ensureStrongKeepAlive()
    val currentConfig = config
    // A session is started here only when a config exists and no session does; a live session is
    // left untouched.
    if (currentConfig != null && session == null) {
      restartGeneration++
      startSession(currentConfig, restartGeneration)
    }
  }

  override fun onTrimMemory(level: Int) {
    super.onTrimMemory(level)
    log("onTrimMemory level=$level")
    // TRIM_MEMORY_UI_HIDDEN and every higher level reinforce the locks and watchdog and refresh
    // the notification.
    if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
      ensureStrongKeepAlive()
      updateNotification("后台连接保持中")
    }
  }

  private fun applyBindingExtras(intent: Intent) {
    // The device id is trimmed and uppercased before it is checked. Example: " ab12cd34 " becomes
    // "AB12CD34", which matches 8 to 32 letters or digits; "abc" fails the length and is ignored.
    val deviceId = intent.getStringExtra("deviceId")?.trim()?.uppercase()
    val clientId = intent.getStringExtra("clientId")?.trim()
    val clientLabel = intent.getStringExtra("clientLabel")?.trim() ?: "PC"
    val server = intent.getStringExtra("signalServer")?.trim()
    // Without an authorizedAt extra the client is recorded as added now.
    val authorizedAt = intent.getLongExtra("authorizedAt", System.currentTimeMillis())
    if (!deviceId.isNullOrBlank() && deviceId.matches(Regex("[A-Z0-9]{8,32}"))) {
      val prefs = getSharedPreferences("phonelink_prefs", MODE_PRIVATE)
      // An intent may fill in a missing device id but never replaces one already stored.
      if (prefs.getString("device_id", "").isNullOrBlank()) {
        prefs.edit().putString("device_id", deviceId).apply()
        log("Stored deviceId from intent: $deviceId")
      }
    }
    if (!server.isNullOrBlank()) {
      DeviceManager.setSignalServer(this, server)
    }
    // A client is authorized only when the intent names a clientId; its label falls back to "PC",
    // and it also becomes the active client.
    if (!clientId.isNullOrBlank()) {
      DeviceManager.authorizeClient(
        this,
        DeviceManager.AuthorizedClient(
          id = clientId,
          label = clientLabel,
          addedAt = authorizedAt
        )
      )
      updateActiveClient(clientId)
      log("Authorized client from intent: $clientId ($clientLabel)")
    }
  }

  /**
   * The generation is captured by onConnectionLost below, so a lost connection reports the
   * generation it belonged to.
   */
  private fun startSession(config: SessionConfig, generation: Int) {
    log(
      "startSession generation=$generation server=${config.server} " +
        "target=${config.targetHost}:${config.targetPort}"
    )
    // Any pending reconnect is cancelled and the old session closed before the new one is built,
    // so only one session is live.
    reconnectRunnable?.let { handler.removeCallbacks(it) }
    reconnectRunnable = null
    reconnectFuture?.cancel(false)
    reconnectFuture = null
    session?.close()
    // The stored transport is cleared because the new session has not yet negotiated one;
    // updateActivity writes it again when it does.
    getSharedPreferences("phonelink_prefs", MODE_PRIVATE)
      .edit()
      .remove(PREF_ACTIVE_TRANSPORT)
      .remove(PREF_ACTIVE_TRANSPORT_UPDATED_AT)
      .apply()
    val newSession = PhoneLinkSession(
      context = this,
      deviceId = config.deviceId,
      server = config.server,
      targetHost = config.targetHost,
      targetPort = config.targetPort,
      onStatus = { updateNotification(it) },
      onClientUpdate = { clientId ->
        updateActiveClient(clientId)
      },
      onActivityUpdate = { activity, status, progress ->
        updateActivity(activity, status, progress)
      },
      onClientsUpdate = { clients ->
        val online = clients.count { it.online }
        updateNotification(if (online > 0) "$online PC connected" else "Online — waiting for PC")
        sendBroadcast(Intent(ACTION_CLIENT_LIST_UPDATED).setPackage(packageName))
      },
      onProjectsUpdate = { clientId, requestId, projects ->
        val array = JSONArray()
        projects.forEach { p ->
          array.put(JSONObject().apply {
            // Projects travel as one JSON array string in EXTRA_PROJECTS, together with the client
            // and request ids that let receivers match the reply.
            put("id", p.id)
            put("name", p.name)
            put("root", p.root)
            put("type", p.type)
            put("module", p.module)
            put("variant", p.variant)
            put("available", p.available)
          })
        }
        sendBroadcast(
          Intent(ACTION_PROJECT_LIST_UPDATED)
            .setPackage(packageName)
            .putExtra(EXTRA_CLIENT_ID, clientId)
            .putExtra(EXTRA_REQUEST_ID, requestId)
            .putExtra(EXTRA_PROJECTS, array.toString())
        )
      },
      onProjectRunStatus = { update ->
        publishProjectRunStatus(update)
      },
      onProjectBrowseResult = { result ->
        val entries = JSONArray()
        result.entries.forEach { item ->
          entries.put(JSONObject().apply {
            // Browse entries are serialized the same way; the result's error text goes in
            // EXTRA_STATUS next to the truncated flag.
            put("name", item.name)
            put("path", item.path)
            put("kind", item.kind)
            put("readable", item.readable)
            put("projectHint", item.projectHint)
          })
        }
        sendBroadcast(
          Intent(ACTION_PROJECT_BROWSE_UPDATED)
            .setPackage(packageName)
            .putExtra(EXTRA_CLIENT_ID, result.fromClientId)
            .putExtra(EXTRA_REQUEST_ID, result.requestId)
            .putExtra(EXTRA_PATH, result.path)
            .putExtra(EXTRA_PARENT_PATH, result.parentPath)
            .putExtra(EXTRA_ENTRIES, entries.toString())
            .putExtra(EXTRA_TRUNCATED, result.truncated)
            .putExtra(EXTRA_STATUS, result.error)
        )
      },
      onProjectAddResult = { result ->
        sendBroadcast(
          Intent(ACTION_PROJECT_ADD_UPDATED)
            .setPackage(packageName)
            .putExtra(EXTRA_CLIENT_ID, result.fromClientId)
            .putExtra(EXTRA_REQUEST_ID, result.requestId)
            .putExtra(EXTRA_TASK_STATUS, result.status)
            .putExtra(EXTRA_STATUS, result.message)
        )
      },
      onConnectionLost = { reason -> scheduleRestart(reason, generation) }
    )
    // The field is assigned only after start returns, so later keepAlive calls and commands reach
    // the new session.
    newSession.start()
    session = newSession
  }

  private fun ensureSessionRunning(nextConfig: SessionConfig) {
    val previousConfig = config
    // The config is always replaced. Example: repeating a start with identical values skips the
    // restart and only refreshes keep-alive, while a new target port restarts the session.
    config = nextConfig
    if (session == null || previousConfig != nextConfig) {
      restartGeneration++
      startSession(nextConfig, restartGeneration)
      return
    }
    ensureStrongKeepAlive()
  }

  private fun handleProjectCommand(intent: Intent): Boolean {
    // Missing extras become empty strings. With no session, the safe calls drop the command
    // without reporting it.
    val clientId = intent.getStringExtra(EXTRA_CLIENT_ID).orEmpty()
    val requestId = intent.getStringExtra(EXTRA_REQUEST_ID).orEmpty()
    ensureStrongKeepAlive()
    when (intent.action) {
      ACTION_REQUEST_PROJECTS -> { session?.requestProjects(clientId, requestId) }
      ACTION_ADD_PROJECT -> { session?.addProject(clientId, requestId, intent.getStringExtra(EXTRA_PATH).orEmpty()) }
      ACTION_BROWSE_PROJECTS -> { session?.browseProjects(clientId, requestId, intent.getStringExtra(EXTRA_PATH).orEmpty()) }
      ACTION_RUN_PROJECT -> {
        val projectId = intent.getStringExtra(EXTRA_PROJECT_ID).orEmpty()
        // A local "queued" status with progress 3 is published and persisted before the run
        // request goes out, so receivers see the task at once.
        publishProjectRunStatus(SignalMessage.ProjectRunStatus(requestId, projectId, "running", "queued", "任务已提交，等待电脑确认", 3, clientId))
        session?.runProject(clientId, requestId, projectId)
      }
      ACTION_REQUEST_PROJECT_STATUS -> { session?.requestProjectStatus(clientId, requestId, intent.getStringExtra(EXTRA_PROJECT_ID).orEmpty()) }
      ACTION_CANCEL_PROJECT -> { session?.cancelProject(clientId, requestId) }
      else -> return false
    }
    return true
  }

  private fun scheduleRestart(reason: String, generation: Int) {
    val currentConfig = config
    // After onDestroy config is null and a lost connection schedules nothing.
    if (currentConfig == null) {
      return
    }
    updateNotification("Reconnecting...")
    log("Scheduling reconnect: $reason")
    // Cancels the previous timer and removes its runnable if already posted, so repeated losses
    // leave one pending reconnect.
    reconnectRunnable?.let { handler.removeCallbacks(it) }
    reconnectFuture?.cancel(false)
    val runnable = Runnable {
      log(
        "Reconnect timer fired scheduledGeneration=$generation " +
          "currentGeneration=$restartGeneration hasConfig=${config != null}"
      )
      // The runnable restarts with the config captured when it was scheduled, but only if no newer
      // generation started and the service is still configured. Example: a loss from generation 4
      // arriving after generation 5 started returns here.
      if (generation != restartGeneration || config == null) {
        return@Runnable
      }
      restartGeneration++
      log("Restarting PhoneLink session after signal failure")
      startSession(currentConfig, restartGeneration)
    }
    reconnectRunnable = runnable
    // The executor waits RECONNECT_DELAY_MS and then posts the runnable to the main handler, so
    // startSession itself runs on the main thread.
    reconnectFuture = reconnectExecutor.schedule({
      log("Reconnect executor fired")
      handler.post(runnable)
    }, RECONNECT_DELAY_MS, TimeUnit.MILLISECONDS)
    log("Reconnect timer scheduled")
  }

  private fun startInternalWatchdog() {
    // Started at most once per instance; each repeated start command finds the future set and
    // returns.
    if (watchdogFuture != null) return
    watchdogFuture = watchdogExecutor.scheduleWithFixedDelay(
      {
        // runCatching keeps the task scheduled, since an exception escaping a fixed-delay task
        // stops its later runs. The first tick comes after 5 s, then 10 s after each tick ends.
        runCatching { ensureStrongKeepAlive() }
          .onFailure { Log.w(TAG, "internal watchdog failed", it) }
      },
      INTERNAL_WATCHDOG_INITIAL_DELAY_MS,
      INTERNAL_WATCHDOG_INTERVAL_MS,
      TimeUnit.MILLISECONDS
    )
  }

  /**
   * Called on the main thread and on the watchdog thread; the locks are re-taken only when not
   * held.
   */
  @Synchronized
  private fun ensureStrongKeepAlive() {
    // A watchdog tick that waited for onDestroy finds no config and leaves the released locks alone.
    if (config == null) return
    acquireWakeLock()
    acquireWifiLock()
    KeepAliveSupport.scheduleWatchdog(this)
    session?.keepAlive()
    val currentConfig = config
    if (currentConfig != null && session == null) {
      // The restart is posted to the main thread and checked again there, so a config change or a
      // session started meanwhile prevents a second start.
      handler.post {
        if (config == currentConfig && session == null) {
          restartGeneration++
          startSession(currentConfig, restartGeneration)
        }
      }
    }
  }

  private fun acquireWakeLock() {
    if (wakeLock?.isHeld == true) return
    val powerManager = getSystemService(PowerManager::class.java)
    // Not reference-counted, so one release frees it however many times it was acquired; no
    // timeout is given, so it stays held until releaseWakeLock.
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$packageName:PhoneLinkService")
      .apply { setReferenceCounted(false) }
      .also {
        it.acquire()
        log("Partial wakelock acquired")
      }
  }

  private fun releaseWakeLock() {
    wakeLock?.takeIf { it.isHeld }?.run {
      release()
      log("Partial wakelock released")
    }
    wakeLock = null
  }

  private fun acquireWifiLock() {
    if (wifiLock?.isHeld == true) return
    // Returns without a lock when no WifiManager is available.
    val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as? WifiManager ?: return
    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "$packageName:PhoneLinkWifi")
      .apply { setReferenceCounted(false) }
      .also {
        // A failed acquire is only logged; the lock is not held, so the next keep-alive call tries
        // again.
        runCatching {
          it.acquire()
          log("Wi-Fi lock acquired")
        }.onFailure { error -> Log.w(TAG, "Failed to acquire Wi-Fi lock", error) }
      }
  }

  private fun releaseWifiLock() {
    // Release errors are swallowed and the field is cleared either way.
    wifiLock?.takeIf { it.isHeld }?.runCatching {
      release()
      log("Wi-Fi lock released")
    }
    wifiLock = null
  }

  private fun updateNotification(status: String) {
    log(status)
    // Every status is broadcast at once; only the notification itself is throttled.
    sendBroadcast(Intent(ACTION_STATUS_UPDATED).setPackage(packageName).putExtra(EXTRA_STATUS, status))
    maybeNotify(status)
  }

  private fun maybeNotify(status: String) {
    val now = System.currentTimeMillis()
    val important = isImportantNotification(status)
    // A status that is not important is deferred when it repeats the last posted text or arrives
    // within 1500 ms of it; newer deferred text replaces older text and reuses the one runnable.
    if (!important && (status == lastNotificationStatus || now - lastNotificationAt < NOTIFICATION_MIN_INTERVAL_MS)) {
      pendingNotificationStatus = status
      if (pendingNotificationRunnable != null) {
        return
      }
      // The wait is the rest of the interval, at least 300 ms. Example: last post at t=0 and a new
      // status at t=400 gives 1100 ms; at t=1400 the 100 ms is raised to 300 ms.
      val delay = (NOTIFICATION_MIN_INTERVAL_MS - (now - lastNotificationAt)).coerceAtLeast(300L)
      pendingNotificationRunnable = Runnable {
        pendingNotificationRunnable = null
        val pending = pendingNotificationStatus ?: return@Runnable
        pendingNotificationStatus = null
        notifyStatus(pending)
      }.also { handler.postDelayed(it, delay) }
      return
    }
    // An important status cancels any deferred one and is posted at once.
    pendingNotificationRunnable?.let { handler.removeCallbacks(it) }
    pendingNotificationRunnable = null
    pendingNotificationStatus = null
    notifyStatus(status)
  }

  private fun notifyStatus(status: String) {
    lastNotificationStatus = status
    lastNotificationAt = System.currentTimeMillis()
    getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, createNotification(status))
  }

  private fun isImportantNotification(status: String): Boolean {
    // A status counts as important when it contains any of five marker substrings.
    return status.contains("失败") ||
      status.contains("完成") ||
      status.contains("已编译并安装") ||
      status.contains("已断开") ||
      status.contains("已建立")
  }

  private fun updateActiveClient(clientId: String) {
    if (clientId.isBlank()) return
    val prefs = getSharedPreferences("phonelink_prefs", MODE_PRIVATE)
    // The write is skipped when the stored active client already matches.
    if (prefs.getString(PREF_ACTIVE_CLIENT_ID, "") == clientId) return
    prefs.edit().putString(PREF_ACTIVE_CLIENT_ID, clientId).apply()
  }

  private fun persistProjectRunStatus(update: SignalMessage.ProjectRunStatus) {
    // Updates without a client or project id are not persisted.
    if (update.fromClientId.isBlank() || update.projectId.isBlank()) return
    val prefs = getSharedPreferences(PREF_TASKS, MODE_PRIVATE)
    val existing = runCatching {
      // Each client's tasks are one JSON array in a separate preferences file, keyed by client id;
      // unreadable JSON starts over empty and entries without a projectId are dropped.
      val array = JSONArray(prefs.getString(update.fromClientId, "[]") ?: "[]")
      val map = mutableMapOf<String, JSONObject>()
      for (i in 0 until array.length()) {
        array.optJSONObject(i)?.let {
          val key = it.optString("projectId", "")
          if (key.isNotBlank()) map[key] = it
        }
      }
      map
    }.getOrElse { mutableMapOf() }
    // One entry per project, newest wins; the insertion-ordered map keeps a replaced project in
    // its earlier position.
    existing[update.projectId] = JSONObject().apply {
      put("projectId", update.projectId)
      put("requestId", update.requestId)
      put("status", update.status)
      put("stage", update.stage)
      put("message", update.message)
      put("progress", update.progress)
      put("updatedAt", System.currentTimeMillis())
    }
    val merged = JSONArray()
    existing.values.forEach { merged.put(it) }
    prefs.edit().putString(update.fromClientId, merged.toString()).apply()
  }

  private fun publishProjectRunStatus(update: SignalMessage.ProjectRunStatus) {
    persistProjectRunStatus(update)
    // A blank message falls back to a generic text for the notification, while the broadcast
    // carries the original message.
    updateNotification(update.message.ifBlank { "电脑正在处理项目" })
    sendBroadcast(
      Intent(ACTION_PROJECT_RUN_UPDATED)
        .setPackage(packageName)
        .putExtra(EXTRA_CLIENT_ID, update.fromClientId)
        .putExtra(EXTRA_REQUEST_ID, update.requestId)
        .putExtra(EXTRA_PROJECT_ID, update.projectId)
        .putExtra(EXTRA_TASK_STATUS, update.status)
        .putExtra(EXTRA_TASK_STAGE, update.stage)
        .putExtra(EXTRA_STATUS, update.message)
        .putExtra(EXTRA_PROGRESS, update.progress)
    )
  }

  private fun updateActivity(activity: String, status: String, progress: Int) {
    // Transport activities record the transport used; other activities clear it only when
    // invalidatesActiveTransport matches.
    when (activity) {
      "transport_p2p" -> setActiveTransport("p2p")
      "transport_relay" -> setActiveTransport("relay")
      "transport_direct" -> setActiveTransport("direct")
      "transport_turn" -> setActiveTransport("turn")
      else -> if (invalidatesActiveTransport(activity)) clearActiveTransport()
    }
    updateNotification(status)
    val prefs = getSharedPreferences("phonelink_prefs", MODE_PRIVATE)
    sendBroadcast(
      Intent(ACTION_ACTIVITY_UPDATED)
        .setPackage(packageName)
        .putExtra(EXTRA_CLIENT_ID, prefs.getString(PREF_ACTIVE_CLIENT_ID, "") ?: "")
        .putExtra(EXTRA_ACTIVITY, activity)
        .putExtra(EXTRA_STATUS, status)
        .putExtra(EXTRA_PROGRESS, progress)
    )
  }

  private fun setActiveTransport(transport: String) {
    getSharedPreferences("phonelink_prefs", MODE_PRIVATE)
      .edit()
      .putString(PREF_ACTIVE_TRANSPORT, transport)
      .putLong(PREF_ACTIVE_TRANSPORT_UPDATED_AT, System.currentTimeMillis())
      .apply()
  }

  private fun clearActiveTransport() {
    getSharedPreferences("phonelink_prefs", MODE_PRIVATE)
      .edit()
      .remove(PREF_ACTIVE_TRANSPORT)
      .remove(PREF_ACTIVE_TRANSPORT_UPDATED_AT)
      .apply()
  }

  /**
   * Matches exact names or suffixes. Example: "p2p_connecting" ends in "_connecting" and clears
   * the transport; "transport_p2p" is matched in updateActivity first and never reaches here.
   */
  private fun invalidatesActiveTransport(activity: String): Boolean {
    return activity == "waiting" ||
      activity == "transport_disconnected" ||
      activity == "transport_degraded" ||
      activity == "signal_reconnecting" ||
      activity == "adb_checking" ||
      activity.endsWith("_gathering") ||
      activity.endsWith("_connecting") ||
      activity.endsWith("_negotiating") ||
      activity.endsWith("_checking") ||
      activity.endsWith("_failed") ||
      activity.endsWith("_validating")
  }

  private fun createNotification(status: String): Notification {
    // The channel is created on every call with the same ID, so it exists before the builder
    // refers to it; sound, vibration and badge are off.
    val channel = NotificationChannel(
      NOTIFICATION_CHANNEL_ID,
      "PhoneLink 连接",
      NotificationManager.IMPORTANCE_DEFAULT
    ).apply {
      setSound(null, null)
      enableVibration(false)
      setShowBadge(false)
      description = "保持远程 ADB 连接和项目任务"
    }
    getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    // Tapping the notification brings MainActivity to the front, reusing an existing instance
    // thanks to the single-top and clear-top flags.
    val openApp = PendingIntent.getActivity(
      this,
      0,
      Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    val builder = Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
      .setContentTitle("PhoneLink")
      .setContentText(status)
      .setSmallIcon(R.drawable.ic_phonelink)
      .setCategory(Notification.CATEGORY_SERVICE)
      .setOngoing(true)
      .setContentIntent(openApp)
      .setPriority(Notification.PRIORITY_HIGH)
      .setShowWhen(false)
      .setOnlyAlertOnce(true)
    // On Android 12 and later the notification is shown immediately rather than after the default
    // foreground-service delay.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
    }
    return builder.build()
  }

  private fun startPhoneLinkForeground(status: String) {
    val notification = createNotification(status)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Android 14 and later also declare the special-use type; Android 10 to 13 declare only
      // connected-device; older versions take no type.
      val foregroundType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE or
          ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
      } else {
        ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
      }
      startForeground(
        NOTIFICATION_ID,
        notification,
        foregroundType
      )
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
  }

  private fun log(message: String) {
    Log.i(TAG, message)
  }

  companion object {
    private const val TAG = "PhoneLinkService"
    private const val NOTIFICATION_ID = 100
    private const val NOTIFICATION_CHANNEL_ID = "phonelink_active"
    /**
     * Delay between a lost connection and the reconnect attempt.
     */
    private const val RECONNECT_DELAY_MS = 2_000L
    /**
     * Minimum gap between posted notifications that are not important.
     */
    private const val NOTIFICATION_MIN_INTERVAL_MS = 1_500L
    /**
     * The internal watchdog's first tick and the gap after each tick.
     */
    private const val INTERNAL_WATCHDOG_INITIAL_DELAY_MS = 5_000L
    private const val INTERNAL_WATCHDOG_INTERVAL_MS = 10_000L
    const val ACTION_STOP_SERVICE = "dev.phonelink.agent.STOP_SERVICE"
    const val ACTION_STATUS_UPDATED = "dev.phonelink.agent.STATUS_UPDATED"
    const val ACTION_ACTIVITY_UPDATED = "dev.phonelink.agent.ACTIVITY_UPDATED"
    const val ACTION_PROJECT_RUN_UPDATED = "dev.phonelink.agent.PROJECT_RUN_UPDATED"
    const val ACTION_PROJECT_LIST_UPDATED = "dev.phonelink.agent.PROJECT_LIST_UPDATED"
    const val ACTION_PROJECT_ADD_UPDATED = "dev.phonelink.agent.PROJECT_ADD_UPDATED"
    const val ACTION_PROJECT_BROWSE_UPDATED = "dev.phonelink.agent.PROJECT_BROWSE_UPDATED"
    const val ACTION_CLIENT_LIST_UPDATED = "dev.phonelink.agent.CLIENT_LIST_UPDATED"
    const val ACTION_REQUEST_PROJECTS = "dev.phonelink.agent.REQUEST_PROJECTS"
    const val ACTION_ADD_PROJECT = "dev.phonelink.agent.ADD_PROJECT"
    const val ACTION_BROWSE_PROJECTS = "dev.phonelink.agent.BROWSE_PROJECTS"
    const val ACTION_RUN_PROJECT = "dev.phonelink.agent.RUN_PROJECT"
    const val ACTION_REQUEST_PROJECT_STATUS = "dev.phonelink.agent.REQUEST_PROJECT_STATUS"
    const val ACTION_CANCEL_PROJECT = "dev.phonelink.agent.CANCEL_PROJECT"
    const val EXTRA_STATUS = "status"
    const val EXTRA_ACTIVITY = "activity"
    const val EXTRA_PROGRESS = "progress"
    const val EXTRA_CLIENT_ID = "clientId"
    const val EXTRA_REQUEST_ID = "requestId"
    const val EXTRA_PROJECT_ID = "projectId"
    const val EXTRA_PROJECTS = "projects"
    const val EXTRA_PATH = "path"
    const val EXTRA_PARENT_PATH = "parentPath"
    const val EXTRA_ENTRIES = "entries"
    const val EXTRA_TRUNCATED = "truncated"
    const val EXTRA_TASK_STATUS = "taskStatus"
    const val EXTRA_TASK_STAGE = "taskStage"
    private const val PREF_ACTIVE_CLIENT_ID = "active_client_id"
    private const val PREF_ACTIVE_TRANSPORT = "active_transport"
    private const val PREF_ACTIVE_TRANSPORT_UPDATED_AT = "active_transport_updated_at"
    private const val PREF_TASKS = "phonelink_project_tasks"
  }
}
