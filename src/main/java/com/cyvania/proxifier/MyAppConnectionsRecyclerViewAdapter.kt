/*
 * Feeds a RecyclerView of per-app connection groups. Each row shows an app's name, icon and
 * connection count, plus a nested list of its connections that can be collapsed. getItemCount
 * reloads the app map from the listener on every call, choosing direct or proxied apps by
 * mIsDirect, and caches its keys so onBindViewHolder can look up the map by position. One shared
 * click listener toggles a row's collapsed state. It finds that state through the view's tag,
 * which onBindViewHolder sets.
 */
package com.cyvania.proxifier

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyvania.proxifier.data.appConnectionsInformation
import com.cyvania.proxifier.databinding.FragmentAppConnectionsListBinding
import com.cyvania.proxifier.databinding.FragmentDirectConnectionsListBinding
import java.util.TreeMap


/**
 * mListener supplies the app map and is dereferenced with !! in getItemCount, so a null listener
 * throws there. mIsDirect picks which map is requested and is passed on to each nested connection
 * adapter.
 */
class MyAppConnectionsRecyclerViewAdapter(
    private val mListener: ConnectionFragment.OnConnectionsFragmentInteractionListener?,
    private val mIsDirect: Boolean) :
    RecyclerView.Adapter<MyAppConnectionsRecyclerViewAdapter.ViewHolderBase>() {

    /**
     * Common base so one adapter can hold both row kinds; mView is the row root used for binding,
     * tagging and clicks.
     */
    open inner class ViewHolderBase(val mView: View) : RecyclerView.ViewHolder(mView) {}

    inner class ViewHolderProxy(
        mView: View) : ViewHolderBase(mView) {
        /**
         * Binds the already-inflated row once, so the name and icon views are looked up when the
         * holder is created rather than on each bind.
         */
        val binder: FragmentAppConnectionsListBinding = FragmentAppConnectionsListBinding.bind(mView)
        val mAppName: TextView = binder.appConnectionName
        val mAppIcon: ImageView = binder.connectionAppGroupIcon

        override fun toString(): String {
            return super.toString()
        }
    }

    inner class ViewHolderDirect(
        mView: View) : ViewHolderBase(mView) {
        /**
         * A direct row keeps its collapse state in the holder, while a proxy row keeps it in its
         * item, so this flag stays with the holder when it is recycled to another position.
         */
        var mIsShortInUI = true

        override fun toString(): String {
            return super.toString()
        }
    }


    /**
     * Starts as an empty sorted map; getItemCount replaces it with whatever map the listener
     * returns.
     */
    private var mValuesProxy: Map<String, appConnectionsInformation> = TreeMap()
    /**
     * Position-to-key snapshot that must be rebuilt whenever mValuesProxy is replaced, or
     * onBindViewHolder would index a stale key list.
     */
    private var mKeysProxy = mValuesProxy.keys.toList()
    private val mColumnCount: Int = 1

    /**
     * With a map of 3 apps, positions 0 to 2 give type 0 (proxy row), and position 3 or higher
     * would give type 1.
     */
    override fun getItemViewType(position: Int): Int {
        if (position < mValuesProxy.size) {
            return 0
        } else {
            return 1
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int): ViewHolderBase {
        // Type 0 inflates the app-group layout and any other type the direct layout; the holder
        // class chosen here is what onBindViewHolder branches on.
        if (viewType == 0) {
            val binding = FragmentAppConnectionsListBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false)
            binding.listAppConnections.adapter?.notifyDataSetChanged()
            return ViewHolderProxy(binding.root)
        } else {
            val binding = FragmentDirectConnectionsListBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false)
            binding.listAppConnections.adapter?.notifyDataSetChanged()
            return ViewHolderDirect(binding.root)
        }
    }

    /**
     * One listener serves every row and picks what to toggle from the tag's type, so
     * onBindViewHolder must tag proxy rows with their item and direct rows with their holder.
     */
    private val mOnClickListener = View.OnClickListener { v ->
        if (v.tag is appConnectionsInformation) {
            // v is the row root because the listener is set on holder.mView, so binding it reaches
            // that row's own sub-views.
            val binding = FragmentAppConnectionsListBinding.bind(v)
            val item: appConnectionsInformation = v.tag as appConnectionsInformation
            // The flag is flipped on the item so it survives recycling; onBindViewHolder reads it
            // back when the row is bound again.
            item.isShortInUI.value = !item.isShortInUI.value
            if (item.isShortInUI.value) {
                binding.connectionAppVerticalLine.visibility = View.GONE
                binding.listAppConnections.visibility = View.GONE
                binding.appConnectionDropDown.setImageResource(R.drawable.baseline_expand_more_24)
            } else {
                binding.connectionAppVerticalLine.visibility = View.VISIBLE
                binding.listAppConnections.visibility = View.VISIBLE
                binding.appConnectionDropDown.setImageResource(R.drawable.baseline_expand_less_24)
            }
        } else if (v.tag is ViewHolderDirect) {
            val binding = FragmentDirectConnectionsListBinding.bind(v)
            val holder : ViewHolderDirect = v.tag as ViewHolderDirect
            holder.mIsShortInUI = !holder.mIsShortInUI
            if (holder.mIsShortInUI) {
                binding.connectionAppVerticalLine.visibility = View.GONE
                binding.listAppConnections.visibility = View.GONE
                binding.appConnectionDropDown.setImageResource(R.drawable.baseline_expand_more_24)
            } else {
                binding.connectionAppVerticalLine.visibility = View.VISIBLE
                binding.listAppConnections.visibility = View.VISIBLE
                binding.appConnectionDropDown.setImageResource(R.drawable.baseline_expand_less_24)
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolderBase, position: Int) {
        if (holder is ViewHolderProxy){
            // The position indexes the key list built by the latest getItemCount call, and !!
            // assumes that key is still in the map.
            val item = mValuesProxy[mKeysProxy[position]]!!
            val binding : FragmentAppConnectionsListBinding = FragmentAppConnectionsListBinding.bind(holder.mView)
            holder.mView.tag = item
            holder.mView.setOnClickListener(mOnClickListener)
            if (item.label.isNotEmpty()) {
                holder.mAppName.text = item.label
            } else {
                holder.mAppName.text = item.revDns
            }
            // Icon is 1.6 line heights tall; its width keeps the drawable's aspect ratio
            val icon = item.icon
            // Default width for the placeholder icon makes it square with the height set below;
            // for example, lineHeight 40 gives 64x64.
            var iconWidth = (holder.mAppName.lineHeight * 1.6).toInt()
            if (icon != null) {
                holder.mAppIcon.setImageDrawable(icon)
                // Scaled before the division, so a 48x64 icon with lineHeight 40 gives
                // 48*40*1.6/64 = 48 px wide, next to a 64 px height.
                iconWidth = (icon.intrinsicWidth * holder.mAppName.lineHeight * 1.6 / icon.intrinsicHeight).toInt()
            } else {
                holder.mAppIcon.setImageResource(R.drawable.ic_default_app_connection_icon)
            }
            holder.mAppIcon.layoutParams.height = (holder.mAppName.lineHeight * 1.6).toInt()
            holder.mAppIcon.layoutParams.width = iconWidth
            // Plural suffix: 1 gives "1 connection", while 0 or 2 give "0 connections" or "2
            // connections".
            binding.appConnectionShortInfo.text =
                String.format("%d connection%s", item.connections.size, if (item.connections.size == 1) "" else "s")
            with(binding.listAppConnections) {
                if (this is RecyclerView) {
                    // A new layout manager and nested adapter are made on every bind, since a
                    // recycled row may have shown another app's connections.
                    layoutManager = LinearLayoutManager(context)
                    adapter = MyConnectionRecyclerViewAdapter(item.uid, mIsDirect, item.connections)
                    adapter?.notifyDataSetChanged()
                    // Restores the collapsed or expanded look from stored state, because a
                    // recycled view may still show the previous row's state.
                    if (item.isShortInUI.value) {
                        this.visibility = View.GONE
                        binding.appConnectionDropDown.setImageResource(R.drawable.baseline_expand_more_24)
                        binding.connectionAppVerticalLine.visibility = View.GONE
                    } else {
                        this.visibility = View.VISIBLE
                        binding.appConnectionDropDown.setImageResource(R.drawable.baseline_expand_less_24)
                        binding.connectionAppVerticalLine.visibility = View.VISIBLE
                    }
                }
            }
        } else if (holder is ViewHolderDirect){
            val binding: FragmentDirectConnectionsListBinding = FragmentDirectConnectionsListBinding.bind(holder.mView)
            // The holder itself is the tag so the click listener can flip its mIsShortInUI.
            holder.mView.tag = holder
            holder.mView.setOnClickListener(mOnClickListener)
            binding.directConnectionShortInfo.text =
                String.format("%d connection%s", -1, "s")
            with(binding.listAppConnections) {
                if (this is RecyclerView) {
                    layoutManager = LinearLayoutManager(context)
                    adapter = MyAppConnectionsRecyclerViewAdapter(mListener, true)
                    adapter?.notifyDataSetChanged()
                    if (holder.mIsShortInUI) {
                        this.visibility = View.GONE
                        binding.appConnectionDropDown.setImageResource(R.drawable.baseline_expand_more_24)
                        binding.connectionAppVerticalLine.visibility = View.GONE
                    } else {
                        this.visibility = View.VISIBLE
                        binding.appConnectionDropDown.setImageResource(R.drawable.baseline_expand_less_24)
                        binding.connectionAppVerticalLine.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Besides counting, this refreshes the cached map and keys, so the data shown changes whenever
     * RecyclerView queries the count, for example after notifyDataSetChanged.
     */
    override fun getItemCount(): Int {
        if (mIsDirect) {
            mValuesProxy = mListener?.GetConnectionsApps(true)!!
            mKeysProxy = mValuesProxy.keys.toList()
            return mValuesProxy.size
        } else {
            mValuesProxy = mListener?.GetConnectionsApps(false)!!
            mKeysProxy = mValuesProxy.keys.toList()
            return mValuesProxy.size
        }
    }

}
