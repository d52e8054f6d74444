package me.melvinor.smsgateway.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.PowerManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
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
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.buttonFix.setOnClickListener { main.fixPermissions() }
        binding.buttonPair.setOnClickListener { main.scanQr() }
        binding.buttonScan.setOnClickListener { main.scanQr() }
        binding.buttonManual.setOnClickListener { main.showCodeDialog() }
        binding.buttonRefresh.setOnClickListener { main.refreshService() }
        binding.cardStats.setOnClickListener {
            parentFragmentManager.beginTransaction()
                .replace(R.id.rootLayout, MessagesListFragment.newInstance())
                .addToBackStack(null)
                .commit()
        }
        binding.textAbout.text = getString(R.string.zh_about, BuildConfig.VERSION_NAME)
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() {
        val context = requireContext()
        val paired = gatewaySettings.registrationInfo != null
        val on = paired && gatewaySettings.enabled
        binding.textStatus.setText(if (!paired) R.string.zh_status_unpaired else if (on) R.string.zh_status_on else R.string.zh_status_off)
        binding.textStatusHint.setText(if (!paired) R.string.zh_hint_unpaired else if (on) R.string.zh_hint_on else R.string.zh_hint_off)
        binding.buttonPair.isVisible = !paired
        binding.buttonScan.isVisible = paired

        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val smsGranted = granted(Manifest.permission.SEND_SMS)
        binding.buttonFix.isVisible = !smsGranted
        binding.layoutChecks.removeAllViews()
        listOf(
            Triple(R.string.zh_check_sms, smsGranted, main::fixPermissions),
            Triple(R.string.zh_check_calls, granted(Manifest.permission.READ_CALL_LOG), main::fixCallLogPermission),
            Triple(R.string.zh_check_network, connectivity.activeNetwork != null, main::openNetworkSettings),
            Triple(R.string.zh_check_battery, power.isIgnoringBatteryOptimizations(context.packageName), main::requestBatteryExemption),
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
            binding.textStatsWeek.text = getString(R.string.zh_stats_week, messagesDao.countSince(today - 6 * DAY_MS))
        }
    }

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    companion object {
        private const val DAY_MS = 24 * 60 * 60 * 1000L

        fun newInstance() = ZpriHomeFragment()
    }
}
