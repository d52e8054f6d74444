package me.melvinor.smsgateway.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PairingLinkTest {
    private val code = "enr_0123abcd_${"A-z_9".repeat(4)}"

    @Test
    fun readsOnlyTheGatewayLinkAndWellFormedCodes() {
        assertEquals(code, PairingLink.code("https://connect.example/sms/connect#$code"))
        assertEquals(code, PairingLink.normalize(" $code\n"))
        listOf(
            "http://connect.example/sms/connect#$code", "https://connect.example.evil/sms/connect#$code",
            "https://connect.example/sms/connect/#$code", "https://connect.example/sms/connect#%65nr_0123abcd_${"a".repeat(20)}",
            "https://connect.example/sms/connect", "https://connect.example/sms/connect#enr_0123abcd_short", "not a link ::", null,
        ).forEach { assertNull(it, PairingLink.code(it)) }
        assertNull(PairingLink.normalize("enr_0123ABCD_${"a".repeat(20)}"))
    }

    @Test
    fun scanResultTellsCodeForeignAndCancelled() {
        assertEquals(ScanResult.Code(code), ScanResult.of("  https://connect.example/sms/connect#$code "))
        assertEquals(ScanResult.Foreign, ScanResult.of(code))
        assertEquals(ScanResult.Cancelled, ScanResult.of(null))
        assertEquals("Code(***)", ScanResult.Code(code).toString())
    }
}
