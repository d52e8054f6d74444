package me.melvinor.smsgateway.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.PowerManager
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import me.melvinor.smsgateway.BuildConfig
import me.melvinor.smsgateway.MainActivity
import me.melvinor.smsgateway.R
import me.melvinor.smsgateway.data.MessagesDao
import me.melvinor.smsgateway.databinding.FragmentZpriHomeBinding
import me.melvinor.smsgateway.modules.gateway.GatewaySettings
import org.koin.android.ext.android.inject
import java.time.LocalDate
import java.time.ZoneId

class ZpriHomeFragment : Fragment() {
    private lateinit var binding: FragmentZpriHomeBinding

    private val gatewaySettings: GatewaySettings by inject()
    private val messagesDao: MessagesDao by inject()

    private val main get() = requireActivity() as MainActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        FragmentZpriHomeBinding.inflate(inflater, container, false).also { binding = it }.apply {
            buttonFix.setOnClickListener { main.fixPermissions() }
            buttonPair.setOnClickListener { main.scanQr() }
            buttonScan.setOnClickListener { main.scanQr() }
            buttonManual.setOnClickListener { main.showCodeDialog() }
            buttonRefresh.setOnClickListener { main.refreshService() }
            cardStats.setOnClickListener {
                // Added to the back stack, so Back returns to the home screen.
                parentFragmentManager.beginTransaction()
                    .replace(R.id.rootLayout, MessagesListFragment.newInstance())
                    .addToBackStack(null)
                    .commit()
            }
            textAbout.text = getString(R.string.zh_about, BuildConfig.VERSION_NAME)
        }.root

    override fun onResume() {
        super.onResume()
        val context = requireContext()
        val paired = gatewaySettings.registrationInfo != null
        val state = if (!paired) 0 else if (gatewaySettings.enabled) 1 else 2
        val granted = { permission: String -> context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED }
        val lastError = gatewaySettings.lastError
        binding.apply {
            textStatus.setText(listOf(R.string.zh_status_unpaired, R.string.zh_status_on, R.string.zh_status_off)[state])
            textStatusHint.setText(listOf(R.string.zh_hint_unpaired, R.string.zh_hint_on, R.string.zh_hint_off)[state])
            buttonPair.isVisible = !paired
            buttonScan.isVisible = paired
            buttonFix.isVisible = !granted(Manifest.permission.SEND_SMS)
            textLastError.isVisible = lastError != null
            textLastError.text = getString(R.string.zh_last_error, lastError)
            layoutChecks.removeAllViews()
        }
        listOf(
            Triple(R.string.zh_check_sms, granted(Manifest.permission.SEND_SMS), main::fixPermissions),
            Triple(R.string.zh_check_calls, granted(Manifest.permission.READ_CALL_LOG), main::fixCallLogPermission),
            Triple(R.string.zh_check_network, context.getSystemService(ConnectivityManager::class.java)!!.activeNetwork != null, main::openNetworkSettings),
            Triple(R.string.zh_check_battery, context.getSystemService(PowerManager::class.java)!!.isIgnoringBatteryOptimizations(context.packageName), main::requestBatteryExemption),
        ).forEach { (label, passed, fix) ->
            binding.layoutChecks.addView(TextView(context).apply {
                text = getString(if (passed) R.string.zh_check_ok else R.string.zh_check_fail, getString(label))
                if (!passed) setOnClickListener { fix() }
            })
        }
        val since = { days: Long -> LocalDate.now().minusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() }
        viewLifecycleOwner.lifecycleScope.launch {
            binding.textStatsToday.text = getString(R.string.zh_stats_today, messagesDao.countSince(since(0)))
            binding.textStatsWeek.text = getString(R.string.zh_stats_week, messagesDao.countSince(since(6)))
        }
    }

    companion object {
        fun newInstance() = ZpriHomeFragment()
    }
}
