/*
 * Edits one rule in a single-row list. getItemCount is always 1, and every bind loads the
 * listener's current rule. The row shows the rule's addresses, applications and ports as text and
 * its action in a spinner, where position 0 stands for isProcess. Save writes the fields back into
 * the rule and hands it to the listener. A copy taken at bind and refreshed after each save lets
 * Revert discard unsaved edits.
 */
package com.cyvania.proxifier;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

public class MyRuleRecyclerViewAdapter extends RecyclerView.Adapter<MyRuleRecyclerViewAdapter.ViewHolder> {

    private final RuleFragment.OnRulesInteractionListener mListener;

    public MyRuleRecyclerViewAdapter(RuleFragment.OnRulesInteractionListener listener) {
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_rule, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Rebinding reloads from the listener, so unsaved text in the fields is replaced by the
        // listener's current rule.
        holder.mItem = mListener.getCurrentRule();
        // A separate RuleItem built from mItem, kept as the state that Revert returns to.
        holder.mOriginalRule = new RulesContent.RuleItem(holder.mItem);
        holder.PrintTheRule();

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        private final EditText mAddresses;
        private final EditText mPorts;
        private final EditText mAppNameList;
        private final Button mSaveButton;
        private final Button mRevertButton;
        private final Spinner mActionSpinner;
        public RulesContent.RuleItem mItem;
        public RulesContent.RuleItem mOriginalRule;

        /**
         * Pushes mItem into the widgets. isProcess true selects spinner position 0 and false
         * selects position 1, the same mapping SaveTheRule reads back.
         */
        public void PrintTheRule()
        {
            String addressesText = mItem.addressesText();
            mAddresses.setText(addressesText);
            String appListText = mItem.applicationsText();
            mAppNameList.setText(appListText);
            String portsText = mItem.portsText();
            mPorts.setText(portsText);
            if (mItem.isProcess)
                mActionSpinner.setSelection(0);
            else
                mActionSpinner.setSelection(1);
        }

        /**
         * Parses the edited texts back into mItem in the order addresses, applications, ports,
         * then action. It then passes the updated rule to the listener.
         */
        public void SaveTheRule()
        {
            final String newAddresses = mAddresses.getText().toString();
            mItem.applyAddresses(newAddresses);
            final String newApps = mAppNameList.getText().toString();
            mItem.applyApplications(newApps);
            mItem.applyPorts(mPorts.getText().toString());
            mItem.isProcess = mActionSpinner.getSelectedItemPosition() == 0;
            mListener.setCurrentRule(mItem);
        }

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mAddresses = view.findViewById(R.id.targetAddresses);
            mAppNameList = view.findViewById(R.id.appName);
            mPorts = view.findViewById(R.id.targetPorts);
            mSaveButton = view.findViewById(R.id.buttonSaveRule);
            mRevertButton = view.findViewById(R.id.buttonReverRule);
            mActionSpinner = view.findViewById(R.id.spinnerRuleAction);
            mSaveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SaveTheRule();
                    // Refreshes the copy after saving, so a later Revert returns to the saved
                    // values and not those from bind.
                    mOriginalRule = new RulesContent.RuleItem(mItem);
                }
            });
            mRevertButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Replaces mItem with a fresh RuleItem built from the copy, so the copy object
                    // itself is never the one being edited.
                    mItem = new RulesContent.RuleItem(mOriginalRule);
                    PrintTheRule();
                }
            });
            Button installedAppsSelectionButton = view.findViewById(R.id.buttonShowInstalledApplicationsList);
            installedAppsSelectionButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Passes mItem's applications text, which reflects the last bind, save or
                    // revert, not unsaved edits in the field.
                    mListener.openInstalledApplicationsSelection(mItem.applicationsText());
                }
            });
        }

    }
}
