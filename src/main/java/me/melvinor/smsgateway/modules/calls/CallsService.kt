package me.melvinor.smsgateway.modules.calls

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CallLog
import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Pairs with the phone service and, started, reports the phone's calls to it. */
class CallsService(
    private val settings: CallsSettings,
    private val client: HttpClient,
) {
    private data class Paired(val token: String)
    private data class Call(val number: String?, val date: Long, val duration: Long, val type: Int)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    // A restart's report waits for the one before it, which may still be keeping its date.
    private val reporting = Mutex()

    /** Pairs the calls module by the pairing code; a failure is logged, never thrown. */
    suspend fun paired(context: Context, code: String) {
        try {
            settings.token = client.post("${settings.serverUrl}/pair") {
                contentType(ContentType.Application.Json)
                setBody(mapOf("code" to code))
            }.body<Paired>().token
            settings.reportedUntil = System.currentTimeMillis()
            start(context)
        } catch (e: Exception) {
            Log.w(TAG, "Pairing the calls module failed", e)
        }
    }

    fun start(context: Context) {
        stop()
        val token = settings.token ?: return
        job = scope.launch {
            while (isActive) {
                try {
                    reporting.withLock { report(context, token) }
                } catch (e: Exception) {
                    Log.w(TAG, "Reporting calls failed", e)
                }
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    private suspend fun report(context: Context, token: String) {
        if (context.checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) return
        val since = settings.reportedUntil
        val calls = mutableListOf<Call>()
        context.contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE),
            "${CallLog.Calls.DATE} > ?", arrayOf(since.toString()), CallLog.Calls.DATE,
        )?.use { c ->
            while (c.moveToNext()) calls += Call(c.getString(0), c.getLong(1), c.getLong(2), c.getInt(3))
        }
        calls.removeAll { it.date <= since }
        if (calls.isEmpty()) return
        // Not cancelled between the report and keeping its date, so no call is reported twice.
        withContext(NonCancellable) {
            client.post("${settings.serverUrl}/calls") {
                bearerAuth(token)
                contentType(ContentType.Application.Json)
                setBody(calls)
            }
            settings.reportedUntil = calls.maxOf { it.date }
        }
    }

    private companion object {
        const val TAG = "CallsService"
        const val POLL_INTERVAL_MS = 60_000L
    }
}
