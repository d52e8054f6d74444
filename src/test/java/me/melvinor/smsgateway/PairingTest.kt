/*
 * Covers the three ways a pairing code reaches MainActivity (a VIEW link, a QR scan result and a
 * typed code) and the dialogs for unreadable input, rejected codes and an unreachable server.
 * `scan` grants the camera, calls `scanQr` and answers the started activity with a `SCAN_RESULT`
 * extra. `type` fills the EditText inside the code dialog's custom frame and presses OK.
 */
package me.melvinor.smsgateway

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.telephony.SmsManager
import android.widget.*
import androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE
import me.melvinor.smsgateway.modules.calls.CallsSettings
import me.melvinor.smsgateway.modules.gateway.GatewaySettings
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PairingTest : AppTest() {
    private val link = "https://connect.example/sms/connect#"
    /**
     * Shaped like an issued code, but the stub never issued it, so pairing with it is refused.
     */
    private val unknownCode = "enr_0123abcd_${"x".repeat(24)}"

    private fun assertDialog(id: Int) = assertEquals(app.getString(id), dialogMessage)

    private fun view(uri: String) = launch(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))

    private fun scan(activity: MainActivity, contents: String?) {
        grant(Manifest.permission.CAMERA)
        activity.scanQr()
        val started = shadowOf(activity).nextStartedActivityForResult
        // When contents is null, the extra is null, as for a scan that read nothing.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", contents))
        idle()
    }

    private fun type(activity: MainActivity, code: String) {
        activity.showCodeDialog()
        (dialog!!.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(code)
        click()
    }

    @Test
    fun pairsFromLinkScanAndTypedCode() {
        val controller = view(link + stub.issueCode())
        assertDialog(R.string.pairing_confirm)
        click()
        // Recreated at the permission prompt, then while registering.
        val request = shadowOf(controller.get()).lastRequestedPermission
        grantPairing()
        // `IntArray(7)` is all zeros, that is `PERMISSION_GRANTED`, once for each permission that
        // `grantPairing` requested.
        controller.recreate().get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(7))
        val activity = controller.recreate().get()
        // A calls token is taken as the sign that pairing finished across both recreations.
        waitFor { get<CallsSettings>().token != null }
        assertNull(dialogMessage)
        val registered = get<GatewaySettings>().registrationInfo

        // The spaces around the link check that scanned input is trimmed before the link is read.
        scan(activity, " $link${stub.issueCode()} ")
        assertDialog(R.string.pairing_confirm_replace)
        connect(R.string.pairing_done_message)
        assertNotEquals(registered, get<GatewaySettings>().registrationInfo)

        type(activity, "  ${stub.issueCode()}  ")
        connect(R.string.pairing_done_message)
        // There are three devices on the stub, one for each successful pairing.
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
        // A rejected code leaves the earlier registration in place.
        assertEquals(paired, get<GatewaySettings>().registrationInfo)
        // Still running: restarted, it fetches what was queued before.
        waitFor { shadowOf(SmsManager.getDefault()).lastSentTextMessageParams?.destinationAddress == "+100" }

        // With the stub stopped, the same code yields the no-connection message instead of the
        // rejected one.
        stub.stop()
        activity.confirmPairing(unknownCode)
        connect(R.string.pairing_no_connection)
    }

    @Test
    fun unreadableInputGivesItsDialog() {
        val activity = view("https://other.example/sms/connect#$unknownCode").get()
        assertDialog(R.string.pairing_bad_link)
        type(activity, " ")
        assertDialog(R.string.pairing_bad_link)
        scan(activity, "WIFI:S:home;;")
        // A QR code that is not a pairing link gets its own dialog; the negative button dismisses
        // it.
        assertDialog(R.string.scan_foreign)
        click(BUTTON_NEGATIVE)
        scan(activity, null)
        assertNull(dialogMessage)
        activity.refreshService()
        // A scan with no result shows no dialog, and refreshing while unpaired shows no toast.
        assertNull(ShadowToast.getLatestToast())
    }
}
