package me.melvinor.smsgateway

import android.Manifest
import android.view.View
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
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> view.children.flatMap(::texts).toList()
        else -> emptyList()
    }

    /** The start: Android creates the Application, then MainActivity from the launcher intent. */
    @Test
    fun start() {
        val activity = launch().get()
        waitFor("the stats") { "Today: 0" in texts(activity.window.decorView) }
        val home = texts(activity.window.decorView)
        println("Home screen:\n  " + home.joinToString("\n  "))
        assertTrue(home.containsAll(listOf("Not paired", "✗ SMS permissions (tap to fix)", "Version 1.5.0")))
        assertFalse(activity.findViewById<View>(R.id.tabLayout)!!.isShown)
        assertFalse(get<LocalServerSettings>().enabled)
        assertTrue(get<SettingsHelper>().autostart)
    }

    @Test
    fun checkPassesOnceGrantedAndUnpairedRefreshDoesNothing() {
        val controller = launch()
        grant(Manifest.permission.SEND_SMS)
        controller.pause().resume()
        assertTrue("✓ SMS permissions" in texts(controller.get().window.decorView))
        controller.get().refreshService()
        assertNull(ShadowToast.getLatestToast())
    }
}
