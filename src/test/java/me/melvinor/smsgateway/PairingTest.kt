package me.melvinor.smsgateway

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.telephony.SmsManager
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE
import androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE
import me.melvinor.smsgateway.modules.gateway.GatewaySettings
import me.melvinor.smsgateway.ui.PairingLink
import me.melvinor.smsgateway.ui.ScanResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PairingTest : AppTest() {
    private val unknownCode = "enr_0123abcd_${"x".repeat(24)}"

    private fun assertDialog(id: Int) = assertEquals(app.getString(id), dialogMessage)

    private fun view(link: String) = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link))).get()

    private fun scan(activity: MainActivity, contents: String?) {
        grant(Manifest.permission.CAMERA)
        activity.scanQr()
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", contents))
        idle()
    }

    private fun type(activity: MainActivity, code: String) {
        activity.showCodeDialog()
        (dialog!!.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(code)
        click(BUTTON_POSITIVE)
    }

    private fun connect(expected: Int) {
        click(BUTTON_POSITIVE)
        waitFor("the answer") { dialogMessage == app.getString(expected) }
    }

    @Test
    fun pairsFromLinkScanAndTypedCode() {
        val first = stub.issueCode()
        grant(*MainActivityPermissions)
        val activity = view("https://connect.example/sms/connect#$first")
        assertDialog(R.string.pairing_confirm)
        connect(R.string.pairing_done_message)
        assertTrue(stub.codes[first]!!)
        val registered = get<GatewaySettings>().registrationInfo!!

        scan(activity, " https://connect.example/sms/connect#${stub.issueCode()} ")
        assertDialog(R.string.pairing_confirm_replace)
        connect(R.string.pairing_done_message)
        assertNotEquals(registered, get<GatewaySettings>().registrationInfo)

        type(activity, "  ${stub.issueCode()}  ")
        connect(R.string.pairing_done_message)
        assertEquals(3, stub.devices.size)
    }

    @Test
    fun rejectedCodeRestoresRunningPairingAndStoppedServerIsNoConnection() {
        val activity = launch().get()
        pair(activity)
        val paired = get<GatewaySettings>().registrationInfo!!
        stub.queue(paired.id, "+100", "queued")

        type(activity, unknownCode)
        connect(R.string.pairing_code_rejected)
        assertEquals(paired, get<GatewaySettings>().registrationInfo)
        // Still running: restarted, it fetches what was queued before.
        waitFor("the restarted gateway") { shadowOf(SmsManager.getDefault()).lastSentTextMessageParams?.destinationAddress == "+100" }

        stub.stop()
        activity.confirmPairing(unknownCode)
        connect(R.string.pairing_no_connection)
        assertEquals(paired, get<GatewaySettings>().registrationInfo)
    }

    @Test
    fun unreadableInputGivesItsDialog() {
        val activity = view("https://other.example/sms/connect#$unknownCode")
        assertDialog(R.string.pairing_bad_link)
        type(activity, " ")
        assertDialog(R.string.pairing_bad_link)
        scan(activity, "WIFI:S:home;;")
        assertDialog(R.string.scan_foreign)
        click(BUTTON_NEGATIVE)
        scan(activity, null)
        assertNull(dialogMessage)
    }
}

class PairingLinkTest {
    private val code = "enr_0123abcd_${"A-z_9".repeat(4)}"

    @Test
    fun parsesOnlyGatewayLinksAndWellFormedCodes() {
        assertEquals(code, PairingLink.normalize(" $code\n"))
        assertNull(PairingLink.normalize("enr_0123ABCD_${"a".repeat(20)}"))
        listOf("http://connect.example/sms/connect", "https://connect.example.evil/sms/connect", "https://connect.example/sms/connect/")
            .forEach { assertNull(it, PairingLink.code("$it#$code")) }
        assertNull(PairingLink.code("https://connect.example/sms/connect#%65nr_0123abcd_${"a".repeat(20)}"))
        assertNull(PairingLink.code("not a link ::"))
        assertEquals(ScanResult.Code(code), ScanResult.of("  https://connect.example/sms/connect#$code "))
        assertEquals(ScanResult.Foreign, ScanResult.of(code))
        assertEquals(ScanResult.Cancelled, ScanResult.of(null))
        assertEquals("Code(***)", ScanResult.Code(code).toString())
    }
}
