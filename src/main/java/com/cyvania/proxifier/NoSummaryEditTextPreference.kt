/*
 * Gives an EditTextPreference that hides its summary text each time its row is bound, so only the
 * title appears in the settings list.
 */
package com.cyvania.proxifier

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceViewHolder

class NoSummaryEditTextPreference : EditTextPreference {

    constructor(ctx: Context, attrs: AttributeSet?, defStyle: Int) : super(ctx, attrs, defStyle) {}

    constructor(ctx: Context, attrs: AttributeSet?) : super(ctx, attrs) {}

    protected fun onBindView(view: View) {
        val summary = view.findViewById<TextView>(android.R.id.summary)
        summary.visibility = View.GONE
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // The summary is hidden after the superclass binds, because that bind can make it visible
        // again.
        val summary = holder.findViewById(android.R.id.summary) as TextView
        summary.visibility = View.GONE
    }

}
