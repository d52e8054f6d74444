package me.melvinor.smsgateway.modules.gateway

import android.app.PendingIntent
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

/** Registers the phone; started, sends as SMS what the server queued for it and reports the states. */
class GatewayService(
    private val settings: GatewaySettings,
    private val messages: MessagesDao,
    private val client: HttpClient,
) : Poller(30_000) {
    enum class RegistrationMode { Anonymous }

    private data class Queued(val id: String, val phoneNumber: String, val text: String)

    /** Registers this phone by the pairing code that GatewaySettings.pair stored. */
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

    /** Keeps a send or delivery result and reports it to the server. */
    fun onSmsResult(id: String, state: ProcessingState, error: String?) = scope.launch {
        messages.updateState(id, state, error)
        val info = settings.registrationInfo ?: return@launch
        try {
            client.patch("${settings.serverUrl}/message") {
                bearerAuth(info.token)
                json(listOf(mapOf("id" to id, "state" to state, "error" to error)))
            }
        } catch (e: Exception) {
            failed(e)
        }
    }
}
