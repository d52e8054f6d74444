package me.melvinor.smsgateway

import android.Manifest.permission.*
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonParser
import me.melvinor.smsgateway.modules.calls.CallsSettings
import me.melvinor.smsgateway.modules.gateway.GatewaySettings
import me.melvinor.smsgateway.modules.orchestrator.OrchestratorService
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

val MainActivityPermissions = arrayOf(READ_PHONE_STATE, READ_SMS, RECEIVE_SMS, SEND_SMS, RECEIVE_MMS, READ_PHONE_NUMBERS, POST_NOTIFICATIONS)

/** The app under Robolectric, its settings pointed at the stand-in server. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val stub = StubServer().start()
    val app get() = RuntimeEnvironment.getApplication()
    inline fun <reified T : Any> get(): T = GlobalContext.get().get(T::class)

    @Before
    fun pointAtStub() {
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

    fun waitFor(what: String, condition: () -> Boolean) {
        repeat(500) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog?

    val dialogMessage get() = dialog?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    fun click(button: Int) {
        dialog!!.getButton(button).performClick()
        idle()
    }

    fun stubPost(path: String, json: String) = JsonParser.parseString(
        HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("${stub.url}/api/mobile/v1$path")).POST(HttpRequest.BodyPublishers.ofString(json)).build(),
            HttpResponse.BodyHandlers.ofString(),
        ).body(),
    ).asJsonObject

    fun issueCode(): String = stubPost("/codes", "{}")["code"].asString

    /** Pairs by the confirm dialog, all permissions granted; gives the code. */
    fun pair(activity: MainActivity): String {
        grant(*MainActivityPermissions)
        val code = issueCode()
        activity.confirmPairing(code)
        click(AlertDialog.BUTTON_POSITIVE)
        waitFor("pairing") { dialogMessage == app.getString(R.string.pairing_done_message) }
        return code
    }
}
