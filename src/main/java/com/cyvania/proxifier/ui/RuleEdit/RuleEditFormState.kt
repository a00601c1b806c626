package com.cyvania.proxifier.ui.RuleEdit

/**
 * Data validation state of the rule form.
 */
data class RuleEditFormState(
    val isDataValid: Boolean = false,
    val addrErr: String = "",
    val portsErr: String = "",
    val appsErr: String = ""
)
