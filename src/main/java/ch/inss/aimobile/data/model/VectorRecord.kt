/*
 * Parses JSON array text into vector records, one per element, reading type and owner from an
 * embedded metadata string. Blank or non-array input yields an empty list, and a malformed array
 * throws JSONException.
 */
package ch.inss.aimobile.data.model

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class VectorRecord(
    val key: String,
    val namespace: String,
    val type: String,
    val owner: String?,
    val chunkCount: Int,
) {
    /**
     * Only the exact namespace "public" counts, so an empty namespace is not public.
     */
    val isPublic: Boolean get() = namespace == "public"

    companion object {
        @Throws(JSONException::class)
        fun parseList(json: String): List<VectorRecord> {
            if (json.isBlank()) return emptyList()
            val trimmed = json.trim()
            // Input such as an object or a plain message gives no records instead of an error.
            if (!trimmed.startsWith("[")) return emptyList()

            val array = JSONArray(trimmed)
            val records: MutableList<VectorRecord> = ArrayList()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val key = obj.optString("key", "Unknown")
                val namespace = obj.optString("namespace", "")
                // Chunk count is the length of the uuid array: three uuids give 3, and a missing
                // array gives 0.
                val chunkCount = obj.optJSONArray("uuid")?.length() ?: 0

                var type = "file"
                var owner: String? = null
                // metadata is a JSON object encoded as a string; malformed values are ignored
                val metaStr = obj.optString("metadata", "")
                if (metaStr.isNotEmpty() && metaStr.startsWith("{")) {
                    try {
                        val meta = JSONObject(metaStr)
                        type = meta.optString("type", "file")
                        // An empty or absent owner becomes null.
                        owner = meta.optString("owner", "").ifEmpty { null }
                    } catch (_: Exception) {}
                }

                records.add(VectorRecord(key, namespace, type, owner, chunkCount))
            }
            return records
        }
    }
}
