/*
 * Stores a capped, ordered history of image metadata as one JSON string inside a Preferences
 * DataStore. Every write runs inside an edit transaction that reads the stored string, parses it
 * into a list, changes the list and writes it back in serialized form. The entries flow parses
 * that same string on each emission. A missing key is read as an empty array. parseEntries and
 * serializeEntries are the only places that know the field layout, so the two must change
 * together.
 */
package ch.inss.aimobile.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import ch.inss.aimobile.data.model.ImageHistoryEntry
import ch.inss.aimobile.data.preferences.imageHistoryDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistent storage for generated image metadata.
 *
 * Storage: DataStore Preferences (key: "image_history_entries")
 * Format:  JSON array of serialized ImageHistoryEntry objects
 * Capacity: MAX_ENTRIES (12) — oldest entries are evicted when full.
 */
class ImageHistoryRepository(private val context: Context) {

    companion object {
        private const val TAG = "ImageHistoryRepo"
        /**
         * Upper bound on stored entries; addEntry drops entries from the front until the list
         * fits.
         */
        private const val MAX_ENTRIES = 12
        private val ENTRIES_KEY = stringPreferencesKey("image_history_entries")
    }

    /**
     * Each new DataStore snapshot is parsed again, so collectors get a fresh list after every
     * successful edit.
     */
    val entries: Flow<List<ImageHistoryEntry>> =
        context.imageHistoryDataStore.data.map { prefs ->
            parseEntries(prefs[ENTRIES_KEY] ?: "[]")
        }

    /** Append a new entry, evicting the oldest if the limit is reached. */
    suspend fun addEntry(entry: ImageHistoryEntry) {
        context.imageHistoryDataStore.edit { prefs ->
            val current = parseEntries(prefs[ENTRIES_KEY] ?: "[]").toMutableList()
            // Skip the entry if a non-empty filename is already stored
            if (entry.filename.isNotEmpty()) {
                // An empty filename never counts as a duplicate, so several entries with empty
                // filenames can all be stored.
                val alreadyExists = current.any { it.filename == entry.filename }
                if (alreadyExists) {
                    // Returning from the edit lambda before assigning leaves the stored value
                    // untouched.
                    return@edit
                }
            }
            // New entries go at the end, so index 0 holds the oldest. With 12 stored, adding one
            // gives 13 and removes the first.
            current.add(entry)
            // Evict oldest entries when over capacity
            while (current.size > MAX_ENTRIES) current.removeAt(0)
            prefs[ENTRIES_KEY] = serializeEntries(current)
        }
    }

    /** Remove one entry by id. */
    suspend fun removeEntry(id: String) {
        context.imageHistoryDataStore.edit { prefs ->
            val current = parseEntries(prefs[ENTRIES_KEY] ?: "[]").toMutableList()
            // Removes every entry with a matching id; with no match, the unchanged list is written
            // back.
            current.removeAll { it.id == id }
            prefs[ENTRIES_KEY] = serializeEntries(current)
        }
    }
    
    /** Wipe the entire local image history. */
    suspend fun clear() {
        context.imageHistoryDataStore.edit { prefs ->
            prefs[ENTRIES_KEY] = "[]"
        }
    }

    // ── JSON serialisation ──────────────────────────────────────────────────

    private fun parseEntries(json: String): List<ImageHistoryEntry> {
        // Any exception, such as malformed JSON or a missing id, filename or prompt, gives an
        // empty list for the whole array.
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                // Numeric fields stored as zero or negative come back as null. For example, a
                // stored width of 0 reads back as null.
                ImageHistoryEntry(
                    id           = obj.getString("id"),
                    filename     = obj.getString("filename"),
                    prompt       = obj.getString("prompt"),
                    promptId     = obj.optString("promptId", "").ifEmpty { null },
                    createdAt    = obj.optLong("createdAt", 0L),
                    status       = obj.optString("status", "COMPLETED"),
                    width        = if (obj.has("width")) obj.optInt("width", 0).takeIf { it > 0 } else null,
                    height       = if (obj.has("height")) obj.optInt("height", 0).takeIf { it > 0 } else null,
                    templateName = obj.optString("templateName", "").ifEmpty { null },
                    steps        = if (obj.has("steps")) obj.optInt("steps", 0).takeIf { it > 0 } else null,
                    seed         = if (obj.has("seed")) obj.optLong("seed", 0L).takeIf { it > 0L } else null
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun serializeEntries(entries: List<ImageHistoryEntry>): String {
        val arr = JSONArray()
        for (e in entries) {
            arr.put(JSONObject().apply {
                put("id",        e.id)
                put("filename",  e.filename)
                put("prompt",    e.prompt)
                // Null optional fields are left out, so parseEntries falls back to its defaults
                // for them.
                e.promptId?.let { put("promptId", it) }
                put("createdAt", e.createdAt)
                put("status",    e.status)
                e.width?.let { put("width", it) }
                e.height?.let { put("height", it) }
                e.templateName?.let { put("templateName", it) }
                e.steps?.let { put("steps", it) }
                e.seed?.let { put("seed", it) }
            })
        }
        return arr.toString()
    }
}
