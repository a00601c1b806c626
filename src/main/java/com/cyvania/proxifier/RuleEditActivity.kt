/*
 * Edits one stored rule: its mode (0 when the stored rule's isProcess is true, otherwise 1) and
 * its application list. The nested PreferenceObject fragment loads the rule from RuleStorage and
 * holds the current mode, application text and change flag. It opens the application picker
 * through an onAppEdit callback that the activity installs before the fragment is attached. Saving
 * passes the fragment's state to RuleEditViewModel.dataChanged and then reads isValid, which the
 * formState observer sets. When isValid is true the rule is saved and the activity finishes;
 * otherwise a dialog offers to edit the list again or discard.
 */
package com.cyvania.proxifier

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceDataStore
import androidx.preference.PreferenceFragmentCompat
import com.cyvania.proxifier.data.PrxUiResult
import com.cyvania.proxifier.data.model.RuleData
import com.cyvania.proxifier.data.model.RuleStorage
import com.cyvania.proxifier.ui.RuleEdit.RuleEditViewModel
import com.cyvania.proxifier.ui.SaveSettingsDialogFragment

class RuleEditActivity : AppCompatActivity() {
    private lateinit var ruleEditViewModel: RuleEditViewModel
    var isChanged: Boolean = false
    private var currentRuleActionNum: Int = 0
    var isValid: Boolean = false
    var TASK_CODE_EDIT_INSTALLED_APP: Int = 1
    private val preferenceObject: PreferenceObject = PreferenceObject()
    /**
     * Replaced in onCreate with a call to ruleSave; the save-settings dialog opened from
     * onSupportNavigateUp runs it when the user chooses to save.
     */
    var onSaveFun: () -> Int = { 0 }

    /**
     * Preference screen whose values exist only in its own fields, because the data store discards
     * every write; the activity reads mCurrentRuleActionNum, mAppNames and mIsChanged directly.
     */
    class PreferenceObject : PreferenceFragmentCompat() {
        lateinit var mMode: ListPreference
        private lateinit var mEditApps: Preference
        /**
         * Index into both modeValues and mMode.entries, so it must stay 0 or 1.
         */
        var mCurrentRuleActionNum = 0
        var mAppNames: String = ""
        var mIsChanged: Boolean = false
        var onAppEdit: (String) -> Int = { 0 }
        /**
         * Passing the same text again leaves mIsChanged and the summaries untouched.
         */
        fun setNewApplicationsList(appNames: String) {
            if (appNames != mAppNames) {
                mIsChanged = true
                mAppNames = appNames
                updateData()
            }
        }

        /**
         * Requires onCreatePreferences to have run first, since both preferences are lateinit; for
         * example, mode 1 shows the second entry label as the summary.
         */
        fun updateData() {
            mMode.summary = mMode.entries?.get(mCurrentRuleActionNum)
            mEditApps.summary = mAppNames
        }

        // Discards all values so the preferences are never persisted
        class BlackHoleDataStore : PreferenceDataStore() {
            /**
             * Every key reads back as an empty string, so nothing saved from an earlier visit can
             * replace the values loaded from RuleStorage.
             */
            override fun getString(key: String?, defValue: String?): String {
                return ""
            }

            override fun putString(key: String?, value: String?) {
            }
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.rules_preferences, rootKey)
            val dataStorage = BlackHoleDataStore()
            mMode = findPreference("rule_mode")!!
            mMode.preferenceDataStore = dataStorage
            // Entry value "1" maps through indexOf to index 1, which becomes mCurrentRuleActionNum
            // and selects the second entry label.
            val modeValues = arrayOf<CharSequence>("0", "1")
            mMode.entryValues = modeValues
            mMode.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { preference, newValue ->
                    val i = modeValues.indexOf(newValue.toString())
                    // Returning false rejects a value not in modeValues, so the stored mode and
                    // summary stay as they were.
                    return@OnPreferenceChangeListener if (i == -1) false
                    else {
                        mCurrentRuleActionNum = i
                        mMode.summary = mMode.entries?.get(mCurrentRuleActionNum)
                        mIsChanged = true
                        true
                    }
                }

            mEditApps = findPreference("edit_apps")!!
            // Hands the current text to whatever onAppEdit is at click time, which is the
            // activity's picker launcher once onCreate has run.
            mEditApps.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                onAppEdit(mAppNames)
                return@OnPreferenceClickListener true
            }

            // If the load fails, the mode stays 0, the application text stays empty and the
            // summaries are never set.
            val result = RuleStorage.load(requireActivity())
            if (result is PrxUiResult.Success) {
                val ruleData: RuleData = result.data
                mCurrentRuleActionNum = if (ruleData.isProcess) 0 else 1
                mMode.value = modeValues[mCurrentRuleActionNum].toString()
                mAppNames = ruleData.applicationsText()!!
                updateData()
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.rule_edit_activity)
        // The launcher is registered in onCreate, because registration must happen before the
        // activity is started. Only result code 1 is acted on, so RESULT_OK (-1) and
        // RESULT_CANCELED (0) leave the list unchanged.
        val appSelectIntentLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == 1) {
                val appNamesString: String? =
                    result.data!!.getStringExtra("applicationsText")
                if (appNamesString != null) {
                    if (preferenceObject.mAppNames != appNamesString) {
                        preferenceObject.setNewApplicationsList(appNamesString)
                    }
                }
            }
        }
        // Assigned before the fragment transaction is committed, so clicking the applications
        // preference already reaches the picker.
        preferenceObject.onAppEdit =
            {
                val installedAppsIntent = Intent(this, InstalledApplicationsSelection::class.java)
                installedAppsIntent.putExtra("applicationsText", it)
                appSelectIntentLauncher.launch(installedAppsIntent)
                0
            }
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.rule_settings, preferenceObject)
            .commit()

        val toolbar = findViewById<Toolbar>(R.id.ruleEditToolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        setSupportActionBar(toolbar); // Make sure you have an action bar in your activity.
        actionBar?.setDisplayHomeAsUpEnabled(true)

        val ruleEditSave = findViewById<Button>(R.id.ruleEditSave)
        ruleEditSave.isEnabled = true

        // Read only into this activity's own field; the fragment loads the rule again by itself.
        val currentRuleStoreResult = RuleStorage.load(this@RuleEditActivity)
        if (currentRuleStoreResult is PrxUiResult.Success) {
            this.currentRuleActionNum = if (currentRuleStoreResult.data.isProcess) 0 else 1
        }

        ruleEditViewModel = ViewModelProviders.of(this)
            .get(RuleEditViewModel::class.java)

        // A non-null errorString wins over isOk, so a result that carries both shows only the
        // failure toast.
        ruleEditViewModel.formResult.observe(this) {
            val result = it ?: return@observe

            val errorString = result.errorString
            if (errorString != null) {
                showRuleEditFailed(errorString)
            } else if (result.isOk) {
                showRuleEditSuccess()
            }
        }

        // The save button stays enabled even when the form is invalid, so ruleSave decides whether
        // to save or to show the dialog.
        ruleEditViewModel.formState.observe(this, Observer {
            val state = it ?: return@Observer

            ruleEditSave.isEnabled = true
            isValid = state.isDataValid
        })

        onSaveFun = {
            ruleSave(this)
            0
        }

        ruleEditSave.setOnClickListener {
            ruleSave(this)
        }
    }

    fun appEdit(appNames: String): Int {
        return 0
    }

    private fun textChanged(ruleEditActivity: RuleEditActivity) {
        ruleEditActivity.isChanged = true
    }

    /**
     * Both change flags are cleared before validation. Mode 0 is sent as true, and the two middle
     * fields are always empty strings.
     */
    private fun ruleSave(ruleEditActivity: RuleEditActivity) {
        ruleEditActivity.isChanged = false
        ruleEditActivity.preferenceObject.mIsChanged = false
        ruleEditActivity.ruleEditViewModel.dataChanged(
            ruleEditActivity.preferenceObject.mCurrentRuleActionNum == 0,
            "", "", ruleEditActivity.preferenceObject.mAppNames
        )
        // isValid is whatever the formState observer last stored, read straight after dataChanged.
        if (ruleEditActivity.isValid) {
            ruleEditActivity.ruleEditViewModel.save(
                ruleEditActivity,
                ruleEditActivity.preferenceObject.mCurrentRuleActionNum == 0,
                "",
                "",
                ruleEditActivity.preferenceObject.mAppNames
            )
            // Tells the caller the rule was saved before the activity closes.
            ruleEditActivity.setResult(RESULT_OK)
            ruleEditActivity.finish()
        } else {
            // The message begins with formState's appsErr. Choosing Edit reopens the picker with
            // the current list, and choosing Discard goes back without saving.
            val builder = AlertDialog.Builder(ruleEditActivity)
            builder
                .setMessage(ruleEditActivity.ruleEditViewModel.formState.value?.appsErr + "\nPlease edit applications list or discard your changes")
                .setPositiveButton("Edit") { _, _ ->
                    ruleEditActivity.preferenceObject.onAppEdit(ruleEditActivity.preferenceObject.mAppNames)
                }
                .setNegativeButton("Discard") { _, _ ->
                    ruleEditActivity.onBackPressed()
                }
            builder.show()
        }
    }

    /**
     * Returns true in both branches, so the up navigation always counts as handled here. Only the
     * fragment's mIsChanged decides whether the save prompt appears.
     */
    override fun onSupportNavigateUp(): Boolean {
        if (preferenceObject.mIsChanged) {
            val saveSettingsDialogFragment = SaveSettingsDialogFragment(
                { onSaveFun() },
                { onBackPressed(); 0 })
            saveSettingsDialogFragment.show(supportFragmentManager, "Save rule")
        } else
            onBackPressed()
        return true
    }

    private fun showRuleEditSuccess() {
        Toast.makeText(this, "Rule saved", Toast.LENGTH_LONG).show()
    }

    private fun showRuleEditFailed(errString: String) {
        Toast.makeText(this, errString, Toast.LENGTH_SHORT).show()
    }
}
