package com.cyvania.proxifier.ui

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

// The defaults give the no-argument constructor that the framework recreates the dialog with;
// a recreated dialog has lost its callbacks, so its buttons only close it.
class SaveSettingsDialogFragment(val onYes: () -> Int = {0}, val onNo: () -> Int = {0}): DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            // Use the Builder class for convenient dialog construction
            isCancelable = false
            // Back and outside taps are disabled, so the dialog closes only through Yes or No. The
            // Int the callbacks return is ignored.
            val builder = AlertDialog.Builder(it)
            builder.setMessage("Do you want to save the changes?")
                .setPositiveButton("Yes") { _, _ ->
                    onYes()
                }
                .setNegativeButton("No") { _, _ ->
                    onNo()
                }
            // Create the AlertDialog object and return it
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
