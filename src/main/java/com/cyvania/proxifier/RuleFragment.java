/*
 * Shows the list of rules in a RecyclerView whose layout depends on a column count passed in
 * through the fragment arguments. The hosting Activity must implement OnRulesInteractionListener:
 * onAttach captures it and onCreateView hands it to the adapter, which works because Android calls
 * onAttach before onCreateView. onDetach drops the reference so the fragment stops holding its
 * former host.
 */
package com.cyvania.proxifier;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RuleFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    private OnRulesInteractionListener mListener;

    public RuleFragment() {
    }

    /**
     * Stores the column count in the arguments Bundle rather than only in a field, so it survives
     * the fragment being recreated; onCreate reads it back.
     */
    public static RuleFragment newInstance(int columnCount) {
        RuleFragment fragment = new RuleFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the default of one column stays, giving a vertical list.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rule_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            // Zero, negative and one all give a single-column list; a count of 3 gives a
            // three-column grid.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            recyclerView.setAdapter(new MyRuleRecyclerViewAdapter(mListener));
        }
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throwing here fails at attach time instead of leaving the adapter with a null listener.
        if (context instanceof OnRulesInteractionListener) {
            mListener = (OnRulesInteractionListener) context;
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

    public interface OnRulesInteractionListener {
        RulesContent.RuleItem getCurrentRule();
        void setCurrentRule(RulesContent.RuleItem item);
        void openInstalledApplicationsSelection(String selectedApplications);
    }
}
