package dev.phonelink.agent

import android.content.Context
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/**
 * The phone's identity and bindings, kept in the "phonelink_prefs" preferences: its device id, the
 * signal server it talks to and the PCs authorized to use it.
 */
object DeviceManager {
    private const val PREFS = "phonelink_prefs"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_SIGNAL_SERVER = "signal_server"
    private const val KEY_AUTHORIZED_CLIENTS = "authorized_clients"
    /**
     * 32 characters, with no I, O, 0 or 1, so nextInt(32) picks each one evenly.
     */
    private const val DEVICE_ID_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private const val DEVICE_ID_LENGTH = 12

    /** The signal server stand-in on this machine's loopback, at its default port. */
    const val DEFAULT_SIGNAL_SERVER = "ws://127.0.0.1:8787"

    data class AuthorizedClient(val id: String, val label: String, val addedAt: Long)

    fun getOrCreateDeviceId(context: Context): String {
        val prefs = prefs(context)
        /**
         * A blank stored id counts as missing and is replaced with a new one.
         */
        prefs.getString(KEY_DEVICE_ID, "")?.takeIf { it.isNotBlank() }?.let { return it }
        val random = SecureRandom()
        /**
         * Twelve picks from 32 characters give 32^12 = 2^60 possible ids.
         */
        val deviceId = (1..DEVICE_ID_LENGTH)
            .map { DEVICE_ID_ALPHABET[random.nextInt(DEVICE_ID_ALPHABET.length)] }
            .joinToString("")
        prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply()
        return deviceId
    }

    /**
     * An unset or blank stored server falls back to DEFAULT_SIGNAL_SERVER.
     */
    fun getSignalServer(context: Context): String =
        prefs(context).getString(KEY_SIGNAL_SERVER, "")?.takeIf { it.isNotBlank() } ?: DEFAULT_SIGNAL_SERVER

    fun setSignalServer(context: Context, server: String) {
        prefs(context).edit().putString(KEY_SIGNAL_SERVER, server).apply()
    }

    /** Adds the client, or replaces the entry that has the same id. */
    fun authorizeClient(context: Context, client: AuthorizedClient) {
        val prefs = prefs(context)
        // Stored text that does not parse as a JSON array is replaced by an empty list, so its
        // entries are lost on the next write.
        val stored = runCatching { JSONArray(prefs.getString(KEY_AUTHORIZED_CLIENTS, "[]")) }.getOrElse { JSONArray() }
        val updated = JSONArray()
        for (i in 0 until stored.length()) {
            // Entries that are not JSON objects are dropped while copying.
            val item = stored.optJSONObject(i) ?: continue
            // Every entry with this id is removed, so the new entry always ends up last in the
            // list.
            if (item.optString("id") != client.id) updated.put(item)
        }
        updated.put(
            JSONObject()
                .put("id", client.id)
                .put("label", client.label)
                .put("addedAt", client.addedAt)
        )
        // The whole list is rewritten as one string value.
        prefs.edit().putString(KEY_AUTHORIZED_CLIENTS, updated.toString()).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
