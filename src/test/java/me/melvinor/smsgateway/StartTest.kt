package me.melvinor.smsgateway

import android.Manifest
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import me.melvinor.smsgateway.helpers.SettingsHelper
import me.melvinor.smsgateway.modules.localserver.LocalServerSettings
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class StartTest : AppTest() {
    private fun texts(view: android.view.View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() && view.isShown }
        is ViewGroup -> view.children.flatMap { texts(it) }.toList()
        else -> emptyList()
    }

    /** The start: Android creates the Application, then MainActivity from the launcher intent. */
    @Test
    fun start() {
        val activity = launch()
        waitFor("the stats") { texts(activity.window.decorView).contains("Today: 0") }
        val home = texts(activity.window.decorView)
        println("Home screen:\n  " + home.joinToString("\n  "))
        assertTrue(home.containsAll(listOf("Not paired", "✗ SMS permissions (tap to fix)", "Version 1.5.0", "Today: 0")))
        assertFalse(activity.findViewById<android.view.View>(R.id.tabLayout)!!.isShown)
        assertFalse(get<LocalServerSettings>().enabled)
        assertTrue(get<SettingsHelper>().autostart)
    }

    @Test
    fun checkPassesOnceGrantedAndRefreshNeedsPairing() {
        val controller = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup()
        grant(Manifest.permission.SEND_SMS)
        controller.pause().resume()
        assertTrue(texts(controller.get().window.decorView).contains("✓ SMS permissions"))
        controller.get().refreshService()
        assertNull(ShadowToast.getLatestToast())
    }
}
