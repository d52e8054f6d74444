package me.melvinor.smsgateway.modules.gateway

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.SmsManager
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import me.melvinor.smsgateway.data.MessagesDao
import me.melvinor.smsgateway.data.entities.Message
import me.melvinor.smsgateway.domain.ProcessingState

/** Registers the phone with the server; started, sends as SMS what the server queued and reports the states. */
class GatewayService(
    private val settings: GatewaySettings,
    private val messages: MessagesDao,
    private val client: HttpClient,
) {
    enum class RegistrationMode { Anonymous }

    private data class Registration(val code: String?, val pushToken: String?, val name: String)
    private data class Queued(val id: String, val phoneNumber: String, val text: String)
    private data class StateReport(val id: String, val state: ProcessingState, val error: String?)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    private fun HttpRequestBuilder.json(body: Any) {
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    /** Registers this phone by the pairing code that GatewaySettings.pair stored. */
    suspend fun registerDevice(context: Context, token: String?, mode: RegistrationMode) {
        settings.registrationInfo = client.post("${settings.serverUrl}/device") {
            json(Registration(settings.code, token, Build.MODEL))
        }.body<GatewaySettings.RegistrationInfo>()
    }

    fun start(context: Context) {
        stop()
        job = scope.launch {
            while (isActive) {
                settings.lastError = try {
                    sync(context)
                    null
                } catch (e: Exception) {
                    if (!isActive) break
                    e.message ?: e.toString()
                }
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    private suspend fun sync(context: Context) {
        val info = settings.registrationInfo ?: return
        for (q in client.get("${settings.serverUrl}/message") { bearerAuth(info.token) }.body<List<Queued>>()) {
            if (messages.insert(Message(q.id, q.phoneNumber, q.text)) != -1L) send(context, q)
        }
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
                json(listOf(StateReport(id, state, error)))
            }
        } catch (e: Exception) {
            settings.lastError = e.message ?: e.toString()
        }
    }

    private companion object {
        const val POLL_INTERVAL_MS = 30_000L
    }
}
