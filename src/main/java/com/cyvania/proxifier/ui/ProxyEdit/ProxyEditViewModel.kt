/*
 * Checks proxy form input and saves proxy configs, publishing both outcomes as LiveData for the
 * screen to observe. saveDataChanged checks address and port on each edit and posts a
 * ProxyEditFormState. save passes the raw fields to ProxyStorage and posts what it returns. The
 * two paths share no state, so save does not check the form state first.
 */
package com.cyvania.proxifier.ui.ProxyEdit

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.cyvania.proxifier.data.model.ProxyStorage

class ProxyEditViewModel : ViewModel() {

    private val _proxyForm = MutableLiveData<ProxyEditFormState>()
    val proxyFormState: LiveData <ProxyEditFormState> = _proxyForm

    private val _proxyResult = MutableLiveData<ProxyEditResult>()
    val proxyResult: LiveData<ProxyEditResult> = _proxyResult

    fun save(
        activity: Activity,
        proxyTypeName: String,
        proxyName: String,
        proxyAddress: String,
        proxyPort: String,
        username: String,
        password: String) {

        // The port goes through toIntOrNull, so non-numeric text, or text beyond the Int range,
        // reaches storage as null instead of throwing.
        _proxyResult.value = ProxyStorage.save (
            activity,
            proxyTypeName,
            proxyName,
            proxyAddress,
            proxyPort.toIntOrNull(),
            username,
            password
        )
    }

    fun saveDataChanged(
        proxyTypeName: String,
        proxyName: String,
        proxyAddress: String,
        proxyPort: String,
        username: String,
        password: String) {

        // With the NO_PROXY type, address and port are skipped and the form is always valid.
        if (!proxyTypeName.contentEquals("NO_PROXY")) {
            var errProxyAddress: String? = null
            var errProxyPort: String? = null

            // Proxy address should not be empty:
            if (proxyAddress.isEmpty())
                errProxyAddress = "Proxy address must not be empty"

            // Check port:
            if (proxyPort.isEmpty()) errProxyPort = "Proxy port must not be empty" else {
                // toInt throws on text such as "8o80" or "99999999999" (beyond Int), and that
                // exception's message is appended to the port error.
                try {
                    val port = proxyPort.toInt()
                    if (port == 0) {
                        errProxyPort = "Proxy port must not be zero"
                    } else if (port < 0) {
                        errProxyPort = "Proxy port must not be negative"
                    } else if (port > 65535) {
                        // Only 1..65535 passes: "70000" lands here and "-1" lands in the branch
                        // above.
                        errProxyPort = "Proxy port must not be grater than 65535"
                    }
                } catch (err: Exception) {
                    errProxyPort = "Proxy port is invalid: " + err.localizedMessage
                }
            }

            // Name, username and password errors are never set here, so they stay null in every
            // state posted.
            if (errProxyAddress == null && errProxyPort == null)
                _proxyForm.value = ProxyEditFormState(isDataValid = true)
            else {
                _proxyForm.value = ProxyEditFormState(
                    proxyAddressError = errProxyAddress,
                    proxyPortError = errProxyPort,
                    isDataValid = false
                )
            }
        } else _proxyForm.value = ProxyEditFormState(isDataValid = true)
    }
}
