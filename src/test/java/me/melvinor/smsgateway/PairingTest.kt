package me.melvinor.smsgateway

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.telephony.SmsManager
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import me.melvinor.smsgateway.modules.gateway.GatewaySettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PairingTest : AppTest() {
    private val unknownCode = "enr_0123abcd_${"x".repeat(24)}"

    private fun message(id: Int) = app.getString(id)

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
        click(AlertDialog.BUTTON_POSITIVE)
    }

    @Test
    fun pairsFromLinkThenAnewFromScan() {
        grantAll()
        val first = issueCode()
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link(first))))
        assertEquals(message(R.string.pairing_confirm), dialogMessage)
        click(AlertDialog.BUTTON_POSITIVE)
        waitFor("pairing") { dialogMessage == message(R.string.pairing_done_message) }
        assertTrue(stub.codes[first]!!)
        val registered = get<GatewaySettings>().registrationInfo!!

        scan(activity, " ${link(issueCode())} ")
        assertEquals(message(R.string.pairing_confirm_replace), dialogMessage)
        click(AlertDialog.BUTTON_POSITIVE)
        waitFor("pairing anew") { dialogMessage == message(R.string.pairing_done_message) }
        assertNotEquals(registered, get<GatewaySettings>().registrationInfo)
    }

    @Test
    fun rejectedCodeRestoresRunningPairingAndStoppedServerIsNoConnection() {
        val activity = launch()
        pair(activity)
        val paired = get<GatewaySettings>().registrationInfo!!
        stubPost("/queue", """{"deviceId":"${paired.id}","phoneNumber":"+100","text":"queued"}""")

        type(activity, "  $unknownCode  ")
        assertEquals(message(R.string.pairing_confirm_replace), dialogMessage)
        click(AlertDialog.BUTTON_POSITIVE)
        waitFor("rejection") { dialogMessage == message(R.string.pairing_code_rejected) }
        assertEquals(paired, get<GatewaySettings>().registrationInfo)
        // Still running: restarted, it fetches what was queued before.
        waitFor("the restarted gateway") {
            shadowOf(SmsManager.getDefault()).lastSentTextMessageParams?.destinationAddress == "+100"
        }

        stub.stop()
        activity.confirmPairing(unknownCode)
        click(AlertDialog.BUTTON_POSITIVE)
        waitFor("no connection") { dialogMessage == message(R.string.pairing_no_connection) }
        assertEquals(paired, get<GatewaySettings>().registrationInfo)
    }

    @Test
    fun unreadableInputGivesItsDialog() {
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/sms/connect#$unknownCode")))
        assertEquals(message(R.string.pairing_bad_link), dialogMessage)
        click(AlertDialog.BUTTON_POSITIVE)
        type(activity, " ")
        assertEquals(message(R.string.pairing_bad_link), dialogMessage)
        click(AlertDialog.BUTTON_POSITIVE)
        scan(activity, "WIFI:S:home;;")
        assertEquals(message(R.string.scan_foreign), dialogMessage)
        click(AlertDialog.BUTTON_NEGATIVE)
        scan(activity, null)
        assertNull(dialogMessage)
    }
}
