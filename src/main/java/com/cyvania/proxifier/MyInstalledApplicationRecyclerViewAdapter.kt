/*
 * Shows a map of installed-app entries as list rows, each with uid, name, reverse DNS lines, an
 * icon and a selection switch, while separator entries show only a header. getItemCount copies the
 * map's keys into a list, and onBindViewHolder looks rows up by position in that list, so it
 * depends on RecyclerView asking for the count before binding. Tapping a row or its switch flips
 * the entry's current selection and sets isChanged. Comparing each entry's current and original
 * selection shows which entries were toggled.
 */
package com.cyvania.proxifier

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyvania.proxifier.databinding.FragmentInstalledapplicationBinding
import java.util.TreeSet

/**
 * [RecyclerView.Adapter] that displays [InstalledAppInfo] entries with a selection switch each.
 */
class MyInstalledApplicationRecyclerViewAdapter(
    private val mValues: Map<String, MyInstalledApplicationRecyclerViewAdapter.InstalledAppInfo>
) : RecyclerView.Adapter<MyInstalledApplicationRecyclerViewAdapter.ViewHolder>() {

    /**
     * This class only ever sets this to true, so it reports whether any toggle happened since it
     * was last cleared from outside.
     */
    var isChanged: Boolean = false

    /**
     * Row order follows the map's key iteration order, read at the last getItemCount call.
     */
    private var mKeysList: List<String> = mutableListOf<String> ()

    private val mOnClickListener: View.OnClickListener = View.OnClickListener { v ->
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_installedapplication, parent, false)
        return ViewHolder(view)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mKeysList[position]
        val itemInfo = mValues[item]
        // A key with no entry returns early, so the recycled holder keeps whatever it showed
        // before.
        if (itemInfo == null) return

        // A negative uid shows as blank text; for example, -1 renders "".
        if (itemInfo.mUid >= 0)
            holder.mIdView.text = itemInfo.mUid.toString()
           else
            holder.mIdView.text = ""

        holder.mContentView.text = itemInfo.mName
        holder.mRevDnsView.text = itemInfo.getRevDnsText()

        // Sizes the icon at twice the text line height and keeps its aspect ratio. For example, a
        // line height of 40 and a 96x48 icon give a width of 40*96/48 = 80, so the view is
        // 160x80. Every bind sets the size, as holders are recycled.
        val iconWidth = holder.mContentView.lineHeight * itemInfo.mIcon.intrinsicWidth / itemInfo.mIcon.intrinsicHeight
        holder.mIconView.layoutParams.height = holder.mContentView.lineHeight * 2
        holder.mIconView.layoutParams.width = iconWidth * 2

        holder.mIconView.setImageDrawable(itemInfo.mIcon)

        // The checked state is set on every bind because recycled switches keep the previous row's
        // state.
        holder.mIsSelectedView.isChecked = itemInfo.mIsSelectedCurrent
        // The switch flips its own checked state when clicked, so only the model and isChanged are
        // updated here; setting the listener again on each bind ties it to the current item.
        holder.mIsSelectedView.setOnClickListener {
            itemInfo.mIsSelectedCurrent = !itemInfo.mIsSelectedCurrent
            isChanged = true
        }

        // Holders are reused across separator and app rows, so both branches set every view's
        // visibility; neither branch can rely on what an earlier bind left.
        if (itemInfo.mType == InstalledAppInfo.AppInfoType.separator) {
            holder.mAppSeparatorTextView.text = itemInfo.mName
            holder.mIdView.visibility = View.GONE
            holder.mContentView.visibility = View.GONE
            holder.mRevDnsView.visibility = View.GONE
            holder.mIconView.visibility = View.GONE
            holder.mIsSelectedView.visibility = View.GONE

            // The separator text's parent layout is shown or hidden only when it is a
            // RelativeLayout.
            val view = holder.mAppSeparatorTextView.parent
            if (view is RelativeLayout)
                view.visibility = View.VISIBLE

        } else {
            holder.mIdView.visibility = View.VISIBLE
            holder.mContentView.visibility = View.VISIBLE
            holder.mRevDnsView.visibility = View.VISIBLE
            holder.mIconView.visibility = View.VISIBLE
            holder.mIsSelectedView.visibility = View.VISIBLE

            val view = holder.mAppSeparatorTextView.parent
            if (view is RelativeLayout)
                view.visibility = View.GONE
        }

        with(holder.mView) {
            tag = holder
            // A click on the row itself does not reach the switch, so this toggles the model and
            // updates the switch by hand.
            setOnClickListener{
                itemInfo.mIsSelectedCurrent = !itemInfo.mIsSelectedCurrent
                holder.mIsSelectedView.isChecked = itemInfo.mIsSelectedCurrent
                isChanged = true
            }
        }
    }

    override fun getItemCount(): Int {
        // Refresh the key snapshot that onBindViewHolder indexes into
        mKeysList = mValues.keys.toList()
        return mKeysList.size
    }

    /**
     * The views are looked up once through view binding and reused on every bind.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val binder = FragmentInstalledapplicationBinding.bind(mView)
        val mIdView: TextView = binder.installedApplicationUid
        val mContentView: TextView = binder.installedApplicationName
        val mRevDnsView: TextView = binder.installedApplicationRevDns
        val mIconView: ImageView = binder.installedApplicationIcon
        val mAppSeparatorTextView: TextView = binder.applicationsSeparator
        val mIsSelectedView: Switch = binder.switchInstalledApplication

        override fun toString(): String {
            return super.toString() + " '" + mContentView.text + "'"
        }
    }

    /**
     * Holds one list entry, where the original selection is fixed at construction and the current
     * one starts equal to it and flips on each tap.
     */
    class InstalledAppInfo {

        enum class AppInfoType { wildcard, notFound, userAvalable, systemAvailable, separator}

        val mName: String
        val mUid: Int
        val mRevDns: TreeSet<String>
        val mIcon: Drawable
        val mIsSelectedOriginal: Boolean
        val mType: AppInfoType

        var mIsSelectedCurrent = false

        constructor(uid: Int, name: String, rdns: String, icon: Drawable, type: AppInfoType, isSelectedOriginal: Boolean) {
            mName = name
            mUid = uid
            mIcon = icon
            mRevDns = TreeSet<String> ()
            mRevDns.add(rdns)
            mIsSelectedOriginal = isSelectedOriginal
            mIsSelectedCurrent = isSelectedOriginal
            mType = type
        }

        /**
         * Copies another entry but takes a new original selection and resets the current selection
         * to it.
         */
        constructor(app: InstalledAppInfo, isSelectedOriginal: Boolean) {
            mName = app.mName
            mUid = app.mUid
            mIcon = app.mIcon
            // The reverse DNS set is shared with the source entry
            mRevDns = app.mRevDns
            mIsSelectedOriginal = isSelectedOriginal
            mIsSelectedCurrent = isSelectedOriginal
            mType = app.mType
        }

        /**
         * Being a TreeSet, it drops duplicate names and keeps them sorted.
         */
        fun addRevDnsToList(rdns: String) { mRevDns.add(rdns) }

        fun addRevDnsToList(rdnsSet: Set<String>) {
            for (i in rdnsSet)
                addRevDnsToList(i)
        }

        /**
         * Joins the sorted names with newlines; for example, {"a.b", "c.d"} gives "a.b\nc.d", and
         * an empty set gives "".
         */
        fun getRevDnsText(): String {
            var text: String = ""
            for (i in mRevDns)
                if (text.length != 0)
                    text += "\n" + i
                else text = i
            return text
        }



    }
}
