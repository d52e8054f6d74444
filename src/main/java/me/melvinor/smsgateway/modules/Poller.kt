package me.melvinor.smsgateway.modules

import android.content.Context
import io.ktor.client.request.HttpRequestBuilder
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

/** A module's work, done at once when started and then every interval until stopped. */
abstract class Poller(private val intervalMs: Long) {
    protected val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    protected abstract suspend fun poll(context: Context)

    protected open fun failed(e: Exception?) = Unit

    open fun start(context: Context) {
        stop()
        job = scope.launch {
            while (isActive) {
                failed(try {
                    poll(context)
                    null
                } catch (e: Exception) {
                    if (!isActive) break
                    e
                })
                delay(intervalMs)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}

fun HttpRequestBuilder.json(body: Any) {
    contentType(ContentType.Application.Json)
    setBody(body)
}
