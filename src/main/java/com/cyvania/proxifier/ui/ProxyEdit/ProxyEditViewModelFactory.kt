/*
 * Builds ProxyEditViewModel instances for ViewModelProvider. Also adds an EditText extension that
 * passes the text to a lambda after each change.
 */
package com.cyvania.proxifier.ui.ProxyEdit

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * ViewModel provider factory to instantiate ProxyEditViewModel.
 */
class ProxyEditViewModelFactory : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Passes for ProxyEditViewModel and any of its supertypes; other classes reach the
        // exception below.
        if (modelClass.isAssignableFrom(ProxyEditViewModel::class.java)) {
            return ProxyEditViewModel() as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}

/**
 * Extension function to simplify setting an afterTextChanged action to EditText components.
 */
fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            // A null Editable would reach the lambda as the text "null".
            afterTextChanged.invoke(editable.toString())
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    })
}
