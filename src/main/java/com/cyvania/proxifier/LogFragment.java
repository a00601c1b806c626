/*
 * Shows log entries in a list and offers a popup menu to change the on-screen log level, copy or
 * share the whole log, clear it, or jump to the newest entry. The entries live in the static
 * mLogList, which the adapter shows directly; the static mAdapter and mView are set in
 * onCreateView and cleared in onDestroyView, so they are non-null only while the view exists.
 * mAutoScroll is switched by the scroll listener and by the "last" menu item. The hosting context
 * must implement OnListFragmentInteractionListener, which supplies application labels for copied
 * and shared text and is handed to the adapter.
 */
package com.cyvania.proxifier;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvania.proxifier.data.PrxUiResult;
import com.cyvania.proxifier.data.model.SettingsData;
import com.cyvania.proxifier.data.model.SettingsStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class LogFragment extends Fragment {

    /**
     * Bundle key that newInstance writes and onCreate reads back.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * A value of 1 or less gives a vertical list; anything larger gives a grid with that many
     * columns.
     */
    private int mColumnCount = 1;
    /**
     * Set in onAttach and cleared in onDetach, so it is null outside that span.
     */
    private OnListFragmentInteractionListener mListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public LogFragment() {
    }

    /**
     * Stores the column count in the argument bundle rather than a constructor argument, because
     * the fragment manager rebuilds fragments through the empty constructor and restores the
     * arguments.
     */
    @SuppressWarnings("unused")
    public static LogFragment newInstance(int columnCount) {
        LogFragment fragment = new LogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments the column count stays at its default of 1.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    /**
     * The adapter is given this very list object, so entries added or removed here appear only
     * after a matching notify call on mAdapter; the menu actions lock on this list while reading
     * or clearing it.
     */
    public static List<LogProcessor.LogMessage> mLogList = new ArrayList<>();
    /**
     * True means the list should follow the newest entry; kept static so the choice outlives the
     * view.
     */
    public static boolean mAutoScroll = true;
    /**
     * Static handles to the live adapter and list view, nulled in onDestroyView so a destroyed
     * view is not held.
     */
    public static MyLogRecyclerViewAdapter mAdapter = null;
    public static RecyclerView mView = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log_list, container, false);

        // The floating button opens the log menu anchored on itself.
        view.findViewById(R.id.logFloatingActionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createLogMenu(view);
            }
        });

        // Set the adapter
        RecyclerView rv = view.findViewById(R.id.listLog);
        // A missing list view (null) skips all list setup and still returns the inflated layout.
        if (rv instanceof RecyclerView) {
            Context context = view.getContext();
            mView = rv;
            if (mColumnCount <= 1) {
                rv.setLayoutManager(new LinearLayoutManager(context));
            } else {
                // GridLayoutManager extends LinearLayoutManager, so the casts to
                // LinearLayoutManager below hold for both layouts.
                rv.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            mAdapter = new MyLogRecyclerViewAdapter(mLogList, mListener);
            rv.setAdapter(mAdapter);

            // Restores the follow-newest behaviour when the view is recreated by jumping to the
            // last entry.
            if (mAutoScroll) {
                ((LinearLayoutManager) mView.getLayoutManager()).scrollToPositionWithOffset(mLogList.size() - 1, 0);
            }
            mView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // The decision is made only once scrolling has stopped; with 50 entries, a
                    // last visible position of 50 or more turns auto-scroll on and 49 or less
                    // turns it off.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        LinearLayoutManager myLayoutManager = (LinearLayoutManager) mView.getLayoutManager();
                        int lastVisibleItem = myLayoutManager.findLastVisibleItemPosition();

                        if (lastVisibleItem >= (mLogList.size())) {
                            mAutoScroll = true;
                        } else {
                            mAutoScroll = false;
                        }
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });

        }
        return view;
    }

    /**
     * Tells the adapter all its items are gone and detaches it before dropping the static
     * references; mLogList itself is kept, so the entries reappear in the next view.
     */
    @Override
    public void onDestroyView() {


        if (mAdapter != null) {
            mAdapter.notifyItemRangeRemoved(0, mAdapter.getItemCount());
            mAdapter = null;
        }
        if (mView != null) {
            mView.setAdapter(null);
            mView = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fails fast with a RuntimeException when the host does not implement the listener, since copy
     * and share depend on it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Builds the popup anchored on v, wires each menu item to its action, ticks the item matching
     * the current screen level and shows it.
     */
    public void createLogMenu(final View v) {

        // Captured for UpdateScreenLogLevel, which runs later inside the click listener.
        final Context context = getContext();
        PopupMenu popup = new PopupMenu(getContext(), v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.logMenuDebug:
                        UpdateScreenLogLevel(LogProcessor.LogLevel.logDebug);
                        break;
                    case R.id.logMenuVerbose:
                        UpdateScreenLogLevel(LogProcessor.LogLevel.logVerbose);
                        break;
                    case R.id.logMenuNormal:
                        UpdateScreenLogLevel(LogProcessor.LogLevel.logNormal);
                        break;
                    case R.id.logMenuErrorsOnly:
                        UpdateScreenLogLevel(LogProcessor.LogLevel.logError);
                        break;
                    // Builds one line per entry in the form "[time] label - text" while holding
                    // the list lock, so no entry is added mid-copy, then puts the text on the
                    // clipboard.
                    case R.id.logMenuCopy: {
                        String allLog = new String();
                        synchronized (mLogList) {
                            for (LogProcessor.LogMessage msg : mLogList) {
                                String appCaption = mListener.getApplicationLabel(msg.mPackageName);
                                allLog = allLog.concat("[" + msg.mTime + "]" + " " + appCaption + " - " + msg.mMessageText + "\n");
                            }
                        }
                        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Proxifier log", allLog);
                        clipboard.setPrimaryClip(clip);
                        break;
                    }
                    // Builds the same text as Copy and offers it through the system chooser as
                    // plain text.
                    case R.id.logMenuShare: {
                        String allLog = new String();
                        synchronized (mLogList) {
                            for (LogProcessor.LogMessage msg : mLogList) {
                                String appCaption = mListener.getApplicationLabel(msg.mPackageName);
                                allLog = allLog.concat("[" + msg.mTime + "]" + " " + appCaption + " - " + msg.mMessageText + "\n");
                            }
                        }

                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, allLog);
                        sendIntent.setType("text/plain");
                        startActivity(Intent.createChooser(sendIntent, "Share log"));
                        break;
                    }
                    // The size is read before clearing so the removal notice covers every old
                    // position, and both happen under the lock so no entry slips in between.
                    case R.id.logMenuClear: {
                        synchronized (mLogList) {
                            int oldSize = mLogList.size();
                            mLogList.clear();
                            mAdapter.notifyItemRangeRemoved(0, oldSize);
                        }
                        break;
                    }
                    // Jumps to the last entry and turns auto-scroll back on so new entries keep
                    // the view at the bottom.
                    case R.id.logMenuLast: {
                        synchronized (mLogList) {
                            int itemListSize = mLogList.size();
                            LinearLayoutManager myLayoutManager = (LinearLayoutManager) mView.getLayoutManager();

                            if (mView != null) {
                                myLayoutManager.scrollToPositionWithOffset(itemListSize - 1, 0);
                            }
                        }
                        mAutoScroll = true;
                        break;
                    }
                }
                return true;
            }

            // Applies the level to LogProcessor at once, then saves its ordinal through
            // SettingsStorage; only on a Success result are all four stored settings pushed to
            // MainActivity.SetSettings, while on failure the in-memory level still changes.
            private void UpdateScreenLogLevel(LogProcessor.LogLevel logLevel) {
                LogProcessor.getInstance().setScreenLevel(logLevel);
                PrxUiResult<SettingsData> result = SettingsStorage.Companion.setScreenLogLevel(context, logLevel.ordinal());
                if (result instanceof PrxUiResult.Success) {
                    SettingsData dataStore = ((PrxUiResult.Success<SettingsData>)result).getData();
                    MainActivity.SetSettings(dataStore.getResolveHostnamesThroughProxy(), dataStore.getBlockUdp(), dataStore.getLogScreenLevel(), dataStore.getLogFileLevel());
                }
            }
        });
        MenuInflater m = popup.getMenuInflater();
        m.inflate(R.menu.log_menu, popup.getMenu());

        // Group dividers are only available from Android P onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            popup.getMenu().setGroupDividerEnabled(true);
        }

        // Ticks the item for the current level; logDisabled matches no item, so nothing is ticked.
        LogProcessor.LogLevel screenLevel = LogProcessor.getInstance().mScreenLevel;

        switch (screenLevel) {
            case logDebug:
                popup.getMenu().findItem(R.id.logMenuDebug).setChecked(true);
                break;
            case logVerbose:
                popup.getMenu().findItem(R.id.logMenuVerbose).setChecked(true);
                break;
            case logNormal:
                popup.getMenu().findItem(R.id.logMenuNormal).setChecked(true);
                break;
            case logError:
                popup.getMenu().findItem(R.id.logMenuErrorsOnly).setChecked(true);
                break;
            default:
                break;
        }
        popup.show();
    }

    /**
     * getApplicationLabel turns a package name into the caption used in copied and shared text.
     */
    public interface OnListFragmentInteractionListener {
        String getApplicationLabel(String packageName);
        Drawable getApplicationIcon(String packageName);
    }
}
