package me.melvinor.smsgateway.modules.orchestrator

import android.content.Context
import me.melvinor.smsgateway.helpers.SettingsHelper
import me.melvinor.smsgateway.modules.calls.CallsService
import me.melvinor.smsgateway.modules.gateway.GatewayService
import me.melvinor.smsgateway.modules.gateway.GatewaySettings

/** Starts and stops the modules that the settings enable. */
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
