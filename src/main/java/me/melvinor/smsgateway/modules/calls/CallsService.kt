package me.melvinor.smsgateway.modules.calls

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CallLog.Calls
import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import me.melvinor.smsgateway.BuildConfig
import me.melvinor.smsgateway.helpers.Pref
import me.melvinor.smsgateway.helpers.SettingsHelper
import me.melvinor.smsgateway.modules.Poller
import me.melvinor.smsgateway.modules.json

class CallsService(
    private val settings: CallsSettings,
    private val client: HttpClient,
) : Poller(60_000) {
    private data class Paired(val token: String)
    private data class Call(val number: String?, val date: Long, val duration: Long, val type: Int)

    // A restart's report waits for the one before it, which may still be keeping its date.
    private val reporting = Mutex()

    /** Pairs the calls module by the pairing code; a failure is logged, never thrown. */
    suspend fun paired(context: Context, code: String) {
        try {
            settings.token = client.post("${settings.serverUrl}/pair") { json(mapOf("code" to code)) }.body<Paired>().token
            settings.reportedUntil = System.currentTimeMillis()
            start(context)
        } catch (e: Exception) {
            failed(e)
        }
    }

    override fun start(context: Context) {
        if (settings.token != null) super.start(context) else stop()
    }

    override fun failed(e: Exception?) {
        if (e != null) Log.w("CallsService", "Calls not paired or reported", e)
    }

    override suspend fun poll(context: Context): Unit = reporting.withLock {
        if (context.checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) return
        val since = settings.reportedUntil
        val calls = mutableListOf<Call>()
        context.contentResolver.query(
            Calls.CONTENT_URI, arrayOf(Calls.NUMBER, Calls.DATE, Calls.DURATION, Calls.TYPE),
            "${Calls.DATE} > ?", arrayOf(since.toString()), Calls.DATE,
        )?.use { c ->
            while (c.moveToNext()) calls += Call(c.getString(0), c.getLong(1), c.getLong(2), c.getInt(3))
        }
        if (calls.isEmpty()) return
        // Not cancelled between the report and keeping its date, so no call is reported twice.
        withContext(NonCancellable) {
            client.post("${settings.serverUrl}/calls") {
                bearerAuth(settings.token!!)
                json(calls)
            }
            settings.reportedUntil = calls.maxOf { it.date }
        }
    }
}

class CallsSettings(context: Context) {
    private val prefs = SettingsHelper.prefs(context, "calls")

    var serverUrl by Pref(prefs, BuildConfig.ZPRI_API_URL)
    var token by Pref<String?>(prefs, null)

    /** Only calls after this date (the newest reported, or the pairing's) are reported. */
    var reportedUntil by Pref(prefs, 0L)
}
