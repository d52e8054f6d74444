package me.melvinor.smsgateway.modules.orchestrator

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import me.melvinor.smsgateway.helpers.SettingsHelper
import me.melvinor.smsgateway.modules.calls.CallsService
import me.melvinor.smsgateway.modules.gateway.GatewayService
import me.melvinor.smsgateway.modules.gateway.GatewaySettings
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class OrchestratorService(
    private val gatewaySettings: GatewaySettings,
    private val gatewaySvc: GatewayService,
    private val callsSvc: CallsService,
    private val settingsHelper: SettingsHelper,
) {
    /** With autostart true (after boot) nothing starts unless autostart is on. */
    fun start(context: Context, autostart: Boolean) {
        if (autostart && !settingsHelper.autostart) return
        if (gatewaySettings.enabled && gatewaySettings.registrationInfo != null) gatewaySvc.start(context)
        callsSvc.start(context)
    }

    fun stop(context: Context) {
        gatewaySvc.stop()
        callsSvc.stop()
    }
}

class BootReceiver : BroadcastReceiver(), KoinComponent {
    private val orchestratorSvc: OrchestratorService by inject()

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) orchestratorSvc.start(context.applicationContext, true)
    }
}
