package me.melvinor.smsgateway.modules.gateway

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.SmsManager
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import kotlinx.coroutines.launch
import me.melvinor.smsgateway.data.MessagesDao
import me.melvinor.smsgateway.data.entities.Message
import me.melvinor.smsgateway.domain.ProcessingState
import me.melvinor.smsgateway.modules.Poller
import me.melvinor.smsgateway.modules.json
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/** Registers the phone; started, sends what the server queued as SMS and reports their states. */
class GatewayService(
    private val settings: GatewaySettings,
    private val messages: MessagesDao,
    private val client: HttpClient,
) : Poller(30_000) {
    enum class RegistrationMode { Anonymous }

    private data class Queued(val id: String, val phoneNumber: String, val text: String)

    suspend fun registerDevice(context: Context, token: String?, mode: RegistrationMode) {
        settings.registrationInfo = client.post("${settings.serverUrl}/device") {
            json(mapOf("code" to settings.code, "pushToken" to token, "name" to Build.MODEL))
        }.body<GatewaySettings.RegistrationInfo>()
    }

    override suspend fun poll(context: Context) {
        val info = settings.registrationInfo ?: return
        for (q in client.get("${settings.serverUrl}/message") { bearerAuth(info.token) }.body<List<Queued>>()) {
            if (messages.insert(Message(q.id, q.phoneNumber, q.text)) != -1L) send(context, q)
        }
    }

    override fun failed(e: Exception?) {
        settings.lastError = e?.let { it.message ?: it.toString() }
    }

    private fun send(context: Context, message: Queued) {
        val sms = SmsManager.getDefault()
        fun intent(action: String) = PendingIntent.getBroadcast(
            context, 0,
            Intent(action, null, context, SmsStatusReceiver::class.java).setIdentifier(message.id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val sent = intent(SmsStatusReceiver.ACTION_SENT)
        val delivered = intent(SmsStatusReceiver.ACTION_DELIVERED)
        // Up to 70 characters fit one SMS in any alphabet; longer texts are split.
        if (message.text.length <= 70) return sms.sendTextMessage(message.phoneNumber, null, message.text, sent, delivered)
        val parts = sms.divideMessage(message.text)
        // Only the last part carries the intents: its result tells whether the whole message went.
        fun last(intent: PendingIntent) = ArrayList(parts.indices.map { if (it == parts.lastIndex) intent else null })
        sms.sendMultipartTextMessage(message.phoneNumber, null, parts, last(sent), last(delivered))
    }

    fun onSmsResult(id: String, state: ProcessingState) = scope.launch {
        messages.updateState(id, state)
        val info = settings.registrationInfo ?: return@launch
        try {
            client.patch("${settings.serverUrl}/message") {
                bearerAuth(info.token)
                json(listOf(mapOf("id" to id, "state" to state)))
            }
        } catch (e: Exception) {
            failed(e)
        }
    }
}

/** Receives the sent and delivery results of the SMS that GatewayService sends. */
class SmsStatusReceiver : BroadcastReceiver(), KoinComponent {
    private val gatewaySvc: GatewayService by inject()

    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.identifier ?: return
        val state = when {
            resultCode != Activity.RESULT_OK -> ProcessingState.Failed
            intent.action == ACTION_DELIVERED -> ProcessingState.Delivered
            else -> ProcessingState.Sent
        }
        gatewaySvc.onSmsResult(id, state)
    }

    companion object {
        const val ACTION_SENT = "me.melvinor.smsgateway.SMS_SENT"
        const val ACTION_DELIVERED = "me.melvinor.smsgateway.SMS_DELIVERED"
    }
}
