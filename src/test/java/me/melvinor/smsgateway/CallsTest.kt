package me.melvinor.smsgateway

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CallLog.Calls
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class CallsTest : AppTest() {
    /** The phone's call log, the host's part. */
    class CallLogProvider : ContentProvider() {
        val calls = MatrixCursor(arrayOf(Calls.NUMBER, Calls.DATE, Calls.DURATION, Calls.TYPE))
        var queries = 0

        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(calls.columnNames).apply { queries++; calls.moveToPosition(-1); while (calls.moveToNext()) addRow(arrayOf(calls.getString(0), calls.getLong(1), 60, 1)) }
        override fun insert(uri: Uri, values: ContentValues?) = null.also { calls.addRow(arrayOf(values!![Calls.NUMBER], values[Calls.DATE], 60, 1)) }
        override fun getType(uri: Uri) = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun reportsEachCallOnceWithThePermission() {
        val callLog = Robolectric.setupContentProvider(CallLogProvider::class.java, "call_log")
        val activity = launch().get()
        val code = pair(activity)
        listOf("+301", "+302").forEach {
            app.contentResolver.insert(Calls.CONTENT_URI, ContentValues().apply { put(Calls.NUMBER, it); put(Calls.DATE, System.currentTimeMillis() + 1000) })
        }
        activity.refreshService()
        Thread.sleep(500)
        idle()
        assertEquals(0, callLog.queries)

        grant(Manifest.permission.READ_CALL_LOG)
        activity.refreshService()
        waitFor("the calls") { stub.calls[code]?.size == 2 }
        activity.refreshService()
        waitFor("a second read") { callLog.queries == 2 }
        Thread.sleep(300)
        assertEquals(2, stub.calls[code]!!.size)
    }

    @Test
    fun refusedPermissionShowsItsDialog() {
        val activity = launch().get()
        activity.fixCallLogPermission()
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals(app.getString(R.string.calls_permission_message), dialogMessage)
    }
}
