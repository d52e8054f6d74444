package me.melvinor.smsgateway.modules.gateway

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import me.melvinor.smsgateway.domain.ProcessingState
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/** Receives the sent and delivery results of the SMS that GatewayService sends. */
class SmsStatusReceiver : BroadcastReceiver(), KoinComponent {
    private val gatewaySvc: GatewayService by inject()

    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.identifier ?: return
        val state = when {
            resultCode != Activity.RESULT_OK -> ProcessingState.Failed
            intent.action == ACTION_DELIVERED -> ProcessingState.Delivered
            else -> ProcessingState.Sent
        }
        gatewaySvc.onSmsResult(id, state, if (state == ProcessingState.Failed) "SMS error $resultCode" else null)
    }

    companion object {
        const val ACTION_SENT = "me.melvinor.smsgateway.SMS_SENT"
        const val ACTION_DELIVERED = "me.melvinor.smsgateway.SMS_DELIVERED"
    }
}
