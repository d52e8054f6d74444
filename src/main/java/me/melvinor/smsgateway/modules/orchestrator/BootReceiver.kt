package me.melvinor.smsgateway.modules.orchestrator

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/** Starts the orchestrator after the phone boots, when autostart is on. */
class BootReceiver : BroadcastReceiver(), KoinComponent {
    private val orchestratorSvc: OrchestratorService by inject()

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) orchestratorSvc.start(context.applicationContext, true)
    }
}
