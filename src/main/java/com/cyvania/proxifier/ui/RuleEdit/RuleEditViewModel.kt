/*
 * Checks rule form fields into a RuleEditFormState and saves rules through RuleStorage, exposing
 * each outcome as LiveData. save stores whatever it is given, whether or not the last form state
 * was valid.
 */
package com.cyvania.proxifier.ui.RuleEdit

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.cyvania.proxifier.MainActivity
import com.cyvania.proxifier.data.model.RuleStorage

class RuleEditViewModel : ViewModel() {
    private val formStateProxy = MutableLiveData<RuleEditFormState>()
    val formState: LiveData<RuleEditFormState> = formStateProxy

    private val formResultProxy = MutableLiveData<RuleEditResult>()
    val formResult: LiveData<RuleEditResult> = formResultProxy

    /**
     * Addresses are checked by MainActivity.CheckRule with an empty ports string, then ports by a
     * second call given both. An empty string means no error, and any message leaves isDataValid
     * false.
     */
    fun dataChanged(isProcess: Boolean, addresses: String, ports: String, applications: String) {

        var applErr = ""

        // Only in process mode is an empty application list rejected.
        if (isProcess && applications.isEmpty())
            applErr = "Application list cannot be empty in \"only the following\" mode"

        // Addresses:
        val addrErr = MainActivity.CheckRule(isProcess, addresses, "")
        // Ports:
        val portsErr = MainActivity.CheckRule(isProcess, addresses, ports)

        if (addrErr.isEmpty() && portsErr.isEmpty() && applErr.isEmpty())
            formStateProxy.value = RuleEditFormState(isDataValid = true)
        else
            formStateProxy.value = RuleEditFormState(addrErr = addrErr, portsErr = portsErr, appsErr = applErr)
    }

    // Common save:
    fun save(
        activity: Activity,
        isProcess: Boolean,
        addresses: String,
        ports: String,
        applications: String
    ) {
        // The RuleEditResult from RuleStorage.save is posted as-is. Setting value directly must
        // happen on the main thread.
        formResultProxy.value = RuleStorage.save(activity, isProcess, addresses, ports, applications)
    }
}
