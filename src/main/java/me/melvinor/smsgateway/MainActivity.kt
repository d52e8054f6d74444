/*
 * Hosts the app's single screen and drives device pairing. A code arrives from a VIEW link, a QR
 * scan or typed entry, is confirmed in a dialog, and then waits on a runtime permission request
 * before registration runs. Registration stops the orchestrator, swaps the gateway settings
 * through pair and registers anonymously. It then either restarts the service and reports success,
 * or restores the earlier settings and explains the failure. pendingCode carries the code across
 * the permission request and survives recreation through the saved state. The SEND_SMS check is
 * shared by pairing, permission fixes and onResume, and it keeps at most one settings dialog open.
 */
package me.melvinor.smsgateway

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.tabs.TabLayoutMediator
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import io.ktor.client.plugins.ClientRequestException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import me.melvinor.smsgateway.databinding.ActivityMainBinding
import me.melvinor.smsgateway.helpers.LocaleHelper
import me.melvinor.smsgateway.helpers.SettingsHelper
import me.melvinor.smsgateway.modules.calls.CallsService
import me.melvinor.smsgateway.modules.calls.CallsSettings
import me.melvinor.smsgateway.modules.gateway.GatewayService
import me.melvinor.smsgateway.modules.gateway.GatewaySettings
import me.melvinor.smsgateway.modules.localserver.LocalServerSettings
import me.melvinor.smsgateway.modules.orchestrator.OrchestratorService
import me.melvinor.smsgateway.ui.PairingLink
import me.melvinor.smsgateway.ui.ScanResult
import me.melvinor.smsgateway.ui.ZpriHomeFragment
import org.koin.android.ext.android.inject

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra that processIntent reads to pick the starting page; a missing extra falls
         * back to TAB_INDEX_HOME.
         */
        private const val EXTRA_TAB_INDEX = "tabIndex"
        /**
         * Bundle key under which onSaveInstanceState writes pendingCode and onCreate reads it
         * back.
         */
        private const val STATE_PENDING_CODE = "pendingCode"

        /**
         * Page positions used by the tab mediator's label switch and by processIntent when it sets
         * the pager's current item.
         */
        const val TAB_INDEX_HOME = 0
        const val TAB_INDEX_MESSAGES = 1
        const val TAB_INDEX_SETTINGS = 2

        // Requested before pairing and when fixing permissions.
        // READ_PHONE_NUMBERS and POST_NOTIFICATIONS are only asked for on 13+.
        private val PERMISSIONS: List<String> = listOfNotNull(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_MMS,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_PHONE_NUMBERS else null,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.POST_NOTIFICATIONS else null,
        )

        /**
         * Builds an intent that opens this activity on the given page; processIntent later reads
         * the index back from EXTRA_TAB_INDEX.
         */
        fun starter(context: Context, tabIndex: Int): Intent = Intent(context, MainActivity::class.java)
            .apply { putExtra(EXTRA_TAB_INDEX, tabIndex) }
    }

    /**
     * Assigned in onCreate before processIntent runs, and every later pager access relies on it
     * being inflated.
     */
    private lateinit var binding: ActivityMainBinding

    private val gatewaySettings: GatewaySettings by inject()
    private val gatewaySvc: GatewayService by inject()
    private val orchestratorSvc: OrchestratorService by inject()
    private val localServerSettings: LocalServerSettings by inject()
    private val settingsHelper: SettingsHelper by inject()
    private val callsSvc: CallsService by inject()
    private val callsSettings: CallsSettings by inject()

    // Code waiting for the permission result before pairing starts.
    private var pendingCode: String? = null

    // Held so onResume can put it away the moment the permission arrives
    // instead of leaving a dialog selling something you've already got.
    private var smsPermissionDialog: AlertDialog? = null

    /**
     * The callback ignores the grant map, so pairing continues even if some permissions are
     * refused; SEND_SMS is only checked after registration succeeds.
     */
    private val permissionsRequest = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // The code is cleared before use, so a later plain fixPermissions result is not mistaken
        // for another pairing.
        val code = pendingCode
        pendingCode = null

        // With a pending code this was a pairing request; otherwise it was a
        // plain permission fix, so only restart the service.
        if (code != null) {
            register(code)
        } else if (checkSmsPermission()) {
            refreshService()
        }
    }

    /**
     * The result of the single READ_CALL_LOG request; a refusal explains why and offers the app
     * settings screen.
     */
    private val callLogRequest = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) refreshService() else showCallLogPermissionDialog()
    }

    /**
     * The base context is wrapped through LocaleHelper before anything else uses it, so resources
     * resolve against the returned context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores a code that was waiting on the permission result, so the callback can still
        // pair after the activity is recreated.
        pendingCode = savedInstanceState?.getString(STATE_PENDING_CODE)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Every creation forces the local server off and autostart on, overwriting whatever values
        // were stored.
        localServerSettings.enabled = false
        settingsHelper.autostart = true

        // The tab strip is hidden, but the mediator still labels each tab by its position.
        binding.tabLayout.isVisible = false
        binding.viewPager.adapter = FragmentsAdapter(this)
        TabLayoutMediator(
            binding.tabLayout,
            binding.viewPager,
        ) { tab, position ->
            when (position) {
                TAB_INDEX_HOME -> {
                    tab.text = getString(R.string.tab_text_home)
                    tab.setIcon(R.drawable.ic_home)
                }
                TAB_INDEX_MESSAGES -> {
                    tab.text = getString(R.string.tab_text_messages)
                    tab.setIcon(R.drawable.ic_sms)
                }
                TAB_INDEX_SETTINGS -> {
                    tab.text = getString(R.string.tab_text_settings)
                    tab.setIcon(R.drawable.ic_advanced)
                }
            }
        }.attach()

        // Only the first creation reads the launch intent; on recreation a VIEW link would
        // otherwise ask to pair a second time.
        if (savedInstanceState == null) processIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null value is stored when nothing is pending, and reading it back gives null again,
        // which is the idle state.
        outState.putString(STATE_PENDING_CODE, pendingCode)
    }

    override fun onResume() {
        super.onResume()

        // Not onCreate -- the whole point is that this goes away when granted
        // and returns when revoked while we're sitting on it.
        if (gatewaySettings.enabled && gatewaySettings.registrationInfo != null) {
            // Called only for its side effect: it shows the settings dialog or dismisses it, and
            // only while the gateway is enabled and registered.
            checkSmsPermission()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        processIntent(intent)
    }

    private fun processIntent(intent: Intent) {
        // VIEW intents are treated as pairing links; when PairingLink.code yields null,
        // confirmPairing shows the bad-link dialog.
        if (intent.action == Intent.ACTION_VIEW) {
            binding.viewPager.currentItem = TAB_INDEX_HOME
            confirmPairing(PairingLink.code(intent.dataString))
            return
        }

        // Any other intent only selects a page, using the starter extra or the home page.
        binding.viewPager.currentItem = intent.getIntExtra(EXTRA_TAB_INDEX, TAB_INDEX_HOME)
    }

    // Asks the user before pairing; a null code means the link could not be read.
    fun confirmPairing(code: String?) {
        if (code == null) {
            AlertDialog.Builder(this)
                .setTitle(R.string.pairing_title)
                .setMessage(R.string.pairing_bad_link)
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return
        }

        // The message changes when a registration already exists, so the user is warned that it
        // will be replaced.
        AlertDialog.Builder(this)
            .setTitle(R.string.pairing_title)
            .setMessage(
                if (gatewaySettings.registrationInfo != null) R.string.pairing_confirm_replace
                else R.string.pairing_confirm,
            )
            .setPositiveButton(R.string.pairing_connect) { _, _ ->
                requestPermissionsAndPair(code)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun requestPermissionsAndPair(code: String) {
        // The code is stored before the launch so the callback can find it, even in a recreated
        // activity.
        pendingCode = code
        permissionsRequest.launch(PERMISSIONS.toTypedArray())
    }

    private fun register(code: String) {
        // Pairing outlives the activity (e.g. rotated); only its dialogs are skipped then.
        lifecycleScope.launch(NonCancellable) {
            // The orchestrator is stopped first, so it is not left running on settings that pair
            // is about to replace.
            orchestratorSvc.stop(applicationContext)

            // pair returns a snapshot of the earlier settings, which the failure branch hands to
            // restore.
            val previous = gatewaySettings.pair(code)

            try {
                // Any throwable from registration, not only HTTP errors, takes the rollback path
                // below.
                gatewaySvc.registerDevice(applicationContext, null, GatewayService.RegistrationMode.Anonymous)
            } catch (e: Throwable) {
                // Pairing failed: put the previous settings back and restart
                // the service if it was running before.
                gatewaySettings.restore(previous)
                // It is stopped again after the restore, so the restart below begins from a
                // stopped service that uses the restored settings.
                orchestratorSvc.stop(applicationContext)

                // The service is restarted only when the earlier setup was both enabled and
                // registered, the same condition refreshService checks.
                if (previous.enabled && previous.registrationInfo != null) {
                    orchestratorSvc.start(applicationContext, false)
                }

                // A 4xx answer means the server rejected the code.
                val reason = when (e) {
                    is ClientRequestException -> when (e.response.status.value) {
                        in 400..499 -> R.string.pairing_code_rejected
                        else -> R.string.pairing_no_connection
                    }
                    else -> R.string.pairing_no_connection
                }

                // When the activity is gone, the rollback has still happened and only the dialog
                // is skipped; for example, a 401 maps to pairing_code_rejected and an I/O failure
                // maps to pairing_no_connection.
                if (isDestroyed) return@launch
                AlertDialog.Builder(this@MainActivity)
                    .setTitle(R.string.pairing_failed)
                    .setMessage(reason)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()

                return@launch
            }

            // The orchestrator is started on the new settings before callsSvc is told about the
            // code.
            orchestratorSvc.start(applicationContext, false)

            callsSvc.paired(applicationContext, code)

            // Without SEND_SMS, checkSmsPermission shows its own settings dialog in place of the
            // success dialog, and the battery prompt is not offered.
            if (isDestroyed || !checkSmsPermission()) return@launch

            // Pressing OK chains straight into the battery-optimisation exemption request.
            AlertDialog.Builder(this@MainActivity)
                .setTitle(R.string.pairing_done)
                .setMessage(R.string.pairing_done_message)
                .setPositiveButton(android.R.string.ok) { _, _ -> requestBatteryExemption() }
                .show()
        }
    }

    /** True when SEND_SMS is held. Otherwise shows a dialog leading to the
        app's settings, unless one is already showing, and returns false. */
    fun checkSmsPermission(): Boolean {
        // Only SEND_SMS decides the result, not the rest of PERMISSIONS.
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.SEND_SMS,
        ) == PackageManager.PERMISSION_GRANTED

        if (granted) {
            // The reference is kept after dismissing, but its isShowing becomes false, so a later
            // denial builds a fresh dialog.
            smsPermissionDialog?.dismiss()
            return true
        }

        // `!= true` covers both a null dialog and a dismissed one; a dialog that is still visible
        // is left alone, so repeated onResume calls do not stack dialogs.
        if (smsPermissionDialog?.isShowing != true) {
            smsPermissionDialog = AlertDialog.Builder(this)
                .setTitle(R.string.sms_permission_title)
                .setMessage(R.string.sms_permission_message)
                .setPositiveButton(R.string.sms_permission_open) { _, _ ->
                    startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.parse("package:$packageName")),
                    )
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        return false
    }

    /**
     * Opens the scanner, asking for the camera permission first if it isn't held.
     */
    fun scanQr() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            launchScanner()
        } else {
            // The grant or refusal comes back through cameraRequest, which either opens the
            // scanner or offers alternatives.
            cameraRequest.launch(Manifest.permission.CAMERA)
        }
    }

    private fun launchScanner() {
        // Scans QR codes only, with a locked orientation and no beep; the contents are handled by
        // scanRequest.
        scanRequest.launch(
            ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setBeepEnabled(false)
                .setOrientationLocked(true)
                .setPrompt(getString(R.string.scan_prompt)),
        )
    }

    /**
     * Property initializers run at construction, so this registration happens before the activity
     * starts, as registerForActivityResult requires, even though it sits below its first use.
     */
    private val cameraRequest = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) launchScanner() else showNoCameraDialog()
    }

    /**
     * ScanResult.of sorts the contents: a cancelled scan does nothing, a foreign code offers a
     * rescan, and a pairing code goes to confirmation.
     */
    private val scanRequest = registerForActivityResult(ScanContract()) { result ->
        when (val scanned = ScanResult.of(result.contents)) {
            ScanResult.Cancelled -> Unit

            ScanResult.Foreign -> showForeignQrDialog()

            is ScanResult.Code -> confirmPairing(scanned.code)
        }
    }

    private fun showForeignQrDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.pairing_title)
            .setMessage(R.string.scan_foreign)
            .setPositiveButton(R.string.scan_again) { _, _ -> scanQr() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun showNoCameraDialog() {
        // Manual entry is the fallback that doesn't need the camera at all.
        AlertDialog.Builder(this)
            .setTitle(R.string.scan_no_camera_title)
            .setMessage(R.string.scan_no_camera)
            .setPositiveButton(R.string.scan_open_settings) { _, _ ->
                startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.parse("package:$packageName")),
                )
            }
            .setNegativeButton(R.string.scan_manual) { _, _ -> showCodeDialog() }
            .show()
    }

    fun showCodeDialog() {
        // Plain single-line text with suggestions turned off.
        val field = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            isSingleLine = true
        }

        // The typed text passes through PairingLink.normalize; if that yields null, confirmPairing
        // shows the bad-link dialog.
        AlertDialog.Builder(this)
            .setTitle(R.string.pairing_by_code)
            .setMessage(R.string.pairing_by_code_hint)
            .setView(field)
            .setPositiveButton(R.string.pairing_connect) { _, _ ->
                confirmPairing(PairingLink.normalize(field.text.toString()))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Restarts the orchestrator when the gateway is enabled and registered.
     */
    fun refreshService() {
        // Same guard as onResume and the pairing rollback, so an unregistered or disabled gateway
        // is never started from here.
        if (!gatewaySettings.enabled || gatewaySettings.registrationInfo == null) return

        // Restarts the service by stopping it and then starting it; the toast confirms this only
        // when the restart actually ran.
        orchestratorSvc.stop(applicationContext)
        orchestratorSvc.start(applicationContext, false)

        Toast.makeText(this, R.string.zh_refreshed, Toast.LENGTH_SHORT).show()
    }

    fun fixPermissions() {
        // With no pending code, the callback treats this as a permission fix and refreshes the
        // service only when SEND_SMS is held.
        permissionsRequest.launch(PERMISSIONS.toTypedArray())
    }

    fun fixCallLogPermission() {
        // READ_CALL_LOG is requested on its own, apart from the PERMISSIONS batch.
        callLogRequest.launch(Manifest.permission.READ_CALL_LOG)
    }

    private fun showCallLogPermissionDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.calls_permission_title)
            .setMessage(R.string.calls_permission_message)
            .setPositiveButton(R.string.sms_permission_open) { _, _ ->
                startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.parse("package:$packageName")),
                )
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    fun openNetworkSettings() {
        // Opens the system wireless settings screen.
        startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
    }

    /**
     * Asks the system to exempt the app from battery optimisations, unless it
     * already is.
     */
    fun requestBatteryExemption() {
        val power = getSystemService(POWER_SERVICE) as PowerManager
        // Returns without doing anything when the app is already exempt, so the system prompt
        // never repeats needlessly.
        if (power.isIgnoringBatteryOptimizations(packageName)) return

        // startActivity throws ActivityNotFoundException when no screen handles this action, and
        // the catch below absorbs it.
        try {
            startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:$packageName")),
            )
        } catch (_: Exception) {
            // Ignored: the exemption prompt is optional.
        }
    }

    /**
     * The pager has a single page, so only position 0 is ever requested, and each call builds a
     * new ZpriHomeFragment whatever the position.
     */
    class FragmentsAdapter(activity: AppCompatActivity) : FragmentStateAdapter(activity) {
        override fun getItemCount(): Int = 1

        override fun createFragment(position: Int): Fragment = ZpriHomeFragment.newInstance()
    }
}
