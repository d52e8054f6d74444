package me.melvinor.smsgateway

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.telephony.SmsManager
import android.widget.TextView
import me.melvinor.smsgateway.helpers.SettingsHelper
import me.melvinor.smsgateway.modules.gateway.GatewaySettings
import me.melvinor.smsgateway.modules.gateway.SmsStatusReceiver
import me.melvinor.smsgateway.modules.orchestrator.OrchestratorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class GatewayTest : AppTest() {
    private fun queue(number: String) =
        stubPost("/queue", """{"deviceId":"${get<GatewaySettings>().registrationInfo!!.id}","phoneNumber":"$number","text":"Hi"}""")["id"].asString

    /** Gives the system's result to the PendingIntent that sending the message made. */
    private fun result(action: String, id: String, code: Int) = PendingIntent.getBroadcast(
        app, 0, Intent(action, null, app, SmsStatusReceiver::class.java).setIdentifier(id),
        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
    )!!.send(code)

    private val sms get() = shadowOf(SmsManager.getDefault())

    @Test
    fun sendsQueuedMessagesAndReportsTheirStates() {
        val controller = launch()
        pair(controller.get())
        val first = queue("+101")
        val second = queue("+102")
        controller.get().refreshService()
        assertEquals(app.getString(R.string.zh_refreshed), ShadowToast.getTextOfLatestToast())
        waitFor("both sent") { sms.lastSentTextMessageParams?.destinationAddress == "+102" }

        result(SmsStatusReceiver.ACTION_SENT, first, Activity.RESULT_OK)
        result(SmsStatusReceiver.ACTION_SENT, second, SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        waitFor("the sent states") { stub.states[first] == "Sent" && stub.states[second] == "Failed" }
        result(SmsStatusReceiver.ACTION_DELIVERED, first, Activity.RESULT_OK)
        waitFor("the delivery") { stub.states[first] == "Delivered" }

        controller.pause().resume()
        waitFor("the count") { controller.get().findViewById<TextView>(R.id.textStatsToday)!!.text == "Today: 2" }
    }

    @Test
    fun bootStartsTheGatewayOnlyWithAutostart() {
        pair(launch().get())
        get<OrchestratorService>().stop(app)
        sms.clearLastSentTextMessageParams()
        queue("+103")
        get<SettingsHelper>().autostart = false
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Thread.sleep(500)
        idle()
        assertNull(sms.lastSentTextMessageParams)

        get<SettingsHelper>().autostart = true
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor("the boot start") { sms.lastSentTextMessageParams?.destinationAddress == "+103" }
    }
}
