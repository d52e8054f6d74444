/*
 * Extracts a pairing code from an https link with a fixed host and path, where the code is carried
 * in the URL fragment.
 */
package me.melvinor.smsgateway.ui

import java.net.URI

object PairingLink {
    private const val HOST = "connect.example"
    private const val PATH = "/sms/connect"

    /**
     * A fixed prefix, eight lowercase hex digits, then 20 to 128 URL-safe characters.
     */
    private val CODE = Regex("^enr_[0-9a-f]{8}_[A-Za-z0-9_-]{20,128}$")

    fun code(link: String?): String? {
        link ?: return null
        return try {
            val uri = URI(link)
            if (uri.scheme == "https" && uri.host == HOST && uri.path == PATH) {
                // The raw fragment is used, so percent-escapes fail the pattern.
                normalize(uri.rawFragment)
            } else {
                null
            }
        } catch (e: Exception) {
            // A malformed link yields null instead of throwing.
            null
        }
    }

    fun normalize(code: String?): String? {
        return code?.trim()?.takeIf(CODE::matches)
    }
}
