/*
 * Exercises the paired gateway, call-log reporting and the message list against the stub server.
 * GatewayTest queues messages on the stub for the registered device and lets the app fetch and
 * send them through the shadowed SmsManager. It then fires the sent and delivered PendingIntents
 * by hand and checks the states the stub records. CallsTest installs a call-log provider that
 * counts its queries, to show that nothing is read without READ_CALL_LOG and that reported calls
 * are not sent again. MessagesListTest seeds the messages DAO directly and drives filtering,
 * paging and the details screen.
 */
package me.melvinor.smsgateway

import android.Manifest
import android.app.*
import android.content.*
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CallLog.Calls
import android.telephony.SmsManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import kotlinx.coroutines.runBlocking
import me.melvinor.smsgateway.data.MessagesDao
import me.melvinor.smsgateway.data.entities.Message
import me.melvinor.smsgateway.domain.ProcessingState
import me.melvinor.smsgateway.helpers.SettingsHelper
import me.melvinor.smsgateway.modules.gateway.*
import me.melvinor.smsgateway.modules.orchestrator.OrchestratorService
import me.melvinor.smsgateway.ui.*
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class GatewayTest : AppTest() {
    /**
     * The `!!` fails if the app has not been paired yet, since there is then no device id to queue
     * for.
     */
    private fun queue(number: String) = stub.queue(get<GatewaySettings>().registrationInfo!!.id, number, "Hi")

    /**
     * Looks up the PendingIntent the app made for a message, matched by action, receiver and an
     * identifier equal to the message id. `FLAG_NO_CREATE` makes `getBroadcast` return null when
     * the app never made one, so the `!!` fails instead of a fresh intent being sent. `send(code)`
     * then delivers it with that result code, as the system would.
     */
    private fun result(action: String, id: String, code: Int) = PendingIntent.getBroadcast(
        app, 0, Intent(action, null, app, SmsStatusReceiver::class.java).setIdentifier(id),
        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
    )!!.send(code)

    /**
     * Destination of the last text sent through the shadowed default SmsManager; it is null before
     * any send.
     */
    private val sent get() = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams?.destinationAddress

    @Test
    fun sendsQueuedMessagesAndReportsTheirStates() {
        val controller = launch()
        pair(controller.get())
        val first = queue("+101")
        val second = queue("+102")
        controller.get().refreshService()
        assertEquals(app.getString(R.string.zh_refreshed), ShadowToast.getTextOfLatestToast())
        // It waits until the second queued number is the last destination sent.
        waitFor { sent == "+102" }

        result(SmsStatusReceiver.ACTION_SENT, first, Activity.RESULT_OK)
        result(SmsStatusReceiver.ACTION_SENT, second, SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        // On the stub, `RESULT_OK` becomes "Sent" and the generic failure becomes "Failed".
        waitFor { stub.states[first] == "Sent" && stub.states[second] == "Failed" }
        result(SmsStatusReceiver.ACTION_DELIVERED, first, Activity.RESULT_OK)
        waitFor { stub.states[first] == "Delivered" }

        controller.pause().resume()
        // "Today: 2" counts both messages, including the failed one.
        waitFor { controller.get().findViewById<TextView>(R.id.textStatsToday)!!.text == "Today: 2" }
    }

    @Test
    fun bootStartsTheGatewayOnlyWithAutostart() {
        pair(launch().get())
        // The gateway is stopped first, so only a boot-triggered start could send the newly queued
        // message.
        get<OrchestratorService>().stop(app)
        queue("+103")
        get<SettingsHelper>().autostart = false
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The fixed sleep and idle give a wrongly started gateway time to send before the negative
        // check.
        Thread.sleep(500)
        idle()
        assertNotEquals("+103", sent)

        get<SettingsHelper>().autostart = true
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor { sent == "+103" }
    }
}

class CallsTest : AppTest() {
    /** The phone's call log, the host's part. */
    class CallLog : ContentProvider() {
        val rows = mutableListOf<Array<Any?>>()
        var queries = 0

        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(Calls.NUMBER, Calls.DATE, Calls.DURATION, Calls.TYPE)).apply { queries++; rows.filter { it[1] as Long > a!![0].toLong() }.forEach(::addRow) }
        override fun insert(uri: Uri, v: ContentValues?) = null
        override fun getType(uri: Uri) = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun reportsEachCallOnceOnlyWithThePermission() {
        val callLog = Robolectric.setupContentProvider(CallLog::class.java, "call_log")
        val activity = launch().get()
        activity.fixCallLogPermission()
        val request = shadowOf(activity).lastRequestedPermission
        // Answering the request with DENIED must show the calls permission dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals(app.getString(R.string.calls_permission_message), dialogMessage)
        val code = pair(activity)
        // Each row holds a number, a date one second ahead, a duration of 60 and a type of 1.
        listOf("+301", "+302").forEach { callLog.rows += arrayOf(it, System.currentTimeMillis() + 1000, 60, 1) }
        activity.refreshService()
        Thread.sleep(500)
        // Without READ_CALL_LOG the provider is never queried, even after pairing.
        assertEquals(0, callLog.queries)

        grant(Manifest.permission.READ_CALL_LOG)
        activity.refreshService()
        waitFor { stub.calls[code]?.size == 2 }
        // A second refresh queries the log again. The extra sleep lets any duplicate report arrive
        // before the count is checked to still be 2.
        activity.refreshService()
        waitFor { callLog.queries == 2 }
        Thread.sleep(300)
        assertEquals(2, stub.calls[code]!!.size)
    }
}

class MessagesListTest : AppTest() {
    @Test
    fun filtersPagesAndOpensDetails() {
        val dao = get<MessagesDao>()
        runBlocking {
            // Seeds 120 sent messages with `createdAt` 0 to 119, plus one failed message: 121 in
            // all.
            repeat(120) { dao.insert(Message("m$it", "+1", "text", ProcessingState.Sent, createdAt = it.toLong())) }
            dao.insert(Message("f", "+2", "failed", ProcessingState.Failed))
        }
        val activity = launch().get()
        activity.findViewById<View>(R.id.cardStats)!!.performClick()
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)!!
        val items = { list.adapter!!.itemCount }
        val chip = { id: Int -> activity.findViewById<Chip>(id)!! }
        // Shows a first page of 50 items; the chip labels carry the total counts per state.
        waitFor { items() == 50 && chip(R.id.filterAll).text == "All (121)" }
        assertEquals("Failed (1)", chip(R.id.filterFailed).text)
        // With no pending messages, the pending chip is hidden.
        assertEquals(View.GONE, chip(R.id.filterPending).visibility)

        // The end reached twice before the list grows: one page more, not two.
        repeat(2) { list.scrollToPosition(49); list.layout(0, 0, 480, 800) }
        // 100 items is exactly two pages.
        waitFor { items() == 100 }

        chip(R.id.filterFailed).isChecked = true
        waitFor { items() == 1 }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        val fragment = { activity.supportFragmentManager.findFragmentById(R.id.rootLayout) }
        assertTrue(fragment() is MessageDetailsFragment)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(fragment() is MessagesListFragment)

        runBlocking { dao.updateState("f", ProcessingState.Sent) }
        // Once the only failed message becomes Sent, the failed chip hides and the selection falls
        // back to All, reloading the first page of 50.
        waitFor { chip(R.id.filterAll).isChecked && items() == 50 }
        assertEquals(View.GONE, chip(R.id.filterFailed).visibility)
    }
}
