/*
 * Runs app tests under Robolectric against a local StubServer: `pointAtStub` aims the gateway and
 * calls settings at it before each test, and `tearDown` stops the orchestrator, Koin and the stub
 * afterwards. The helpers launch MainActivity, grant permissions, drain the main looper, poll for
 * conditions and drive the latest AlertDialog. `pair` chains them: it grants the pairing
 * permissions, has the stub issue a code, confirms that code in the activity and waits for the
 * done dialog. `get` needs a started Koin global context, so `tearDown` stops Koin only after the
 * orchestrator has been fetched and stopped.
 */
package me.melvinor.smsgateway

import android.Manifest.permission.*
import android.content.Intent
import android.os.Looper
import android.view.*
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import me.melvinor.smsgateway.helpers.SettingsHelper
import me.melvinor.smsgateway.modules.calls.CallsSettings
import me.melvinor.smsgateway.modules.gateway.GatewaySettings
import me.melvinor.smsgateway.modules.localserver.LocalServerSettings
import me.melvinor.smsgateway.modules.orchestrator.OrchestratorService
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.koin.core.context.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * JUnit builds a new instance for every test method, so each test gets its own server, which
     * is bound to a free port.
     */
    val stub = StubServer().start()
    val app get() = RuntimeEnvironment.getApplication()
    inline fun <reified T : Any> get(): T = GlobalContext.get().get(T::class)

    @Before
    fun pointAtStub() {
        // Each suffix matches the path prefix of the routes the stub answers.
        get<GatewaySettings>().serverUrl = "${stub.url}/api/mobile/v1"
        get<CallsSettings>().serverUrl = "${stub.url}/api/phone/v1"
    }

    @After
    fun tearDown() {
        get<OrchestratorService>().stop(app)
        stopKoin()
        stub.stop()
    }

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each round drains the main looper before checking, so posted UI work is applied. The sleep
     * gives background requests time to reach the stub. It gives up after 500 rounds, about 10 s
     * plus idle time.
     */
    fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /**
     * This is the latest dialog ever shown, which may already be dismissed; dialogMessage is null
     * unless it is still showing.
     */
    val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog?

    val dialogMessage get() = dialog?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    fun click(button: Int = AlertDialog.BUTTON_POSITIVE) {
        // The `!!` fails the test if no dialog has been shown yet.
        dialog!!.getButton(button).performClick()
        idle()
    }

    fun connect(expected: Int) {
        click()
        // It waits until the showing dialog's message matches the expected string resource, not
        // just for any dialog to appear.
        waitFor { dialogMessage == app.getString(expected) }
    }

    /**
     * The list has seven permissions; PairingTest answers the request with `IntArray(7)` to match.
     */
    fun grantPairing() = grant(READ_PHONE_STATE, READ_SMS, RECEIVE_SMS, SEND_SMS, RECEIVE_MMS, READ_PHONE_NUMBERS, POST_NOTIFICATIONS)

    /**
     * It returns the issued code, which CallsTest uses as the key into `stub.calls`.
     */
    fun pair(activity: MainActivity): String {
        grantPairing()
        return stub.issueCode().also {
            activity.confirmPairing(it)
            connect(R.string.pairing_done_message)
        }
    }
}

class StartTest : AppTest() {
    /**
     * Collects the text of visible TextViews depth-first; a hidden view hides its whole subtree.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> view.children.flatMap(::texts).toList()
        else -> emptyList()
    }

    @Test
    fun start() {
        val controller = launch()
        val activity = controller.get()
        // The screen is read only once the stats line has appeared.
        waitFor { "Last 7 days: 0" in texts(activity.window.decorView) }
        val home = texts(activity.window.decorView)
        println("Home screen:\n  " + home.joinToString("\n  "))
        assertTrue(home.containsAll(listOf("Not paired", "✗ SMS permissions (tap to fix)", "Version 1.5.0")))
        assertFalse(activity.findViewById<View>(R.id.tabLayout)!!.isShown)
        assertFalse(get<LocalServerSettings>().enabled)
        assertTrue(get<SettingsHelper>().autostart)

        grant(SEND_SMS)
        // The permission row is checked again after a pause/resume cycle, once `SEND_SMS` has been
        // granted.
        controller.pause().resume()
        assertTrue("✓ SMS permissions" in texts(activity.window.decorView))
    }
}
