/*
 * Lets the user edit the stored settings and write them back. onCreate loads them through
 * SettingsStorage, keeping the defaults in loaded when loading fails. It gives the DNS address to
 * the preference fragment and sets the checkboxes and spinners from the same values. Save collects
 * the fragment's address and the widget states into SettingsStorage.save and closes the screen on
 * success. The up button compares the widgets with loaded and offers the save dialog first when
 * anything differs.
 */
package com.cyvania.proxifier

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.preference.PreferenceFragmentCompat
import com.cyvania.proxifier.data.PrxUiResult
import com.cyvania.proxifier.data.model.SettingsData
import com.cyvania.proxifier.data.model.SettingsStorage
import com.cyvania.proxifier.databinding.MainSettingsActivityBinding
import com.cyvania.proxifier.ui.SaveSettingsDialogFragment
import java.io.File

class MainSettingsActivity : AppCompatActivity() {
    private lateinit var binding: MainSettingsActivityBinding
    /**
     * After onCreate, its dnsServer is the only place the edited address is kept; save and
     * isChanged read it from there.
     */
    private val dnsFragment = SettingsFragment()
    /**
     * Fallback values that stay in place when loading fails, so the widgets and isChanged still
     * have a baseline.
     */
    private var loaded = SettingsData("8.8.8.8", false, false, 2, 0, false)

    /**
     * Holds the DNS server address preference; the value lives only here until Save.
     */
    class SettingsFragment : PreferenceFragmentCompat() {
        // Must be set before the fragment creates its preferences, because onCreatePreferences
        // copies it into the preference text and title. The change listener keeps it current
        // afterwards.
        var dnsServer: String = ""

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.settings_preferences, rootKey)
            // The !! makes a missing DNS_server_address key in settings_preferences fail here with
            // a NullPointerException.
            val dnsPreference = findPreference<NoSummaryEditTextPreference>("DNS_server_address")!!
            dnsPreference.text = dnsServer
            dnsPreference.title = "DNS server: $dnsServer"
            dnsPreference.setOnPreferenceChangeListener { _, newValue ->
                dnsServer = newValue.toString().trim()
                dnsPreference.title = "DNS server: $dnsServer"
                true
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MainSettingsActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.settingsToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        binding.settingsToolbar.title = "Settings"
        setSupportActionBar(binding.settingsToolbar)

        // On any result other than Success, loaded keeps its defaults.
        val result = SettingsStorage.load(this)
        if (result is PrxUiResult.Success) {
            loaded = result.data
        }
        // Set before the commit below, because the fragment reads dnsServer when it builds its
        // preferences.
        dnsFragment.dnsServer = loaded.dnsServerAddress
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.settings, dnsFragment)
            .commit()

        binding.settingsResolveHostnames.isChecked = loaded.resolveHostnamesThroughProxy
        binding.settingsBlockUdp.isChecked = loaded.blockUdp
        binding.settingsDontAskAboutEnergy.isChecked = loaded.dontAskBatteryOptimization
        // Spinner positions are LogProcessor.LogLevel ordinals.
        binding.logScreenLevel.setSelection(loaded.logScreenLevel)
        binding.logFileLevel.setSelection(loaded.logFileLevel)

        binding.logFileOpenFolderButton.setOnClickListener {
            // Null while LogProcessor has no instance or no log path; the toast is shown instead.
            val logPath = LogProcessor.getInstance()?.logPath
            if (logPath == null) {
                Toast.makeText(this, "Log folder is not available", Toast.LENGTH_SHORT).show()
            } else {
                // The authority has to match a provider declared for the app, and the folder has
                // to be covered by its paths, or getUriForFile throws IllegalArgumentException.
                val uri = FileProvider.getUriForFile(this, "com.cyvania.proxifier.beta.log.fileprovider", File(logPath))
                // The read grant lets the chosen app open the content URI.
                val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "resource/folder")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(Intent.createChooser(intent, "Open log folder"))
            }
        }

        binding.settingsSave.setOnClickListener { save() }
    }

    private fun save() {
        val result = SettingsStorage.save(
            this,
            dnsFragment.dnsServer,
            binding.settingsResolveHostnames.isChecked,
            binding.settingsBlockUdp.isChecked,
            binding.logScreenLevel.selectedItemPosition,
            binding.logFileLevel.selectedItemPosition,
            binding.settingsDontAskAboutEnergy.isChecked
        )
        // RESULT_OK tells the caller that new settings were written. On failure the screen stays
        // open with the error, so the entered values are kept.
        if (result.isOk) {
            setResult(RESULT_OK)
            finish()
        } else {
            Toast.makeText(this, result.errorString, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Compares against the values from onCreate. Picking another log file level and then the old
     * one again counts as unchanged.
     */
    private fun isChanged(): Boolean =
        dnsFragment.dnsServer != loaded.dnsServerAddress ||
                binding.settingsResolveHostnames.isChecked != loaded.resolveHostnamesThroughProxy ||
                binding.settingsBlockUdp.isChecked != loaded.blockUdp ||
                binding.settingsDontAskAboutEnergy.isChecked != loaded.dontAskBatteryOptimization ||
                binding.logScreenLevel.selectedItemPosition != loaded.logScreenLevel ||
                binding.logFileLevel.selectedItemPosition != loaded.logFileLevel

    override fun onSupportNavigateUp(): Boolean {
        if (isChanged()) {
            // The dialog gets two actions: save, which closes the screen only if writing succeeds,
            // and leaving without saving. Each lambda ends with 0 as its result.
            SaveSettingsDialogFragment({ save(); 0 }, { onBackPressed(); 0 }).show(supportFragmentManager, "Save settings")
        } else {
            onBackPressed()
        }
        // Up is reported as handled in both cases, including while the dialog is open.
        return true
    }
}
