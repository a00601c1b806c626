/*
 * Shows a list of app connections in a RecyclerView, either as a single-column list or as a grid.
 * The column count goes from newInstance into the fragment's arguments bundle and is read back in
 * onCreate, so it survives the framework recreating the fragment. The host context must implement
 * the nested listener interface: onAttach stores it, onCreateView passes it to the adapter, and
 * onDetach clears it.
 */
package com.cyvania.proxifier;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvania.proxifier.data.appConnectionsInformation;

import java.util.Map;

public class ConnectionFragment extends Fragment {
    /**
     * Bundle key shared by newInstance and onCreate.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private OnConnectionsFragmentInteractionListener mListener;
    /**
     * Stays 1, a vertical list, when no arguments bundle was set.
     */
    private int mColumnCount = 1;

    public static ConnectionFragment newInstance(int columnCount) {
        ConnectionFragment fragment = new ConnectionFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connection_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            // Any count of 1 or less, including 0 or negative values, gives a linear list; 3 gives
            // a three-column grid.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            // onAttach runs before onCreateView in the fragment lifecycle, so the adapter gets the
            // host listener here rather than null.
            recyclerView.setAdapter(new MyAppConnectionsRecyclerViewAdapter(mListener,false));
        }
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnConnectionsFragmentInteractionListener) {
            mListener = (OnConnectionsFragmentInteractionListener) context;
        } else {
            // Throws as soon as the fragment is attached to a host that cannot supply icons and
            // connection data.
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
     * Implemented by the host: resolves an app icon from a package name, and returns connection
     * information keyed by string for the given boolean.
     */
    public interface OnConnectionsFragmentInteractionListener {
        public Drawable getApplicationIcon(String packageName);

        public Map<String, appConnectionsInformation> GetConnectionsApps(boolean allApps);
    }
}
