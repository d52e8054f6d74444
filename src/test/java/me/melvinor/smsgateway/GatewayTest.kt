package me.melvinor.smsgateway

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.telephony.SmsManager
import me.melvinor.smsgateway.helpers.SettingsHelper
import me.melvinor.smsgateway.modules.gateway.GatewaySettings
import me.melvinor.smsgateway.modules.gateway.SmsStatusReceiver
import me.melvinor.smsgateway.modules.orchestrator.OrchestratorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class GatewayTest : AppTest() {
    private fun queue(number: String) =
        stubPost("/queue", """{"deviceId":"${get<GatewaySettings>().registrationInfo!!.id}","phoneNumber":"$number","text":"Hi $number"}""")["id"].asString

    /** The PendingIntent that sending the message made, for the system's result. */
    private fun result(action: String, id: String) = PendingIntent.getBroadcast(
        app, 0, Intent(action, null, app, SmsStatusReceiver::class.java).setIdentifier(id),
        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
    )!!

    private val lastSms get() = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams?.destinationAddress

    @Test
    fun sendsQueuedMessagesAndReportsTheirStates() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        pair(controller.get())
        val first = queue("+101")
        val second = queue("+102")
        controller.get().refreshService()
        assertEquals(app.getString(R.string.zh_refreshed), ShadowToast.getTextOfLatestToast())
        waitFor("both sent") { lastSms == "+102" }

        result(SmsStatusReceiver.ACTION_SENT, first).send(Activity.RESULT_OK)
        result(SmsStatusReceiver.ACTION_SENT, second).send(SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        waitFor("the sent states") { stub.states[first] == "Sent" && stub.states[second] == "Failed" }
        result(SmsStatusReceiver.ACTION_DELIVERED, first).send(Activity.RESULT_OK)
        waitFor("the delivery") { stub.states[first] == "Delivered" }

        controller.pause().resume()
        waitFor("the count") { controller.get().findViewById<android.widget.TextView>(R.id.textStatsToday)!!.text == "Today: 2" }
    }

    @Test
    fun bootStartsTheGatewayOnlyWithAutostart() {
        pair()
        get<OrchestratorService>().stop(app)
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams()
        queue("+103")
        get<SettingsHelper>().autostart = false
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Thread.sleep(500)
        idle()
        assertNull(lastSms)

        get<SettingsHelper>().autostart = true
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor("the boot start") { lastSms == "+103" }
    }
}
