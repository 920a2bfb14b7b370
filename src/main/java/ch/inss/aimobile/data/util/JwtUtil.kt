package ch.inss.aimobile.data.util

import android.util.Base64
import org.json.JSONObject

object JwtUtil {

    /** Returns the `iat` claim in epoch millis, or null if absent or malformed. */
    fun decodeIatMs(jwt: String): Long? = decodeLongClaim(jwt, "iat")?.let { it * 1000L }

    /** Returns the `exp` claim in epoch millis, or null if absent or malformed. */
    fun decodeExpMs(jwt: String): Long? = decodeLongClaim(jwt, "exp")?.let { it * 1000L }

    private fun decodeLongClaim(jwt: String, claim: String): Long? {
        val parts = jwt.split('.')
        if (parts.size != 3) return null
        return try {
            // Only the base64url payload segment is decoded; the signature segment is never
            // checked.
            val json = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            JSONObject(String(json, Charsets.UTF_8)).takeIf { it.has(claim) }?.getLong(claim)
        } catch (e: Exception) {
            null
        }
    }
}
