/*
 * Parses a JSON invite into an InvitePayload and turns it into a ConnectionProfile. fromJson reads
 * each key with a fallback, so absent keys become defaults or null. toConnectionProfile then takes
 * the host from the endpoint, host or address field that matches the method. Each profile gets a
 * fresh random id and the current time as lastUsed, so converting one payload twice gives two
 * distinct profiles.
 */
package ch.inss.aimobile.data.model

import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

data class InvitePayload(
    val version: Int,
    val name: String,
    val method: String,          // "wireguard" | "tailscale" | "tcp"
    val port: Int,
    val token: String,
    val capabilities: List<String>,
    val endpoint: String? = null,
    val publicKey: String? = null,
    val clientIp: String? = null,
    val email: String? = null,
    val invite: String? = null,
    val host: String? = null,
    val address: String? = null,
    val tls: Boolean = false
) {
    fun toConnectionProfile(): ConnectionProfile {
        val resolvedHost = when (method) {
            "wireguard" -> endpoint?.substringBefore(':') ?: ""
            "tailscale" -> host ?: ""
            "tcp" -> address?.substringBefore(':') ?: ""
            else -> ""
        }
        return ConnectionProfile(
            id = UUID.randomUUID().toString(),
            name = name,
            host = resolvedHost,
            port = port,
            token = token,
            capabilities = capabilities,
            method = method,
            lastUsed = System.currentTimeMillis(),
            email = email,
            tls = tls
        )
    }

    companion object {
        @Throws(JSONException::class)
        fun fromJson(json: String): InvitePayload {
            val obj = JSONObject(json)
            val caps = mutableListOf<String>()
            obj.optJSONArray("capabilities")?.let { arr ->
                for (i in 0 until arr.length()) caps.add(arr.getString(i))
            }
            // Missing keys fall back to version 1, method "tcp", port 9000 and tls false.
            return InvitePayload(
                version = obj.optInt("v", 1),
                name = obj.optString("name", ""),
                method = obj.optString("method", "tcp"),
                port = obj.optInt("port", 9000),
                token = obj.optString("token", ""),
                capabilities = caps,
                endpoint = if (obj.has("endpoint")) obj.getString("endpoint") else null,
                publicKey = if (obj.has("public_key")) obj.getString("public_key") else null,
                clientIp = if (obj.has("client_ip")) obj.getString("client_ip") else null,
                email = if (obj.has("email")) obj.getString("email") else null,
                invite = if (obj.has("invite")) obj.getString("invite") else null,
                host = if (obj.has("host")) obj.getString("host") else null,
                address = if (obj.has("address")) obj.getString("address") else null,
                tls = obj.optBoolean("tls", false)
            )
        }
    }
}
