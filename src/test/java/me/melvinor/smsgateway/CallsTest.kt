package me.melvinor.smsgateway

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CallLog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class CallsTest : AppTest() {
    /** The phone's call log: the host's part, which Robolectric does not provide. */
    class CallLogProvider : ContentProvider() {
        val calls = mutableListOf<Array<Any?>>()
        var queries = 0

        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE))
                .apply { queries++; calls.forEach(::addRow) }
        override fun insert(uri: Uri, values: ContentValues?): Uri? {
            calls += arrayOf(values!!.getAsString(CallLog.Calls.NUMBER), values.getAsLong(CallLog.Calls.DATE), 60L, 1)
            return null
        }
        override fun getType(uri: Uri): String? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }

    private fun call(number: String) = app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
        put(CallLog.Calls.NUMBER, number)
        put(CallLog.Calls.DATE, System.currentTimeMillis() + 1000)
    })

    @Test
    fun reportsEachCallOnceWithThePermission() {
        val callLog = Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
        val activity = launch()
        val code = pair(activity)
        call("+301")
        call("+302")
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
        val activity = launch()
        activity.fixCallLogPermission()
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals(app.getString(R.string.calls_permission_message), dialogMessage)
    }
}
