/*
 * Edits the single stored proxy setting: onCreate loads it through ProxyStorage, fills the radio
 * buttons and text fields, and then attaches listeners. Every radio toggle or text edit goes
 * through textChangedAction, which marks the form changed and shows or hides the connection
 * fields. Each save path (the button, the keyboard Done action on the password field, or onSaveFun
 * from the unsaved-changes dialog) goes through proxySaveAction. That method sends the form to the
 * view model for validation and saves only when isValid holds. The proxyResult observer then shows
 * a toast, sets RESULT_OK and closes the screen.
 */
package com.cyvania.proxifier.ui.ProxyEdit

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.RadioButton
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.textfield.TextInputLayout
import com.cyvania.proxifier.R
import com.cyvania.proxifier.data.PrxUiResult
import com.cyvania.proxifier.data.model.ProxyStorage
import com.cyvania.proxifier.databinding.ActivityProxyEditBinding
import com.cyvania.proxifier.ui.SaveSettingsDialogFragment

class ProxyEditActivity : AppCompatActivity() {
    private lateinit var binding: ActivityProxyEditBinding
    /**
     * Set by every radio or text change and cleared when a save is attempted; onSupportNavigateUp
     * reads it to decide whether to offer the save dialog before leaving.
     */
    var isChanged: Boolean = false
    /**
     * Mirrors isDataValid from the latest form state the observer received; it stays false until
     * the first state arrives, so no save happens before validation has run.
     */
    var isValid: Boolean = false
    private lateinit var proxyEditViewModel: ProxyEditViewModel
    /**
     * Starts as a lambda that does nothing and returns 0; onCreate replaces it with one bound to
     * this form's views so the save dialog can trigger a save.
     */
    var onSaveFun: () -> Int = {0}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProxyEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val toolbar = this.findViewById<Toolbar>(R.id.proxyEditToolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        this.setSupportActionBar(toolbar)

        val noProxyButton = binding.radioButtonNoProxy
        val socksButton = binding.radioButtonSocks
        val httpsButton = binding.radioButtonHttps
        val nameLayout = this.findViewById<TextInputLayout>(R.id.proxyEditName)
        val addressLayout = this.findViewById<TextInputLayout>(R.id.proxyEditAddress)
        val portLayout = this.findViewById<TextInputLayout>(R.id.proxyEditPort)
        val usernameLayout = this.findViewById<TextInputLayout>(R.id.proxyEditUsername)
        val passwordLayout = this.findViewById<TextInputLayout>(R.id.proxyEditPassword)
        val buttonSave = this.findViewById<Button>(R.id.proxyEditSave)

        buttonSave.isEnabled = true

        val loadResult = ProxyStorage.load(this)

        // If loading does not succeed, the form keeps the layout's default checks, text and
        // visibility.
        if (loadResult is PrxUiResult.Success) {
            val proxyData = loadResult.data
            // All three are cleared first so that only the stored type ends up checked; an
            // unrecognised type name leaves none checked and the fields visible.
            noProxyButton.isChecked = false
            socksButton.isChecked = false
            httpsButton.isChecked = false

            if (proxyData.proxyTypeName.contentEquals("NO_PROXY")) {
                noProxyButton.isChecked = true
                nameLayout.visibility = View.GONE
                addressLayout.visibility = View.GONE
                portLayout.visibility = View.GONE
                usernameLayout.visibility = View.GONE
                passwordLayout.visibility = View.GONE
            } else if (proxyData.proxyTypeName.contentEquals("SOCKS")) {
                socksButton.isChecked = true
            } else if (proxyData.proxyTypeName.contentEquals("HTTPS")) {
                httpsButton.isChecked = true
            }

            nameLayout.editText?.setText(proxyData.proxyName)
            addressLayout.editText?.setText(proxyData.proxyAddress)
            // A stored port of 0 is shown as an empty field, while 1080 is shown as "1080".
            portLayout.editText?.setText(if (proxyData.proxyPort == 0) "" else proxyData.proxyPort.toString())
            usernameLayout.editText?.setText(proxyData.username)
            passwordLayout.editText?.setText(proxyData.password)
        }

        proxyEditViewModel = ViewModelProviders.of(this, ProxyEditViewModelFactory())
            .get(ProxyEditViewModel::class.java)

        proxyEditViewModel.proxyFormState.observe(this@ProxyEditActivity, Observer {
            // Null states are ignored.
            val editState = it ?: return@Observer

            buttonSave.isEnabled = true
            isValid = editState.isDataValid

            nameLayout.error = editState.proxyNameError
            addressLayout.error = editState.proxyAddressError
            portLayout.error = editState.proxyPortError
            usernameLayout.error = editState.usernameError
            passwordLayout.error = editState.passwordError
        })

        proxyEditViewModel.proxyResult.observe(this@ProxyEditActivity, Observer {
            val editResult = it ?: return@Observer

            // An error takes precedence over success; either way, and even when neither is set,
            // the result is RESULT_OK and the activity finishes.
            if (editResult.error != null) {
                showProxyEditFailed(editResult.error)
            } else if (editResult.success != null) {
                updateProxyEdit(editResult.success)
            }
            setResult(Activity.RESULT_OK)

            finish()
        })

        // The trailing 0 satisfies the () -> Int type of onSaveFun.
        this.onSaveFun = {proxySaveAction(this, noProxyButton, socksButton, httpsButton, nameLayout, addressLayout, portLayout, usernameLayout, passwordLayout); 0}

        // Listeners are attached only after the stored values are written above, so loading does
        // not mark the form as changed. A checked-change callback fires both on the button gaining
        // and on the one losing its check; running textChangedAction twice gives the same result.
        noProxyButton.setOnCheckedChangeListener {_, _ ->
            textChangedAction(this, noProxyButton, socksButton, httpsButton, addressLayout, portLayout, usernameLayout, passwordLayout)
        }

        socksButton.setOnCheckedChangeListener {_, _ ->
            textChangedAction(this, noProxyButton, socksButton, httpsButton, addressLayout, portLayout, usernameLayout, passwordLayout)
        }

        httpsButton.setOnCheckedChangeListener { _, _ ->
            textChangedAction(this, noProxyButton, socksButton, httpsButton, addressLayout, portLayout, usernameLayout, passwordLayout)
        }

        // nameLayout is not passed; textChangedAction reaches the name field through
        // binding.proxyEditName instead.
        nameLayout.editText?.afterTextChanged {
            textChangedAction(this, noProxyButton, socksButton, httpsButton, addressLayout, portLayout, usernameLayout, passwordLayout)
        }

        addressLayout.editText?.afterTextChanged {
            textChangedAction(this, noProxyButton, socksButton, httpsButton, addressLayout, portLayout, usernameLayout, passwordLayout)
        }

        portLayout.editText?.afterTextChanged {
            textChangedAction(this, noProxyButton, socksButton, httpsButton, addressLayout, portLayout, usernameLayout, passwordLayout)
        }

        usernameLayout.editText?.afterTextChanged {
            textChangedAction(this, noProxyButton, socksButton, httpsButton, addressLayout, portLayout, usernameLayout, passwordLayout)
        }

        passwordLayout.editText?.afterTextChanged {
            textChangedAction(this, noProxyButton, socksButton, httpsButton, addressLayout, portLayout, usernameLayout, passwordLayout)
        }

        passwordLayout.editText?.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> proxySaveAction(
                    this, noProxyButton, socksButton, httpsButton, nameLayout, addressLayout, portLayout, usernameLayout, passwordLayout)
            }
            // Returning false leaves the keyboard's own Done handling in place after the save
            // attempt.
            false
        }

        buttonSave.setOnClickListener {
           proxySaveAction(this, noProxyButton, socksButton, httpsButton, nameLayout, addressLayout, portLayout, usernameLayout, passwordLayout)
        }
    }

    // Marks the form as changed and shows the name and connection fields only when a proxy type is
    // selected.
    private fun textChangedAction(activity: ProxyEditActivity, noProxyButton: RadioButton, socksButton: RadioButton, httpsButton: RadioButton, addressLayout: TextInputLayout, portLayout: TextInputLayout, usernameLayout: TextInputLayout, passwordLayout: TextInputLayout) {
        activity.isChanged = true

        // The fields stay hidden whenever NO_PROXY is checked, even if SOCKS or HTTPS is also
        // checked.
        var viewState = View.GONE
        // The name and connection fields are shown only when NO_PROXY is unchecked and either SOCKS
        // or HTTPS is checked.
        if (!noProxyButton.isChecked && (socksButton.isChecked || httpsButton.isChecked)) {
            viewState = View.VISIBLE
        }

        activity.binding.proxyEditName.visibility = viewState
        addressLayout.visibility = viewState
        portLayout.visibility = viewState
        usernameLayout.visibility = viewState
        passwordLayout.visibility = viewState
    }

    private fun proxySaveAction(activity: ProxyEditActivity, noProxyButton: RadioButton, socksButton: RadioButton, httpsButton: RadioButton, nameLayout: TextInputLayout, addressLayout: TextInputLayout, portLayout: TextInputLayout, usernameLayout: TextInputLayout, passwordLayout: TextInputLayout) {
        // Cleared before validation, so after any save attempt the back navigation skips the
        // dialog until the next edit.
        activity.isChanged = false

        // This stays NO_PROXY when the no-proxy button is checked or when neither SOCKS nor HTTPS
        // is checked.
        var proxyTypeName = "NO_PROXY"

        if (!noProxyButton.isChecked) {
            when {
                socksButton.isChecked -> proxyTypeName = "SOCKS"
                httpsButton.isChecked -> proxyTypeName = "HTTPS"
            }
        }

        // Validation runs first; the resulting form state updates the field errors and isValid
        // through the observer in onCreate.
        activity.proxyEditViewModel.saveDataChanged(proxyTypeName, nameLayout.editText?.text.toString(), addressLayout.editText?.text.toString(), portLayout.editText?.text.toString(), usernameLayout.editText?.text.toString(), passwordLayout.editText?.text.toString())
        // Only a valid form is saved; the view model's result then reaches the proxyResult
        // observer, which closes the activity.
        if (activity.isValid) {
            activity.proxyEditViewModel.save(activity, proxyTypeName, nameLayout.editText?.text.toString(), addressLayout.editText?.text.toString(), portLayout.editText?.text.toString(), usernameLayout.editText?.text.toString(), passwordLayout.editText?.text.toString())
        }
    }

    private fun updateProxyEdit(model: ProxyEditView) {
        // For example, a displayName of "Work" gives "Proxy Work saved".
        val savedMessage = "Proxy " + model.displayName + " saved"
        Toast.makeText(
            applicationContext,
            savedMessage,
            Toast.LENGTH_LONG
        ).show()
    }

    private fun showProxyEditFailed(errorString: String) {
        Toast.makeText(applicationContext, errorString, Toast.LENGTH_SHORT).show()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The dialog's first callback runs the saved form action and the second navigates back;
        // each returns 0 to fit the Int-returning lambda type.
        if (this.isChanged) {
            SaveSettingsDialogFragment({onSaveFun(); 0}, {onBackPressed(); 0}).show(supportFragmentManager, "Save rule")
        } else {
            onBackPressed()
        }
        // Returning true reports the up navigation as handled in both branches.
        return true
    }
}
