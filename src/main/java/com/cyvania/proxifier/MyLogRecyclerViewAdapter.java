/*
 * Lists log messages as single-line rows whose width grows to fit the longest line bound so far,
 * so long lines widen the list instead of wrapping. Each bind measures the row's text and widens
 * the row and the RecyclerView if they are narrower. When the RecyclerView itself had to grow, the
 * bind posts a full rebind to the main thread. The RecyclerView reference comes from
 * onAttachedToRecyclerView, so binding relies on attachment having happened first. The count is
 * two more than the number of messages, and those extra positions are bound blank.
 */
package com.cyvania.proxifier;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MyLogRecyclerViewAdapter extends RecyclerView.Adapter<MyLogRecyclerViewAdapter.ViewHolder> {

    /**
     * Set on attach and used by every bind to widen the list.
     */
    private RecyclerView mRecyclerView = null;
    /**
     * The caller's list, only read here, so new messages appear after the caller notifies the
     * adapter.
     */
    private final List<LogProcessor.LogMessage> mValues;
    private final LogFragment.OnListFragmentInteractionListener mListener;

    public MyLogRecyclerViewAdapter(List<LogProcessor.LogMessage> items, LogFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.fragment_log, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        if (position < mValues.size()) {
            holder.mItem = mValues.get(position);
            // Builds "[time] label - message". The " - " separator is dropped when the package
            // name is empty.
            final String lineText = "[" + holder.mItem.mTime + "] " + mListener.getApplicationLabel(holder.mItem.mPackageName) +
                    (holder.mItem.mPackageName.isEmpty() ? "" : " - ") + holder.mItem.mMessageText;
            final TextView textView = holder.mSingleLineText;
            // Pixel width of the text plus 40 px of slack. It sets the minimum width of the text
            // view and of the row.
            final int neededMinWidth = (int) textView.getPaint().measureText(lineText) +
                    40;
            holder.mSingleLineText.setText(lineText);
            // Error lines are semi-transparent red, and other lines are opaque grey.
            holder.mSingleLineText.setTextColor(holder.mItem.mIsError?0xa0ff0000:0xff7f7f7f);
            holder.mSingleLineText.setMinWidth(neededMinWidth);

            // hide the views not used by the single-line layout
            holder.mDateText.setVisibility(View.GONE);
            holder.mAppNameText.setVisibility(View.GONE);
            holder.mSingleLineText.setVisibility(View.VISIBLE);
            holder.mAppIcon.setVisibility(View.GONE);
            holder.mContentView.setVisibility(View.GONE);
            holder.mTimeText.setVisibility(View.GONE);
            holder.mShortAppName.setVisibility(View.GONE);

            // widen the item and the list to fit the line text
            mRecyclerView.invalidate();
            final ViewGroup.LayoutParams layoutParams = holder.mView.getLayoutParams();
            // Widths only grow. MATCH_PARENT and WRAP_CONTENT are negative constants, so the first
            // bind replaces them with a fixed pixel width.
            if (layoutParams.width < neededMinWidth) {
                layoutParams.width = neededMinWidth;
                holder.mView.setLayoutParams(layoutParams);
                holder.mView.invalidate();
                holder.mView.forceLayout();
                holder.mView.requestLayout();
            }

            final ViewGroup.LayoutParams layoutParams2 = mRecyclerView.getLayoutParams();
            // Once the list is as wide as the widest line bound, this branch stops running, and so
            // do the posted rebinds it starts.
            if (layoutParams2.width < neededMinWidth) {
                layoutParams2.width = neededMinWidth;
                mRecyclerView.setLayoutParams(layoutParams2);
                mRecyclerView.invalidate();
                mRecyclerView.forceLayout();
                mRecyclerView.requestLayout();
                // rebind all items on the main thread after the current layout pass
                final Handler mainHandler = new Handler(holder.mView.getContext().getMainLooper());
                // notifyDataSetChanged cannot be called while RecyclerView is binding or laying
                // out, hence the post. The adapter is read now and null-checked when the Runnable
                // runs.
                final RecyclerView.Adapter rvAdapter = mRecyclerView.getAdapter();
                final Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (rvAdapter != null) {
                            rvAdapter.notifyDataSetChanged();
                        }
                    }
                };
                mainHandler.post(myRunnable);
            }
        } else {
            // Trailing positions past the messages get blank text. mItem is not cleared here, so a
            // reused holder keeps its previous message object.
            holder.mSingleLineText.setText("");
            // hide the views not used by the single-line layout
            holder.mDateText.setVisibility(View.GONE);
            holder.mAppNameText.setVisibility(View.GONE);
            holder.mSingleLineText.setVisibility(View.VISIBLE);
            holder.mAppIcon.setVisibility(View.GONE);
            holder.mContentView.setVisibility(View.GONE);
            holder.mTimeText.setVisibility(View.GONE);
            holder.mShortAppName.setVisibility(View.GONE);
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null == holder.mItem)
                    return;
            }
        });
    }

    @Override
    public int getItemCount() {
        // Two positions beyond the message list, and both fall into the blank branch of
        // onBindViewHolder.
        return mValues.size() + 2;
    }

    /**
     * Holds the views of fragment_log. Only mSingleLineText is shown, and every bind hides the
     * rest.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mAppNameText;
        final TextView mSingleLineText;
        public final TextView mDateText;
        public final TextView mTimeText;
        public final TextView mContentView;
        public final TextView mShortAppName;
        public final ImageView mAppIcon;
        public LogProcessor.LogMessage mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mContentView = view.findViewById(R.id.logLineText);
            mDateText = view.findViewById(R.id.logDateText);
            mTimeText = view.findViewById(R.id.logTimeText);
            mShortAppName = view.findViewById(R.id.logAppShortName);
            mAppIcon = view.findViewById(R.id.logApplicationIcon);
            mAppNameText = view.findViewById(R.id.logAppName);
            mSingleLineText = view.findViewById(R.id.logLineTextSingleLine);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
