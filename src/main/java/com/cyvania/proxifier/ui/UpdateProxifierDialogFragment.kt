package com.cyvania.proxifier.ui

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class UpdateProxifierDialogFragment() : DialogFragment() {

    // The values travel in the arguments Bundle, so the framework keeps them when it recreates the
    // dialog through the no-argument constructor.
    constructor(url :String, isMandatory: Boolean) : this() {
        arguments = Bundle().apply { putString("url", url); putBoolean("isMandatory", isMandatory) }
    }
    val url :String get() = requireArguments().getString("url", "")
    val isMandatory: Boolean get() = requireArguments().getBoolean("isMandatory")

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            // Use the Builder class for convenient dialog construction
            isCancelable = false
            // Not cancelable, so the dialog closes only through a button. When mandatory, the only
            // button opens the download page.
            val builder = AlertDialog.Builder(it)

            // For an optional update, No just closes the dialog and opens nothing.
            if (!isMandatory) {
                builder.setMessage("There is an update for this version of Proxifier.\nDo you want to open the download page right now?")
                    .setPositiveButton("Yes") { _, _ ->
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }
                    .setNegativeButton("No") { _, _ ->

                    }
            } else {
                builder.setMessage("This version is out of date and no longer supported. The new version need to be downloaded.")
                    .setNeutralButton("OK") { _, _ ->
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }
            }
            // Create the AlertDialog object and return it
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
