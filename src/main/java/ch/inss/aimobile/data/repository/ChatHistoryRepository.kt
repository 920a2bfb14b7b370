/*
 * Keeps a capped list of saved chats as one JSON string under a single preferences DataStore key,
 * and syncs that list with a gateway server. Reads go through the entries flow, which re-parses
 * the whole string on every emission. Each write (save, remove, clearMode, markAsFromServer,
 * mergeServerSessions) re-parses the stored string inside an edit block, changes the list and
 * writes the whole list back. Message blobs over 1024 bytes are stored LZ4-compressed with a
 * length prefix and Base64. Sync converts chats to server sessions (tab, sessionKey, entries,
 * updatedAt) and back, and sends image-generation sessions from a pull to ImageHistoryRepository.
 */
package ch.inss.aimobile.data.repository

import android.content.Context
import android.util.Base64
import android.util.Log
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import ch.inss.aimobile.data.model.ImageHistoryEntry
import ch.inss.aimobile.data.model.SavedChat
import ch.inss.aimobile.data.preferences.chatHistoryDataStore
import ch.inss.aimobile.data.util.DateUtils
import java.nio.ByteBuffer
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import net.jpountz.lz4.LZ4Factory
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no list in memory; the DataStore reached through the context is the only source of the
 * data.
 */
class ChatHistoryRepository(private val context: Context) {

    /**
     * A missing key reads as "[]", so a fresh install emits an empty list, and entries that fail
     * to parse are dropped from the emitted list.
     */
    val entries: Flow<List<SavedChat>> = context.chatHistoryDataStore.data.map { prefs ->
        parseEntries(prefs[ENTRIES_KEY] ?: "[]")
    }

    /**
     * Matches the mode string exactly and logs the total and matching counts on every emission.
     */
    fun entriesForMode(mode: String): Flow<List<SavedChat>> = entries.map { all ->
        all.filter { it.mode == mode }.also {
            Log.d(TAG, "entriesForMode($mode): ${all.size} total, ${it.size} matching")
        }
    }

    suspend fun save(chat: SavedChat) {
        // Upserts by id inside one edit block, so the read, change and write happen against the
        // same stored value.
        context.chatHistoryDataStore.edit { prefs ->
            val current = parseEntries(prefs[ENTRIES_KEY] ?: "[]").toMutableList()
            // Replace existing entry with same id, or append
            val idx = current.indexOfFirst { it.id == chat.id }
            // A replaced chat keeps its position and a new chat goes to the end, so the trim below
            // removes the earliest appended entry, not the one with the oldest savedAt; for
            // example, with 50 stored, saving a new id gives 51 and drops index 0.
            if (idx >= 0) current[idx] = chat else current.add(chat)
            // Trim to max
            while (current.size > MAX_ENTRIES) current.removeAt(0)
            prefs[ENTRIES_KEY] = serializeEntries(current)
        }
    }

    suspend fun getById(id: String): SavedChat? {
        // Uses only the first emission of entries, so it returns null when no chat has this id or
        // the flow emits nothing.
        return entries.firstOrNull()?.find { it.id == id }
    }

    suspend fun remove(id: String) {
        context.chatHistoryDataStore.edit { prefs ->
            val current = parseEntries(prefs[ENTRIES_KEY] ?: "[]").toMutableList()
            // Removes every entry with this id; when none match, the unchanged list is still
            // written back.
            current.removeAll { it.id == id }
            prefs[ENTRIES_KEY] = serializeEntries(current)
        }
    }

    suspend fun clearMode(mode: String) {
        context.chatHistoryDataStore.edit { prefs ->
            val current = parseEntries(prefs[ENTRIES_KEY] ?: "[]").toMutableList()
            // Removes server-synced and local-only chats of this mode alike.
            current.removeAll { it.mode == mode }
            prefs[ENTRIES_KEY] = serializeEntries(current)
        }
    }

    /**
     * Push local-only sessions to the server and mark them as synced.
     * Returns the number of sessions synced.
     */
    suspend fun syncWithServer(
        gatewayRepository: GatewayRepository,
        limit: Int = 0,
    ): Int {
        // Any exception, including a failed Result turned into one by getOrThrow, returns 0 and
        // leaves every fromServer flag unchanged.
        return try {
            val allEntries = entries.firstOrNull() ?: return 0
            // Sends the newest local-only chats first; a limit of 0 or below sends all of them,
            // while a limit of 5 with 12 local-only chats sends the 5 newest.
            val localOnly = allEntries
                .filter { !it.fromServer }
                .sortedByDescending { it.savedAt }
                .let { if (limit > 0) it.take(limit) else it }

            if (localOnly.isEmpty()) return 0

            val sessions = JSONArray()
            for (chat in localOnly) {
                sessions.put(chatToSyncSession(chat))
            }

            val payload = JSONObject().apply {
                put("sessions", sessions)
            }.toString()

            // getOrThrow turns a failed Result into an exception, so markAsFromServer only runs
            // after the server accepted the payload.
            gatewayRepository.syncHistory(payload).getOrThrow()

            // markAsFromServer re-reads the store, so any chat deleted since the read above is
            // simply not found and is skipped.
            markAsFromServer(localOnly.map { it.id })
            localOnly.size
        } catch (e: Exception) {
            Log.w(TAG, "syncWithServer failed: ${e.message}", e)
            0
        }
    }

    private suspend fun markAsFromServer(ids: List<String>) {
        context.chatHistoryDataStore.edit { prefs ->
            val current = parseEntries(prefs[ENTRIES_KEY] ?: "[]").toMutableList()
            // An empty store returns without writing anything.
            if (current.isEmpty()) return@edit
            val idSet = ids.toSet()
            for (i in current.indices) {
                if (current[i].id in idSet) {
                    // Only the flag changes; the id, content and savedAt stay as stored.
                    current[i] = current[i].copy(fromServer = true)
                }
            }
            prefs[ENTRIES_KEY] = serializeEntries(current)
        }
    }

    /**
     * Push a single chat to the server.
     * Failures are logged and otherwise ignored.
     */
    suspend fun pushChatToServer(
        chat: SavedChat,
        gatewayRepository: GatewayRepository,
    ) {
        try {
            val sessions = JSONArray()
            sessions.put(chatToSyncSession(chat))

            val payload = JSONObject().apply {
                put("sessions", sessions)
            }.toString()

            // The returned Result is not checked and the chat's fromServer flag is not set, so
            // syncWithServer still counts it as local-only and sends it again.
            gatewayRepository.syncHistory(payload)
        } catch (e: Exception) {
            Log.w(TAG, "pushChatToServer failed: ${e.message}", e)
        }
    }

    /**
     * Pull chat sessions from the server and merge them into the local DataStore.
     * @param fullSync if true, fetch ALL sessions from the server (no date filter, no limit).
     * Returns the number of sessions imported/updated.
     */
    suspend fun pullFromServer(
        gatewayRepository: GatewayRepository,
        limit: Int = 0,
        imageHistoryRepository: ImageHistoryRepository? = null,
        fullSync: Boolean = false,
    ): Int {
        return try {
            // With fullSync an empty `since` and a limit of 0 are sent. Otherwise `since` is the
            // newest savedAt of the chats the server holds, or empty when there are none.
            val since = if (fullSync) "" else run {
                // Local-only chats are left out: a server session saved before them would never come back
                val serverEntries = (entries.firstOrNull() ?: emptyList()).filter { it.fromServer }
                if (serverEntries.isNotEmpty()) {
                    DateUtils.toIso8601(serverEntries.maxOf { it.savedAt })
                } else ""
            }

            // Full sync sends limit 0 together with the empty since; otherwise the caller's limit
            // is passed through unchanged.
            val effectiveLimit = if (fullSync) 0 else limit

            val result = gatewayRepository.getHistory(effectiveLimit, since)
            // A failed fetch is logged and returns 0 before anything is parsed or merged.
            result.exceptionOrNull()?.let {
                Log.w(TAG, "pullFromServer failed: ${it.message}", it)
                return 0
            }
            val json = result.getOrThrow()
            // Image entries are merged first and only when a repository is given; that method
            // catches its own errors, so a bad image entry does not stop the chat merge.
            imageHistoryRepository?.let { parseAndMergeImageEntries(json, it) }
            val serverChats = parseServerSessions(json)
            Log.d(TAG, "pullFromServer: parsed ${serverChats.size} sessions from server")

            // The return value is the count from mergeServerSessions, which includes chats
            // appended and updated.
            if (serverChats.isNotEmpty()) {
                mergeServerSessions(serverChats)
            } else 0
        } catch (e: Exception) {
            Log.w(TAG, "pullFromServer failed: ${e.message}", e)
            0
        }
    }

    // ─── Image history sync ──────────────────────────────

    private suspend fun parseAndMergeImageEntries(json: String, imageRepo: ImageHistoryRepository) {
        // Expects a top-level JSON array of sessions; only sessions whose tab is "imageGeneration"
        // are read, and any other tab is skipped here.
        try {
            val sessions = JSONArray(json)
            for (i in 0 until sessions.length()) {
                val session = sessions.optJSONObject(i) ?: continue
                val tab = session.optString("tab", "")
                if (tab != "imageGeneration") continue

                val entries = session.optJSONArray("entries") ?: continue
                for (j in 0 until entries.length()) {
                    val entry = entries.optJSONObject(j) ?: continue
                    val prompt = entry.optString("prompt", "")
                    // Server may store filename at top level or inside images[] array
                    var filename = entry.optString("filename", "")
                    // Falls back to the filename of the first element of images when the entry has
                    // none at top level.
                    if (filename.isEmpty()) {
                        val imgs = entry.optJSONArray("images")
                        if (imgs != null && imgs.length() > 0) {
                            filename = imgs.optJSONObject(0)?.optString("filename", "") ?: ""
                        }
                    }
                    val status = entry.optString("status", "COMPLETED")
                    val timestamp = entry.optString("timestamp", "")

                    // Skip entries with no useful data
                    if (prompt.isEmpty() && filename.isEmpty()) continue

                    // Zero or negative sizes, steps and seeds, as well as missing ones, become
                    // null; a width of 0 is stored as null, not 0.
                    val width = entry.optInt("width", 0).takeIf { it > 0 }
                    val height = entry.optInt("height", 0).takeIf { it > 0 }
                    val templateName = entry.optString("templateName", "").takeIf { it.isNotEmpty() }
                    val steps = entry.optInt("steps", 0).takeIf { it > 0 }
                    val seed = entry.optLong("seed", 0L).takeIf { it > 0L }

                    // An entry without a timestamp is dated at the moment of the pull.
                    val generatedAt = if (timestamp.isNotEmpty()) {
                        DateUtils.fromIso8601(timestamp)
                    } else {
                        System.currentTimeMillis()
                    }

                    imageRepo.addEntry(
                        ImageHistoryEntry(
                            filename = filename,
                            prompt = prompt,
                            createdAt = generatedAt,
                            status = status,
                            width = width,
                            height = height,
                            templateName = templateName,
                            steps = steps,
                            seed = seed,
                        )
                    )
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "parseAndMergeImageEntries failed: ${e.message}", e)
        }
    }

    // ─── Server sync format conversion ────────────────────

    private fun modeToTab(mode: String): String = MODE_TO_TAB[mode] ?: mode

    /**
     * Maps "ask" to "chat", "document" to "docs" and "development" to "dev"; any other tab, such
     * as "imageGeneration", gives "" and is skipped by parseServerSessions, while modeToTab passes
     * an unmapped mode through unchanged.
     */
    private fun tabToMode(tab: String): String = TAB_TO_MODE[tab] ?: ""

    private fun chatToSyncSession(chat: SavedChat): JSONObject {
        val tab = modeToTab(chat.mode)
        // Unparseable stored messages are sent as a session with an empty entries array.
        val messages = try { JSONArray(chat.messagesJson) } catch (_: Exception) { JSONArray() }

        val entries = JSONArray()
        for (i in 0 until messages.length()) {
            // getJSONObject throws on a non-object element; both callers catch that and log it.
            val msg = messages.getJSONObject(i)
            entries.put(
                JSONObject().apply {
                    put("id", msg.optString("id", ""))
                    put("type", "chat")
                    put("role", msg.optString("role", ""))
                    put("content", msg.optString("content", ""))
                    // optString gives the text form of the value, so a numeric timestamp is sent
                    // as a string.
                    put("timestamp", msg.optString("timestamp", ""))
                }
            )
        }

        return JSONObject().apply {
            put("tab", tab)
            put("sessionKey", chat.sessionId)
            put("entries", entries)
            // The server's updatedAt carries savedAt, and pullFromServer's since and the merge
            // comparison both rely on it.
            put("updatedAt", DateUtils.toIso8601(chat.savedAt))
        }
    }

    private fun parseServerSessions(json: String): List<SavedChat> {
        val result = mutableListOf<SavedChat>()
        // A response that is not a JSON array yields no chats instead of an error.
        val sessions = try {
            JSONArray(json)
        } catch (e: Exception) {
            return emptyList()
        }

        for (i in 0 until sessions.length()) {
            val session = sessions.optJSONObject(i) ?: continue
            val tab = session.optString("tab", "")
            val sessionKey = session.optString("sessionKey", "")
            val entries = session.optJSONArray("entries") ?: JSONArray()

            val mode = tabToMode(tab)
            if (mode.isEmpty()) continue
            // Sessions without a known tab or a sessionKey are dropped, because the merge matches
            // on sessionKey and mode.
            if (sessionKey.isEmpty()) continue

            // Collect messages in order, skipping image entries
            val messages = JSONArray()
            for (j in 0 until entries.length()) {
                // getJSONObject throws on a non-object entry, which escapes to pullFromServer's
                // catch and makes the whole pull return 0.
                val entry = entries.getJSONObject(j)
                // Skip image entries
                if (entry.optString("type", "chat") == "image") continue

                // Handle client-format entries (have role, content, id)
                if (entry.has("role") && entry.optString("content", "").isNotEmpty()) {
                    messages.put(JSONObject().apply {
                        // A missing id is replaced by a fresh random UUID.
                        put("id", entry.optString("id", java.util.UUID.randomUUID().toString()))
                        put("role", entry.optString("role", "user"))
                        put("content", entry.optString("content", ""))
                        // optLong yields 0 when the timestamp is missing or not a number.
                        put("timestamp", entry.optLong("timestamp", 0L))
                    })
                } else {
                    // Handle entries in questions + response format
                    val questions = entry.optString("questions", "")
                    val response = entry.optString("response", "")
                    // One pair gives up to two messages, user then assistant, each with a new
                    // random id and timestamp 0.
                    if (questions.isNotEmpty()) {
                        messages.put(JSONObject().apply {
                            put("id", java.util.UUID.randomUUID().toString())
                            put("role", "user")
                            put("content", questions)
                            put("timestamp", 0L)
                        })
                    }
                    if (response.isNotEmpty()) {
                        messages.put(JSONObject().apply {
                            put("id", java.util.UUID.randomUUID().toString())
                            put("role", "assistant")
                            put("content", response)
                            put("timestamp", 0L)
                        })
                    }
                }
            }

            // Sessions that give no messages, for example ones holding only image entries, are not
            // imported.
            if (messages.length() == 0) continue

            val title = extractTitle(messages)
            val updatedAt = session.optString("updatedAt", "")
            // savedAt comes from the session's updatedAt, so the merge compares the server's
            // update time with the local savedAt.
            val savedAt = DateUtils.fromIso8601(updatedAt)

            result.add(
                SavedChat(
                    id = java.util.UUID.randomUUID().toString(),
                    sessionId = sessionKey,
                    mode = mode,
                    title = title,
                    messagesJson = messages.toString(),
                    savedAt = savedAt,
                    fromServer = true,
                )
            )
        }
        return result
    }

    private suspend fun mergeServerSessions(serverChats: List<SavedChat>): Int {
        var merged = 0
        context.chatHistoryDataStore.edit { prefs ->
            val current = parseEntries(prefs[ENTRIES_KEY] ?: "[]").toMutableList()
            Log.d(TAG, "mergeServerSessions: ${current.size} local, ${serverChats.size} from server")
            for (chat in serverChats) {
                // Matches on sessionId and mode, not on id, because server chats carry freshly
                // generated ids.
                val idx = current.indexOfFirst { it.sessionId == chat.sessionId && it.mode == chat.mode }
                if (idx >= 0) {
                    // Keep whichever has more recent savedAt
                    if (chat.savedAt > current[idx].savedAt) {
                        // Keeps the local id so ids already held by callers still work with
                        // getById and remove; for example, local savedAt 100 and server 200
                        // replaces it, while equal or older server copies are ignored.
                        current[idx] = chat.copy(id = current[idx].id)
                        merged++
                    }
                } else {
                    current.add(chat)
                    merged++
                }
            }
            // merged is counted before this trim, so when the list overflows the returned number
            // can include chats that were appended and then removed here. Sorting by savedAt first
            // makes the trim drop the oldest chats, not local ones that older server chats follow.
            current.sortBy { it.savedAt }
            // Drops the lowest savedAt values until at most MAX_ENTRIES remain.
            while (current.size > MAX_ENTRIES) current.removeAt(0)
            Log.d(TAG, "mergeServerSessions: $merged new/updated, ${current.size} total after merge")
            prefs[ENTRIES_KEY] = serializeEntries(current)
        }
        // merged is set inside the edit lambda and read only after edit returns.
        return merged
    }

    /**
     * Takes the first 60 characters of the first user message; an empty user message or no user
     * message at all gives "Chat".
     */
    private fun extractTitle(entries: JSONArray): String {
        // Find first user message and use its content as title
        for (i in 0 until entries.length()) {
            val entry = entries.optJSONObject(i) ?: continue
            if (entry.optString("role", "") == "user") {
                val content = entry.optString("content", "")
                return content.take(60).ifEmpty { "Chat" }
            }
        }
        return "Chat"
    }

    // ─── Internal serialization ───────────────

    private fun parseEntries(json: String): List<SavedChat> {
        // If the stored string is not a JSON array this returns an empty list, and the next write
        // replaces the stored value with only the list it builds.
        return try {
            val array = JSONArray(json)
            Log.d(TAG, "parseEntries: ${array.length()} raw entries in DataStore")
            var parsed = 0
            var failed = 0
            (0 until array.length()).mapNotNull { i ->
                try {
                    val obj = array.getJSONObject(i)
                    // A missing flag means the messages are stored as plain text.
                    val isCompressed = obj.optBoolean("compressed", false)
                    val rawJson = obj.getString("messagesJson")
                    val messagesJson = if (isCompressed) {
                        decompress(rawJson)
                    } else {
                        rawJson
                    }
                    parsed++
                    SavedChat(
                        id = obj.getString("id"),
                        sessionId = obj.getString("sessionId"),
                        mode = obj.getString("mode"),
                        title = obj.getString("title"),
                        messagesJson = messagesJson,
                        savedAt = obj.optLong("savedAt", 0L),
                        fromServer = obj.optBoolean("fromServer", false),
                    )
                } catch (e: Exception) {
                    failed++
                    Log.w(TAG, "parseEntries: failed entry $i: ${e.message}")
                    null
                }
            }.also {
                Log.d(TAG, "parseEntries: $parsed parsed, $failed failed")
            }
        } catch (e: Exception) {
            Log.e(TAG, "parseEntries: total failure: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Writes the same fields parseEntries reads, plus the compressed flag that tells it to
     * decompress.
     */
    private fun serializeEntries(entries: List<SavedChat>): String {
        return JSONArray().apply {
            entries.forEach { entry ->
                put(JSONObject().apply {
                    put("id", entry.id)
                    put("sessionId", entry.sessionId)
                    put("mode", entry.mode)
                    put("title", entry.title)
                    val bytes = entry.messagesJson.toByteArray(Charsets.UTF_8)
                    // The threshold counts UTF-8 bytes, not characters: a 1500-byte blob is
                    // compressed and an 800-byte one is stored as is.
                    if (bytes.size > 1024) {
                        put("messagesJson", compress(entry.messagesJson))
                        put("compressed", true)
                    } else {
                        put("messagesJson", entry.messagesJson)
                        put("compressed", false)
                    }
                    put("savedAt", entry.savedAt)
                    put("fromServer", entry.fromServer)
                })
            }
        }.toString()
    }

    /**
     * Output format: a 4-byte big-endian original length, then the LZ4 block, all Base64-encoded
     * without line breaks.
     */
    private fun compress(text: String): String {
        val src = text.toByteArray(Charsets.UTF_8)
        val compressor = lz4Factory.fastCompressor()
        // The buffer is sized for the worst case, so compress always has room even for input that
        // does not shrink.
        val maxCompressedLen = compressor.maxCompressedLength(src.size)
        val dst = ByteArray(maxCompressedLen)
        val compressedLen = compressor.compress(src, 0, src.size, dst, 0, maxCompressedLen)
        // Only the bytes actually written are copied, not the whole worst-case buffer.
        val buf = ByteBuffer.allocate(4 + compressedLen)
        buf.putInt(src.size)
        buf.put(dst, 0, compressedLen)
        return Base64.encodeToString(buf.array(), Base64.NO_WRAP)
    }

    /**
     * Reverses compress by reading the length prefix before the LZ4 block.
     */
    private fun decompress(encoded: String): String {
        val raw = Base64.decode(encoded, Base64.NO_WRAP)
        val buf = ByteBuffer.wrap(raw)
        val originalLen = buf.getInt()
        // Everything after the 4-byte prefix is the compressed block.
        val data = ByteArray(raw.size - 4)
        buf.get(data)
        val decompressor = lz4Factory.fastDecompressor()
        val restored = ByteArray(originalLen)
        // The fast decompressor needs the exact original length, which is why compress stores it
        // in the prefix.
        decompressor.decompress(data, 0, restored, 0, originalLen)
        return String(restored, Charsets.UTF_8)
    }

    companion object {
        private const val TAG = "ChatHistoryRepo"
        /**
         * Internal rather than private, so code in the same module can refer to the same key.
         */
        internal val ENTRIES_KEY = stringPreferencesKey("saved_chats")
        /**
         * Cap applied by save and mergeServerSessions.
         */
        private const val MAX_ENTRIES = 50
        /**
         * Chooses the fastest LZ4 implementation available on the device once, and compress and
         * decompress share it.
         */
        private val lz4Factory = LZ4Factory.fastestInstance()

        /** Mode ↔ Server tab mapping */
        private val MODE_TO_TAB = mapOf("chat" to "ask", "docs" to "document", "dev" to "development")
        /**
         * Inverts the map, which is one-to-one because all three tab values differ.
         */
        private val TAB_TO_MODE = MODE_TO_TAB.entries.associate { (k, v) -> v to k }
    }
}
