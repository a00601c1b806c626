/*
 * Lets the user choose which installed applications a rule applies to, and returns the choice as
 * newline-separated text. onCreate collects launcher apps and all installed apps into two maps
 * keyed by package name, merges the overlap into the launcher map, and then builds the display map
 * from the incoming applicationsText extra. The display map is grouped into not-found, wildcard,
 * launcher and other sections by a digit prefix on its keys. The same map backs the adapter,
 * getCurrentApplicationsText, needSave and the saved result.
 */
package com.cyvania.proxifier;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.cyvania.proxifier.MyInstalledApplicationRecyclerViewAdapter.InstalledAppInfo;
import com.cyvania.proxifier.ui.SaveSettingsDialogFragment;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class InstalledApplicationsSelection extends AppCompatActivity {
    /**
     * Display map shown by the adapter. Its keys are "<section digit> <text>", and since TreeMap
     * sorts keys as strings, the digit groups entries into sections 0 to 3.
     */
    Map<String, InstalledAppInfo> mAppList = new TreeMap<>();
    /**
     * Apps with a launcher activity, keyed by package name.
     */
    Map<String, InstalledAppInfo> mUsedInstalledAppMap = new TreeMap<>();
    /**
     * Every installed app, keyed by package name; after onCreate it holds only apps that are not
     * in the launcher map.
     */
    Map<String, InstalledAppInfo> mSystemInstalledAppMap = new TreeMap<>();
    /**
     * Every installed package name. It is filled before the merge in onCreate and is used to tell
     * installed rules from missing ones.
     */
    Set<String> mAllInstalledAppSet = new TreeSet<String>();

    MyInstalledApplicationRecyclerViewAdapter mInstalledAppListAdapter = null;
    /**
     * Set once a pattern is added through the menu, so leaving the screen offers to save.
     */
    Boolean mIsPatternAdded = false;

    public static List<ResolveInfo> getUserAvailableApplications(PackageManager pm){
        // Matches activities that declare MAIN with the LAUNCHER category, that is, apps with a
        // launcher entry.
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        return pm.queryIntentActivities(mainIntent, 0);
    }

    public static List<ApplicationInfo> getAllApplications(PackageManager pm){
        return pm.getInstalledApplications(PackageManager.GET_META_DATA);
    }

    private void addApplicationInfoToMap(ApplicationInfo appi, Map<String, InstalledAppInfo> mapToInsert,
                                         InstalledAppInfo.AppInfoType type, PackageManager pm, boolean isSel) {
        String name = pm.getApplicationLabel(appi).toString();
        String packageName = appi.packageName;
        Drawable appIcon = pm.getApplicationIcon(appi);
        Integer uid = appi.uid;
        // A package seen again, for example one with two launcher activities, does not get a
        // second entry; its package name is passed to addRevDnsToList on the existing one.
        InstalledAppInfo ai = mapToInsert.get(packageName);
        if (ai == null) {
            mapToInsert.put(packageName, new InstalledAppInfo(uid, name, packageName, appIcon, type, isSel));
        } else {
            ai.addRevDnsToList(packageName);
        }

    }

    private void addResolvedApplicationsInfoToMap(List<ResolveInfo> loadedAppList, Map<String, InstalledAppInfo> mapToInsert,
                                                  PackageManager pm, boolean isSel) {
        for (ResolveInfo appiResolve: loadedAppList
        ) {
            // If the lookup throws, the package is gone and is skipped.
            ApplicationInfo appi;
            try {
                // Resolves the whole application from the package of each matched activity, so
                // that label, icon and uid come from the application.
                appi = pm.getApplicationInfo(appiResolve.activityInfo.packageName,
                        PackageManager.GET_META_DATA);
            } catch (Exception e) {
                continue;
            }

            addApplicationInfoToMap(appi, mapToInsert,
                    InstalledAppInfo.AppInfoType.userAvalable, pm, isSel);
        }
    }

    private void addApplicationsInfoToMap(List<ApplicationInfo> loadedAppList, Map<String, InstalledAppInfo> mapToInsert,
                                          PackageManager pm, boolean isSel) {
        for (ApplicationInfo appi : loadedAppList
        ) {
            addApplicationInfoToMap(appi, mapToInsert,
                    InstalledAppInfo.AppInfoType.systemAvailable, pm, isSel);
        }
    }

    /**
     * True when a pattern was added, when the adapter reports a change, or when any entry's
     * current selection differs from its original one.
     */
    boolean needSave(){
        if (mIsPatternAdded)
            return true;
        if (mInstalledAppListAdapter.isChanged())
            return true;
        for(Map.Entry<String, InstalledAppInfo> ai: mAppList.entrySet()){
            if( ai.getValue().getMIsSelectedCurrent() != ai.getValue().getMIsSelectedOriginal())
                return true;
        }

        return false;
    }

    /**
     * Builds the rule text from the selected entries. A wildcard entry adds its name, which holds
     * the pattern, and any other entry adds all its reverse-DNS names. The TreeSet removes
     * duplicates and sorts, so selections yielding com.b and com.a produce "com.a\ncom.b".
     */
    String getCurrentApplicationsText(){
        Set<String> newRules = new TreeSet<>();
        for(Map.Entry<String, InstalledAppInfo> ai: mAppList.entrySet()){
            InstalledAppInfo ai_loc = ai.getValue();
            if (ai_loc.getMIsSelectedCurrent()){
                if(ai_loc.getMType() == InstalledAppInfo.AppInfoType.wildcard)
                    newRules.add(ai_loc.getMName());
                else
                    newRules.addAll(ai_loc.getMRevDns());
            }
        }

        String retVal = "";
        for(String rule: newRules){
            // The first rule starts the string and later ones are joined with newlines, so there
            // is no leading or trailing newline.
            if(retVal.contentEquals(""))
                retVal = rule;
            else
                retVal +=  "\n" + rule;
        }

        return retVal;
    }

    /**
     * Returns the text under the same applicationsText key that onCreate reads, with result code
     * 1, and closes the activity.
     */
    void onSaveFun(){
        String retVal = getCurrentApplicationsText();
        Intent intent = new Intent(InstalledApplicationsSelection.this, InstalledApplicationsSelection.class);
        intent.putExtra("applicationsText", retVal);
        InstalledApplicationsSelection.this.setResult(1, intent);
        InstalledApplicationsSelection.this.finish();
    }

    /**
     * Fills mAppList from rule text without clearing it, so a rebuild replaces entries that have
     * the same key and keeps the others. Rules are first split into those that match no installed
     * package and those that do.
     */
    void buildApplicationsList(String currentState){
        TreeSet<String> currentStateAppSet = RuleParser.parseApplicationsText(currentState);

        Set<String> setAppNotInstalled = new TreeSet<String>(currentStateAppSet);
        // Leaves only rules that are not an installed package name: if the parsed set is {com.a,
        // com.b} and only com.a is installed, com.b remains.
        setAppNotInstalled.removeAll(mAllInstalledAppSet);
        if(!setAppNotInstalled.isEmpty()){
            boolean first = true;
            Iterator<String> i = setAppNotInstalled.iterator();
            while(i.hasNext()){
                String rule = i.next();
                // Non-wildcard leftovers go to the not-found section and are removed from the set,
                // so only wildcard patterns are left after the loop.
                if(!RuleParser.isApplicationsWildcard(rule)){
                    if(first){
                        first = false;
                        // The section header is added only once, before the first not-found rule.
                        mAppList.put("0 0", new InstalledAppInfo(-1, "Not found", "",
                                getDrawable(R.drawable.ic_default_app_connection_icon),
                                InstalledAppInfo.AppInfoType.separator, true));
                    }
                    // Key 0 with a uid of -1 marks an entry with no installed app; it starts
                    // selected because it came from the current rules.
                    InstalledAppInfo ai = new InstalledAppInfo(-1, rule, rule,
                            getDrawable(R.drawable.ic_default_app_connection_icon),
                            InstalledAppInfo.AppInfoType.notFound, true);
                    mAppList.put("0 " + ai.getRevDnsText(), ai);

                    i.remove();
                }
            }
            // Whatever remains are wildcard patterns
            if(!setAppNotInstalled.isEmpty()){
                mAppList.put("1 0", new InstalledAppInfo(-1, "Wildcard", "",
                        getDrawable(R.drawable.ic_default_app_connection_icon),
                        InstalledAppInfo.AppInfoType.separator, true));

                for(String rule:setAppNotInstalled){
                    // The subtitle shows how many installed package names the pattern matches,
                    // counted against the full installed set.
                    String matchCountText = RuleParser.countWildcardMatch(rule, mAllInstalledAppSet) + " application(s) match this rule";
                    InstalledAppInfo ai = new InstalledAppInfo(-1, rule, matchCountText,
                            getDrawable(R.drawable.ic_default_app_connection_icon),
                            InstalledAppInfo.AppInfoType.wildcard, true);
                    mAppList.put("1 " + rule, ai);
                }
            }
        }

        mAppList.put("2 0", new InstalledAppInfo(-1, "User-available", "",
                getDrawable(R.drawable.ic_default_app_connection_icon),
                InstalledAppInfo.AppInfoType.separator, true));
        // Each launcher app is copied into section 2 and pre-selected when at least one of its
        // reverse-DNS names appears in the parsed rules.
        for (Map.Entry<String, InstalledAppInfo> ai : mUsedInstalledAppMap.entrySet()) {
            InstalledAppInfo ai_loc = ai.getValue();
            Set<String> matchedRuleSet = new HashSet<String>(ai_loc.getMRevDns());
            matchedRuleSet.retainAll(currentStateAppSet);
            boolean allRulesMatched = !matchedRuleSet.isEmpty();
            mAppList.put("2 " + ai_loc.getRevDnsText(), new InstalledAppInfo(ai_loc, allRulesMatched));
        }

        mAppList.put("3 0", new InstalledAppInfo(-1, "System-available", "",
                getDrawable(R.drawable.ic_default_app_connection_icon),
                InstalledAppInfo.AppInfoType.separator, true));
        // Same as above for the remaining installed apps, in section 3.
        for (Map.Entry<String, InstalledAppInfo> ai : mSystemInstalledAppMap.entrySet()) {
            InstalledAppInfo ai_loc = ai.getValue();
            Set<String> matchedRuleSet = new HashSet<String>(ai_loc.getMRevDns());
            matchedRuleSet.retainAll(currentStateAppSet);
            boolean allRulesMatched = !matchedRuleSet.isEmpty();

            mAppList.put("3 " + ai_loc.getRevDnsText(), new InstalledAppInfo(ai_loc, allRulesMatched));
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installed_applications_selection);


        try {
            Toolbar toolbar = findViewById(R.id.installedAppToolBar);
            toolbar.setTitle("Applications");
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            setSupportActionBar(toolbar);
            // Any exception while setting up the toolbar is logged and ignored, so the list is
            // still built.
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            Log.v("Proxifier", e.getLocalizedMessage());
        }

        PackageManager pm = getPackageManager();
        // Both lookups start unselected; selection is decided later from the incoming rules in
        // buildApplicationsList.
        addResolvedApplicationsInfoToMap(InstalledApplicationsSelection.getUserAvailableApplications(pm), mUsedInstalledAppMap,
                pm, false);
        addApplicationsInfoToMap(InstalledApplicationsSelection.getAllApplications(pm), mSystemInstalledAppMap,
                pm, false);

        // Taken before the merge below, so the set holds every package from both maps.
        mAllInstalledAppSet.addAll(mSystemInstalledAppMap.keySet());
        mAllInstalledAppSet.addAll(mUsedInstalledAppMap.keySet());

        // Apps present in both maps are kept only in the user-available map
        for (Map.Entry<String, InstalledAppInfo> ai1 : mUsedInstalledAppMap.entrySet()) {
            if (mSystemInstalledAppMap.containsKey(ai1.getKey())) {
                // The system entry's reverse-DNS names are added to the launcher entry before the
                // system entry is removed, so buildApplicationsList still matches rules on both.
                ai1.getValue().addRevDnsToList(mSystemInstalledAppMap.get(ai1.getKey()).getMRevDns());
                mSystemInstalledAppMap.remove(ai1.getKey());
            }
        }

        Intent intent = getIntent();
        String currentApplicationsText = intent.getStringExtra("applicationsText");
        // Must run after both maps and mAllInstalledAppSet are filled, because it reads all three.
        buildApplicationsList(currentApplicationsText);

        RecyclerView recyclerView = findViewById(R.id.listInstalledApplications);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is given mAppList itself, so later rebuilds become visible after
        // notifyDataSetChanged.
        mInstalledAppListAdapter = new MyInstalledApplicationRecyclerViewAdapter(mAppList);
        recyclerView.setAdapter(mInstalledAppListAdapter);

        TextView currentlySelectedApplicationsText = findViewById(R.id.currentlySelectedApplicationsText);
        currentlySelectedApplicationsText.setText(currentApplicationsText);

        Button saveButtonApplications = findViewById(R.id.buttonApplicationsSave);
        saveButtonApplications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveFun();
            }
        });

        ImageButton buttonApplicationsMenu = findViewById(R.id.buttonApplicationsMenu);
        AppCompatActivity activity = this;
        buttonApplicationsMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(activity, v);
                MenuItem menuPat = popup.getMenu().add("Add application pattern");
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if(item == menuPat){
                            TextInputLayout et = new TextInputLayout(activity);
                            final TypedValue value = new TypedValue ();
                            // Matches the dialog's horizontal padding to the theme's preferred
                            // dialog padding when the attribute resolves, and uses 5 px above and
                            // below.
                            if (activity.getTheme().resolveAttribute(R.attr.dialogPreferredPadding, value, true)) {
                                int padding = TypedValue.complexToDimensionPixelSize(value.data, activity.getResources().getDisplayMetrics());
                                et.setPadding(padding, 5, padding, 5);
                            }
                            EditText et2 = new EditText(activity);
                            et.setHint("Application Pattern");
                            et.addView(et2);
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle("Add application pattern");
                            builder.setMessage("* matches any characters\n? matches any single character\nExample: com.google.*\n").setView(et)
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                String newPattern = et.getEditText().getText().toString().trim();
                                                String currentText = InstalledApplicationsSelection.this.getCurrentApplicationsText();
                                                // The trimmed pattern is put in front of the current
                                                // selection text and the whole list is rebuilt, so
                                                // current selections are kept and the new pattern is
                                                // parsed together with them.
                                                InstalledApplicationsSelection.this.buildApplicationsList(newPattern + "\n" + currentText);
                                                mIsPatternAdded = true;
                                                recyclerView.getAdapter().notifyDataSetChanged();
                                            } catch (NullPointerException e) {
                                                dialog.cancel();
                                            }
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog addPatternAlertDialog = builder.create();
                            // Asks for the soft keyboard to be shown when the dialog opens, and
                            // the focus request below places the cursor in the pattern field.
                            addPatternAlertDialog.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                            addPatternAlertDialog.show();
                            et2.requestFocus();
                        }
                        return true;
                    }
                });
                popup.show(); //showing popup menu
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // With unsaved changes, a dialog offers to save, which returns the text as a result, or to
        // go back without saving. Each callback returns 0 for the dialog's callback type.
        if(needSave()){
            SaveSettingsDialogFragment saveSettingsDialogFragment =  new SaveSettingsDialogFragment(
                    () -> { onSaveFun(); return 0;},
                    () -> { InstalledApplicationsSelection.this.onBackPressed(); return 0;}
            );
            saveSettingsDialogFragment.show(getSupportFragmentManager(), "Save app list");
        }else
            InstalledApplicationsSelection.this.onBackPressed();
        // Returning true reports the up navigation as handled in both branches.
        return true;
    }

}
