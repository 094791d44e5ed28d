/*
 * Accepts an APK offer from a desktop client, checks it, opens an output file in a cache inbox and
 * replies with file_ready. handleChunk then writes each chunk for that stream id, feeds it to a
 * SHA-256 digest and sends throttled progress until the declared size is reached. Transfers live
 * in a concurrent map keyed by stream id, and each transfer's own lock orders chunk writes against
 * closing. Completion compares the digest with the offered hash and replies with file_complete and
 * the stored path, or with file_error. start must come first: chunks for an unknown stream, or
 * from a different client, are dropped without a reply.
 */
package dev.phonelink.agent

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Receives desktop-sent APK payloads and stores them in app-private storage.
 */
class IncomingFileTransfers(
    private val context: Context,
    private val send: (JSONObject, String) -> Boolean,
    private val onActivity: (phase: String, detail: String, progress: Int) -> Unit) {
    /**
     * Per-stream state; the byte counters and progress markers change only inside the transfer's
     * lock in handleChunk.
     */
    private data class IncomingTransfer(
        val requestId: String,
        val fileId: String,
        val streamId: Int,
        val clientId: String,
        val size: Long,
        val expectedSha256: String,
        val file: File,
        val output: FileOutputStream,
        val digest: MessageDigest,
        var receivedBytes: Long = 0L,
        var lastProgressAt: Long = 0L,
        var lastProgressBytes: Long = 0L,
        var closed: Boolean = false) {
        /**
         * Idempotent: the stream is closed at most once, but the file is deleted on every call
         * that asks for it. Synchronized, so a cancel or close waits for a chunk being written.
         */
        @Synchronized
        fun close(delete: Boolean) {
            if (!closed) {
                runCatching { output.close() }
                closed = true
            }
            if (delete) file.delete()
        }
    }

    /**
     * Keyed by stream id alone, so at most one transfer exists per stream id.
     */
    private val transfers = ConcurrentHashMap<Int, IncomingTransfer>()

    fun start(offer: SignalMessage.FileOffer) {
        // Checks run in order: ids, purpose and size, chunk size, then hash format. Each rejection
        // goes back to the offering client.
        if (offer.streamId <= 0 || offer.requestId.isBlank() || offer.fileId.isBlank()) {
            sendError(offer.fromClientId, offer.requestId, offer.fileId, "invalid file offer")
            return
        }
        if (offer.purpose != "apk_install" || offer.size <= 0L || offer.size > MAX_FILE_BYTES) {
            sendError(offer.fromClientId, offer.requestId, offer.fileId, "unsupported file offer")
            return
        }
        if (offer.chunkSize <= 0 || offer.chunkSize > MAX_CHUNK_BYTES) {
            sendError(offer.fromClientId, offer.requestId, offer.fileId, "unsupported chunk size")
            return
        }
        // Lowercasing lets an uppercase hex hash match the lowercase hex built in complete.
        val expectedSha256 = offer.sha256.lowercase(Locale.US)
        if (!Regex("^[a-f0-9]{64}$").matches(expectedSha256)) {
            sendError(offer.fromClientId, offer.requestId, offer.fileId, "invalid file hash")
            return
        }

        val directory = inboxDir()
        if (!directory.exists() && !directory.mkdirs()) {
            sendError(offer.fromClientId, offer.requestId, offer.fileId, "could not create inbox")
            return
        }
        // A new offer on a stream id already in use closes the earlier transfer and deletes its
        // partial file.
        transfers.remove(offer.streamId)?.close(delete = true)
        pruneOldFiles(directory)
        // Parts are sanitised separately. For example, requestId "r/1", fileId "f" and name "My
        // App.apk" give "r_1-f-My_App.apk". A name made only of disallowed characters trims to
        // blank and falls back to payload.apk.
        val safeName = safeFileName(offer.name).ifBlank { "payload.apk" }
        val file = File(directory, "${safeFileName(offer.requestId)}-${safeFileName(offer.fileId)}-$safeName")
        try {
            // The stream truncates any existing file of the same name. If opening it or getting
            // the digest throws, nothing is put in the map.
            val transfer = IncomingTransfer(
                requestId = offer.requestId,
                fileId = offer.fileId,
                streamId = offer.streamId,
                clientId = offer.fromClientId,
                size = offer.size,
                expectedSha256 = expectedSha256,
                file = file,
                output = FileOutputStream(file, false),
                digest = MessageDigest.getInstance("SHA-256"))
            transfers[offer.streamId] = transfer
            send(
                JSONObject()
                    .put("type", "file_ready")
                    .put("requestId", offer.requestId)
                    .put("fileId", offer.fileId)
                    .put("streamId", offer.streamId),
                offer.fromClientId)
            // 70 is the start of the 70 to 82 band that sendProgress fills.
            onActivity("push", "正在接收 APK：0%", 70)
        } catch (error: Exception) {
            Log.e(TAG, "failed to start incoming file", error)
            file.delete()
            sendError(offer.fromClientId, offer.requestId, offer.fileId, error.message ?: "file open failed")
        }
    }

    fun handleChunk(clientId: String, streamId: Int, payload: ByteArray) {
        val transfer = transfers[streamId] ?: return
        if (transfer.clientId != clientId) return
        // This is the same monitor that @Synchronized close uses, so a cancel waits for the chunk
        // being written.
        synchronized(transfer) {
            // A chunk that raced with cancel, fail or complete is ignored once the transfer is
            // closed.
            if (transfer.closed) return
            try {
                // Bytes are written and hashed before the size check, so an overrunning chunk
                // reaches the file before fail deletes it.
                transfer.output.write(payload)
                transfer.digest.update(payload)
                transfer.receivedBytes += payload.size
                if (transfer.receivedBytes > transfer.size) {
                    fail(transfer, "received more bytes than expected")
                    return
                }
                val now = System.currentTimeMillis()
                val done = transfer.receivedBytes == transfer.size
                // lastProgressAt starts at 0, so the first chunk always reports. After that, a
                // report goes out every 500 ms, every 1 MiB, or on completion. With fast 256 KiB
                // chunks, that is every fourth chunk.
                if (done || now - transfer.lastProgressAt >= PROGRESS_INTERVAL_MS ||
                    transfer.receivedBytes - transfer.lastProgressBytes >= PROGRESS_BYTES) {
                    transfer.lastProgressAt = now
                    transfer.lastProgressBytes = transfer.receivedBytes
                    sendProgress(transfer)
                }
                if (done) complete(transfer)
            } catch (error: Exception) {
                Log.e(TAG, "incoming file chunk failed", error)
                fail(transfer, error.message ?: "file write failed")
            }
        }
    }

    /**
     * Only the stream id and client are matched. requestId and fileId are used only in the
     * not-found reply.
     */
    fun cancel(clientId: String, streamId: Int, requestId: String, fileId: String) {
        val transfer = transfers[streamId]
        if (transfer == null || transfer.clientId != clientId) {
            sendError(clientId, requestId, fileId, "file transfer not found")
            return
        }
        transfers.remove(streamId)?.close(delete = true)
        onActivity("push", "APK 传输已取消", 70)
    }

    /**
     * Drops every transfer and deletes its partial file without notifying any client.
     */
    fun close() {
        transfers.values.forEach { it.close(delete = true) }
        transfers.clear()
    }

    /**
     * Runs inside handleChunk's lock. Setting closed makes later chunks and close() leave the
     * stream alone. The entry is removed before the hash comparison, so the stream id is freed
     * whatever the outcome.
     */
    private fun complete(transfer: IncomingTransfer) {
        transfer.output.flush()
        transfer.output.close()
        transfer.closed = true
        transfers.remove(transfer.streamId)
        // digest() finishes the hash, and each byte becomes two lowercase hex digits, giving 64
        // characters.
        val actualSha256 = transfer.digest.digest().joinToString("") { "%02x".format(it) }
        if (actualSha256 != transfer.expectedSha256) {
            transfer.file.delete()
            sendError(transfer.clientId, transfer.requestId, transfer.fileId, "file hash mismatch")
            return
        }
        send(
            JSONObject()
                .put("type", "file_complete")
                .put("requestId", transfer.requestId)
                .put("fileId", transfer.fileId)
                .put("path", transfer.file.absolutePath)
                .put("size", transfer.size)
                .put("sha256", actualSha256),
            transfer.clientId)
        onActivity("push", "APK 已接收，等待电脑执行安装", 82)
    }

    /**
     * The entry is removed and the file deleted before the client hears of the failure.
     */
    private fun fail(transfer: IncomingTransfer, message: String) {
        transfers.remove(transfer.streamId)
        transfer.close(delete = true)
        sendError(transfer.clientId, transfer.requestId, transfer.fileId, message)
    }

    private fun sendProgress(transfer: IncomingTransfer) {
        send(
            JSONObject()
                .put("type", "file_progress")
                .put("requestId", transfer.requestId)
                .put("fileId", transfer.fileId)
                .put("receivedBytes", transfer.receivedBytes)
                .put("size", transfer.size),
            transfer.clientId)
        // For example, 3 MiB of 12 MiB gives 25%, and the activity progress is 70 + 25*12/100 = 73
        // under integer division.
        val mobilePercent = (transfer.receivedBytes * 100L / transfer.size).coerceIn(0L, 100L).toInt()
        onActivity("push", "正在接收 APK：$mobilePercent%", 70 + (mobilePercent * 12 / 100))
    }

    private fun sendError(clientId: String, requestId: String, fileId: String, message: String) {
        // With a blank client id, nothing is sent and onActivity is not called either.
        if (clientId.isBlank()) return
        send(
            JSONObject()
                .put("type", "file_error")
                .put("requestId", requestId)
                .put("fileId", fileId)
                .put("message", message.take(300)),
            clientId)
        // The message is cut to 300 characters on the wire and 80 in the activity text.
        onActivity("error", "APK 传输失败：${message.take(80)}", 100)
    }

    private fun inboxDir() = File(context.cacheDir, "phonelink-inbox")

    private fun pruneOldFiles(directory: File) {
        // Files whose last modification is older than 24 hours are deleted. listFiles returns null
        // when the directory cannot be listed, and then nothing is pruned.
        val cutoff = System.currentTimeMillis() - FILE_TTL_MS
        directory.listFiles()?.forEach { file ->
            if (file.isFile && file.lastModified() < cutoff) file.delete()
        }
    }

    /**
     * Every character outside letters, digits, dot, underscore and dash becomes an underscore. The
     * result is cut to 120 characters before edge underscores are trimmed.
     */
    private fun safeFileName(value: String): String =
        value.replace(Regex("[^A-Za-z0-9._-]"), "_").take(120).trim('_')

    companion object {
        private const val TAG = "IncomingFileTransfers"
        // The limits are a 256 MiB file, a 256 KiB chunk, progress every 500 ms or 1 MiB, and a
        // 24-hour inbox lifetime.
        private const val MAX_FILE_BYTES = 256L * 1024 * 1024
        private const val MAX_CHUNK_BYTES = 256 * 1024
        private const val PROGRESS_INTERVAL_MS = 500L
        private const val PROGRESS_BYTES = 1024L * 1024
        private const val FILE_TTL_MS = 24L * 60 * 60 * 1000
    }
}
