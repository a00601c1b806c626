/*
 * Shows a map of connection records as a RecyclerView list, one row per map key. getItemCount
 * copies the map's keys into a list, and onBindViewHolder finds each position's record through
 * that list, so the count must be taken before rows are bound. Each row shows a type letter, the
 * upstream and downstream byte counts scaled by TrafficStringFormatter, and the target.
 * Established connections also show the time since their first event, and every other status shows
 * its status text.
 */
package com.cyvania.proxifier;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvania.proxifier.data.connectionInformation;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class MyConnectionRecyclerViewAdapter extends RecyclerView.Adapter<MyConnectionRecyclerViewAdapter.ViewHolder> {

    private Long mUid;
    private boolean mIsDirect;
    /**
     * Key order of mConnectionsMap as copied by the last getItemCount call. It is null until that
     * call, and row positions index into it.
     */
    private List<Long> mConnectionsKeys;
    /**
     * Held by reference from the constructor, so later changes to the caller's map appear on the
     * next count and bind.
     */
    private Map<Long, connectionInformation> mConnectionsMap;

    public MyConnectionRecyclerViewAdapter(Long uid, boolean isDirect, Map<Long, connectionInformation> items)
    {
        this.mUid = uid; this.mIsDirect = isDirect; this.mConnectionsMap = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_connection, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Guards positions beyond the key list, for example a stale position after the list
        // shrank. The row then keeps whatever it showed before.
        if (position >= mConnectionsKeys.size())
            return;

        // A position maps to a key through the list, and the key maps to its record.
        holder.mItem = mConnectionsMap.get(mConnectionsKeys.get(position));
        holder.mSessionIdView.setText(String.format(Locale.getDefault(), "Session id: %d", holder.mItem.getSessionId()));
        holder.mTypeView.setVisibility(View.VISIBLE);
        // Type codes 1 and 2 show as the letters U and R. Code 4 gets T, but its label is hidden.
        // Any other code is shown as its number, so 6 shows "6".
        if (holder.mItem.getType() == 1)
            holder.mTypeView.setText("U");
        else if (holder.mItem.getType() == 4) {
            holder.mTypeView.setText("T");
            holder.mTypeView.setVisibility(View.GONE);
        } else if (holder.mItem.getType() == 2)
            holder.mTypeView.setText("R");
        else
            holder.mTypeView.setText(String.format(Locale.getDefault(),"%d", holder.mItem.getType()));
        holder.mAppUid.setText(String.format(Locale.getDefault(), "App UID: %d", holder.mItem.getUid()));
        holder.mUpstreamTransferred.setText(String.format(Locale.getDefault(), " %s", TrafficStringFormatter(holder.mItem.getUpstreamData())));
        holder.mDownstreamTransferred.setText(String.format(Locale.getDefault(), " %s", TrafficStringFormatter(holder.mItem.getDownstreamData())));
        // Both now and getFirstEventTime are treated as seconds. The difference goes back to
        // milliseconds so a Date at that offset from the epoch can be formatted as a duration, so
        // 125 s becomes "02:05".
        long now = new Date().getTime() / 1000;
        long lifeTimeSec = now - holder.mItem.getFirstEventTime();
        Date lifeTimeStamp = new Date(lifeTimeSec*1000);
        SimpleDateFormat timeFormatter = new SimpleDateFormat("mm:ss");
        // Durations from 3600 s get an hour field that counts whole hours, so 90000 s shows as
        // "25:00:00".
        if (lifeTimeSec>=3600)
            timeFormatter = new SimpleDateFormat(String.format(Locale.getDefault(), "%02d:mm:ss", lifeTimeSec / 3600));
        // With UTC, minutes and seconds come out as the raw duration even in zones whose offset is
        // not a whole hour.
        timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (holder.mItem.getStatus()!=null) {
            holder.mStatus.setText(holder.mItem.getStatus());
            // Established connections, matched in any letter case, show their age in place of the
            // status. Any other status shows its text and hides the age.
            if (holder.mItem.getStatus().compareToIgnoreCase("established") == 0) {
                holder.mStatus.setVisibility(View.GONE);
                holder.mLifeTime.setText(String.format(Locale.getDefault(), " %s", timeFormatter.format(lifeTimeStamp)));
                holder.mLifeTime.setVisibility(View.VISIBLE);
            } else {
                holder.mLifeTime.setVisibility(View.GONE);
                holder.mStatus.setVisibility(View.VISIBLE);
            }
        } else {
            // With no status the text is blanked and the age hidden, while the status view keeps
            // its previous visibility.
            holder.mStatus.setText("");
            holder.mLifeTime.setVisibility(View.GONE);
        }
        holder.mTarget.setText(holder.mItem.getTarget());
        // These views are filled above but always hidden in this row layout.
        holder.mAppName.setVisibility(View.GONE);
        holder.mAppIcon.setVisibility(View.GONE);
        holder.mAppUid.setVisibility(View.GONE);
        holder.mSessionIdView.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        if (mConnectionsMap == null)
            return 0;
        // Rebuilt on every count so it matches the map at the moment RecyclerView asks. Its order
        // is the map's iteration order.
        mConnectionsKeys = new ArrayList<Long>(mConnectionsMap.keySet());
        return mConnectionsKeys.size();
    }

    /**
     * Holds the row's views, looked up once from fragment_connection. mItem is the record last
     * bound to this row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mSessionIdView;
        public final TextView mUpstreamTransferred;
        public final TextView mDownstreamTransferred;
        public final TextView mStatus;
        public final TextView mLifeTime;
        public final TextView mTarget;
        public final TextView mTypeView;
        public final TextView mAppName;
        public final ImageView mAppIcon;
        public final TextView mAppUid;
        public connectionInformation mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mSessionIdView = view.findViewById(R.id.connectionSessionId);
            mTypeView = view.findViewById(R.id.connectionType);
            mAppUid = view.findViewById(R.id.connectionApplicationUid);
            mAppName = view.findViewById(R.id.connectionApplicationName);
            mTarget = view.findViewById(R.id.connectionTarget);
            mAppIcon = view.findViewById(R.id.connectionApplicationIcon);
            mUpstreamTransferred = view.findViewById(R.id.connectionUpstreamTransferred);
            mDownstreamTransferred = view.findViewById(R.id.connectionDownstreamTransferred);
            mLifeTime = view.findViewById(R.id.connectionLifeTime);
            mStatus = view.findViewById(R.id.connectionStatus);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * Picks decimals by magnitude so values keep about three significant digits. Below 10 it shows
     * exactly two (3.5 gives "3.50"), below 100 it shows one (12 gives "12.0"), and otherwise none
     * (512.4 gives "512").
     */
    private String TrafficStringFormatFloat(float numberFloat)
    {
        DecimalFormat df;
        if (numberFloat<10) {
            df = new DecimalFormat("#.##");
            df.setMinimumFractionDigits(2);
        } else if (numberFloat <100) {
            df = new DecimalFormat("##.#");
            df.setMinimumFractionDigits(1);
        } else {
            df = new DecimalFormat("###");
        }
        return df.format(numberFloat);
    }

    /**
     * Values below 9999 stay as whole bytes. Above that, the unit steps from KB to MB to GB
     * whenever the scaled value reaches 999, dividing by 1024 per step. For example, 10000 bytes
     * is 9.765625 KB and prints "9.77 KB". 1022976 bytes is exactly 999 KB, so it moves up to
     * 0.9756 MB and prints "0.98 MB".
     */
    private String TrafficStringFormatter(long number)
    {
        final float number2Kb = number/1024.0f;
        final float number2Mb = number/(1024.0f*1024.0f);
        // GB is the largest unit, so larger values print in full GB, for example "2048 GB".
        final float number2Gb = number/(1024.0f*1024.0f*1024.0f);

        if (number<9999L)
            return String.format(Locale.getDefault(), "%d B", number);
        else if (number2Kb<999)
            return TrafficStringFormatFloat(number2Kb) + " KB";
        else if (number2Mb<999)
            return TrafficStringFormatFloat(number2Mb) + " MB";
        else
            return TrafficStringFormatFloat(number2Gb) + " GB";
    }
}
