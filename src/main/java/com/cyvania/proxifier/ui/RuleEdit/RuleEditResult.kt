package com.cyvania.proxifier.ui.RuleEdit

/**
 * Result of saving a rule: success flag or error message.
 */
data class RuleEditResult(
    val isOk: Boolean,
    val errorString: String? = null
)
