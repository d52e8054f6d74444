/*
 * Maps scanner output to a result: null means cancelled, and a valid pairing link yields its code.
 */
package me.melvinor.smsgateway.ui

sealed class ScanResult {

    data class Code(val code: String) : ScanResult() {
        /**
         * Masks the code in logs.
         */
        override fun toString(): String = "Code(***)"
    }

    object Cancelled : ScanResult()

    object Foreign : ScanResult()

    companion object {
        fun of(contents: String?): ScanResult {
            contents ?: return Cancelled
            return PairingLink.code(contents.trim())?.let { Code(it) } ?: Foreign
        }
    }
}
