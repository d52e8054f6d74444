package me.melvinor.smsgateway.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.PowerManager
import android.view.LayoutInflater
import android.view.View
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
import java.util.Calendar

/** The home screen: the gateway's state, the checks the jobs need with their fixes, and the stats. */
class ZpriHomeFragment : Fragment() {

    private var _binding: FragmentZpriHomeBinding? = null
    private val binding: FragmentZpriHomeBinding
        get() = _binding!!

    private val gatewaySettings: GatewaySettings by inject()
    private val messagesDao: MessagesDao by inject()

    private val main: MainActivity
        get() = requireActivity() as MainActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentZpriHomeBinding.inflate(inflater, container, false)
        binding.buttonFix.setOnClickListener { main.fixPermissions() }
        binding.buttonPair.setOnClickListener { main.scanQr() }
        binding.buttonScan.setOnClickListener { main.scanQr() }
        binding.buttonManual.setOnClickListener { main.showCodeDialog() }
        binding.buttonRefresh.setOnClickListener { main.refreshService() }
        binding.cardStats.setOnClickListener {
            // Added to the back stack, so Back returns to the home screen.
            parentFragmentManager.beginTransaction()
                .replace(R.id.rootLayout, MessagesListFragment.newInstance())
                .addToBackStack(null)
                .commit()
        }
        binding.textAbout.text = getString(R.string.zh_about, BuildConfig.VERSION_NAME)
        return binding.root
    }

    override fun onResume() {
        super.onResume()

        val paired = gatewaySettings.registrationInfo != null
        val state = if (!paired) 0 else if (gatewaySettings.enabled) 1 else 2
        binding.textStatus.setText(listOf(R.string.zh_status_unpaired, R.string.zh_status_on, R.string.zh_status_off)[state])
        binding.textStatusHint.setText(listOf(R.string.zh_hint_unpaired, R.string.zh_hint_on, R.string.zh_hint_off)[state])
        binding.buttonPair.isVisible = !paired
        binding.buttonScan.isVisible = paired

        val context = requireContext()
        val granted = { permission: String -> context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED }
        binding.buttonFix.isVisible = !granted(Manifest.permission.SEND_SMS)
        binding.layoutChecks.removeAllViews()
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

        val lastError = gatewaySettings.lastError
        binding.textLastError.isVisible = lastError != null
        binding.textLastError.text = getString(R.string.zh_last_error, lastError)

        val today = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        viewLifecycleOwner.lifecycleScope.launch {
            binding.textStatsToday.text = getString(R.string.zh_stats_today, messagesDao.countSince(today))
            binding.textStatsWeek.text = getString(R.string.zh_stats_week, messagesDao.countSince(today - 6 * 24 * 3600_000L))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    companion object {
        fun newInstance() = ZpriHomeFragment()
    }
}
