/*
 * Runs the main screen of an Android app: a VPN on/off switch, four tabs (log, connections,
 * statistics, rules), and a bridge to a native library that receives the proxy, rule and settings
 * values and returns statistics and live connection data. onCreate builds the UI, pushes the
 * stored configuration to native code, registers a status receiver and a network callback, and
 * starts a one-second statistics timer and a log-draining thread. Both loops post their work to
 * the UI thread, wait for it, and skip it while canUpdateUI is false. Connections are kept in two
 * static uid-keyed maps that UpdateConnectionsList rebuilds and GetConnectionsAppsStatic copies
 * for display.
 */
package com.cyvania.proxifier;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.cyvania.proxifier.data.PrxUiResult;
import com.cyvania.proxifier.data.appConnectionsInformation;
import com.cyvania.proxifier.data.connectionInformation;
import com.cyvania.proxifier.data.model.ProxyData;
import com.cyvania.proxifier.data.model.ProxyStorage;
import com.cyvania.proxifier.data.model.RuleData;
import com.cyvania.proxifier.data.model.RuleStorage;
import com.cyvania.proxifier.data.model.SettingsData;
import com.cyvania.proxifier.data.model.SettingsStorage;
import com.cyvania.proxifier.helpers.NetworkReceiver;
import com.cyvania.proxifier.ui.ProxyEdit.ProxyEditActivity;
import com.cyvania.proxifier.ui.UpdateProxifierDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity
        extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        StatisticksFragment.OnFragmentInteractionListener,
        LogFragment.OnListFragmentInteractionListener,
        RuleFragment.OnRulesInteractionListener,
        ConnectionFragment.OnConnectionsFragmentInteractionListener{

    /**
     * These are request codes for createPendingResult and startActivityForResult, and
     * onActivityResult switches on them. The VPN consent screen uses the literal 1, so none of
     * these may be 1. The settings and rule codes share one branch there.
     */
    final int TASK_CODE_GET_VPN_STATUS = 2;
    final int TASK_CODE_EDIT_INSTALLED_APP = 3;
    final int TASK_CODE_EDIT_PROXY = 4;
    final int TASK_CODE_EDIT_SETTINGS = 5;
    final int TASK_CODE_EDIT_RULE = 6;
    final int TASK_CODE_UPDATE_DOWNLOAD = 7;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Kept in a field so onDestroy can unregister the same receiver object that onCreate
     * registered.
     */
    private BroadcastReceiver vpnStatusReceiver;
    /**
     * Static, so a timer started by an earlier instance of the activity is still reachable;
     * onCreate cancels it before scheduling a new one.
     */
    private static Timer mTimer = null;
    private StatisticsTimerTask mTimerTask = null;
    /**
     * True from onCreate or onResume until onPause. The log drain and the statistics task check
     * it, and skip touching views while the activity is paused. Writers and readers also
     * synchronize on the object itself around the check.
     */
    private final AtomicBoolean canUpdateUI = new AtomicBoolean(false);
    /**
     * Process-wide log processor obtained in onCreate; later calls to it (runLogThread,
     * setLogLevel) have no null check of their own.
     */
    private LogProcessor mLogProcessor = null;
    /**
     * Holds the app's own uid from ApplicationInfo. UpdateConnectionsList compares it with each
     * connection's uid.
     */
    private int mCurrentUserId = 0;

    /**
     * A dialog placed here is shown at the next onResume, under the canUpdateUI lock, and the
     * field is then cleared so it appears only once.
     */
    private UpdateProxifierDialogFragment mUpdateVersionDialog = null;

    /**
     * Held so onDestroy can dismiss open dialogs. Each dismiss listener resets its field to null,
     * and checkEnergyOptimization reads the battery field to decide whether to run the
     * background-data check at once.
     */
    private AlertDialog mDialogBatteryOptimization = null;
    private AlertDialog mDialogBackgroundDataRestriction = null;

    /**
     * Returns one ResolveInfo per activity that declares ACTION_MAIN with CATEGORY_LAUNCHER, so
     * only apps with a launcher entry appear, and an app with two such activities appears twice.
     */
    private List<ResolveInfo> getUserAvailableApplications(@NonNull PackageManager packageManager) {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        return packageManager.queryIntentActivities( intent, 0);
    }

    /**
     * Unlike the launcher query above, this lists every installed package visible to the caller,
     * with meta-data loaded.
     */
    private List<ApplicationInfo> getAllApplications(@NonNull PackageManager packageManager) {
        return packageManager.getInstalledApplications( PackageManager.GET_META_DATA );
    }

    static {
        // Loads the native library when the class is initialised, before any native method
        // declared below can run; if it cannot be found, class initialisation fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    /**
     * Only sends the start command. VPN consent must already be granted, which onVpnSwitch and the
     * request-code-1 branch of onActivityResult check before calling StartVpnService.
     */
    private void SendStartVpnServiceCommand() {
        ProxifierVpnService.SendStartVpnServiceCommand(getApplicationContext());
    }

    private void StartVpnService() {
        SendStartVpnServiceCommand();
        // The getStatus request carries a pending result for TASK_CODE_GET_VPN_STATUS. The
        // service's answer reaches onActivityResult and sets the switch, so the switch shows the
        // actual service state rather than the user's tap.
        Intent intent = new Intent(this, ProxifierVpnService.class).setAction("getStatus");
        intent.putExtra("pendingIntent", createPendingResult(TASK_CODE_GET_VPN_STATUS, intent, 0));
        startService(intent);
    }

    private void StopVpnService() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        // Stores the local time as a "yyyy-MM-dd HH:mm:ss" string under supportLastStopTime in the
        // default shared preferences before the stop command is sent.
        editor.putString("supportLastStopTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

        editor.apply();
        ProxifierVpnService.sendStopVpnCommand(this);

        Intent intent = new Intent(this, ProxifierVpnService.class)
                .setAction("getStatus");
        // Same status round trip as in StartVpnService, so the switch turns off only once the
        // service reports it has stopped.
        intent.putExtra("pendingIntent", createPendingResult(TASK_CODE_GET_VPN_STATUS, intent, 0));
        startService(intent);
    }

    /**
     * Restarts only when the service says it is running; otherwise the call does nothing. The
     * ResultReceiver's Handler is bound to the calling thread's Looper, so onReceiveResult runs on
     * that thread, here the UI thread.
     */
    private void RestartVpnService() {
        final MainActivity activity = this;
        ProxifierVpnService.sendGetVpnStatusCommand(this, new ResultReceiver(new Handler())
        {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                // The stop-then-start sequence needs both RESULT_OK and isVpnRunning true in the
                // reply; any other reply leaves the service as it is.
                if (resultCode == RESULT_OK && resultData.getBoolean("isVpnRunning")) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("supportLastStopTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

                    editor.apply();
                    // StopVpnService writes the stop time again and asks for a status update, and
                    // the start command follows straight after without waiting for the stop to
                    // finish.
                    StopVpnService();
                    SendStartVpnServiceCommand();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installs the crash handler before super.onCreate, so uncaught exceptions during state
        // restore reach it too. The previous handler is passed in, and the instanceof test keeps a
        // recreated activity from wrapping the handler a second time.
        Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        if ( !( crashHandler instanceof DefaultExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(crashHandler, getExternalFilesDir( null).getAbsolutePath()));
        }

        // The log root path must be set before LogProcessor.init or getInstance is called further
        // down.
        LogProcessor.setRootPath(getExternalFilesDir( null).getAbsolutePath());

        super.onCreate(savedInstanceState);

        // Notification channels exist only from API 26. The "foreground" channel has minimum
        // importance and no sound, so notifications posted to it stay silent.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(
                    "foreground", "foreground",
                    NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        assert (actionBar != null);
        actionBar.setDisplayShowTitleEnabled(false);

        // Create the adapter that will return a fragment for each of the four
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.mainViewContainer);
        // The adapter must be attached before setupWithViewPager, which reads the tab titles from
        // getPageTitle.
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.sliding_tabs);
        tabLayout.setTabMode( TabLayout.MODE_SCROLLABLE);
        tabLayout.setupWithViewPager( mViewPager);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's drawer icon to the drawer; syncState sets the icon to
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        final MainActivity activity = this;
        Switch onOff = findViewById(R.id.switchOnOff);
        // A click listener, not a checked-change listener, is used, so the setChecked calls made
        // from status replies and broadcasts never start or stop the service.
        onOff.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onVpnSwitch( view);
            }
        });

        // UI updates are enabled before the timer and the log thread are started at the end of
        // onCreate.
        synchronized ( canUpdateUI) {
            canUpdateUI.set( true);
        }

        ApplicationInfo applicationInfo = getApplicationInfo();
        mCurrentUserId = applicationInfo.uid;

        // Reuses the existing process-wide instance when there is one, and only initialises a new
        // one from the external files directory when there is not.
        if ( null == mLogProcessor) {
            mLogProcessor = LogProcessor.getInstance();
            if ( null == mLogProcessor) {
                if ( LogProcessor.init( getExternalFilesDir( null))) {
                    mLogProcessor = LogProcessor.getInstance();
                }
            }
        }

        SetBootDate( 0L);
        long bootTime = System.currentTimeMillis() / 1000;

        // The welcome banner is logged only when runLogThread returns true; onResume calls it
        // again but ignores the result, so the banner appears only from here.
        if ( mLogProcessor.runLogThread(this, false)) {
            LogProcessor.L(LogProcessor.N().M(" "));
            LogProcessor.L(LogProcessor.N().M("\t    Welcome to Proxifier v", "1.06 Beta"));
            LogProcessor.L(LogProcessor.N().M(" "));
        }
        // The stored proxy, rule and settings values are pushed to the native library before the
        // service's status is asked for.
        loadProxy();
        loadRulesAndSettings();

        // Only logs the state here. The interactive prompt comes from checkEnergyOptimization in
        // onResume.
        if ( MainActivity.isBatteryOptimizingIgnored(this)) {
            LogProcessor.L(LogProcessor.N().V("Battery optimization for Proxifier disabled"));
        } else {
            LogProcessor.L(LogProcessor.N().E("Please disable battery optimization for Proxifier app to avoid disruptions."));
        }

        // Handles "vpnStatus" broadcasts by setting the switch from the "isRunning" extra, which
        // is read as false when missing. onDestroy unregisters it.
        vpnStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isRunning = intent.getBooleanExtra( "isRunning", false);
                Switch onOff = findViewById(R.id.switchOnOff);
                assert ( onOff != null);
                onOff.setChecked( isRunning);
            }
        };

        registerReceiver( vpnStatusReceiver, new IntentFilter("vpnStatus"));

        // The first status request; the reply sets the switch through onActivityResult.
        Intent intent = new Intent(this, ProxifierVpnService.class).setAction("getStatus");
        intent.putExtra("pendingIntent", createPendingResult(TASK_CODE_GET_VPN_STATUS, intent, 0));
        startService(intent);

        if (null != mTimer)
            mTimer.cancel();

        mTimer = new Timer("Statistics Timer");
        mTimerTask = new StatisticsTimerTask();
        // The first run comes after 1 s. Timer.schedule with a period uses fixed delay, and each
        // run blocks until its UI work is done, so a slow update pushes the next tick back instead
        // of letting ticks pile up.
        mTimer.schedule(mTimerTask, 1000, 1000);

        ConnectivityManager conn = (ConnectivityManager)getSystemService( Context.CONNECTIVITY_SERVICE);

        // onAvailable does nothing. DNS servers reach the service either as two explicit strings,
        // or as the network and its LinkProperties, from which the service derives them.
        mNetworkReceiver = new NetworkReceiver<Network>( new NetworkReceiver.Callback() {

            @Override
            public void onAvailable(Network network) {
            }

            @Override
            public void onDnsServerUpdate(String dnsServer1, String dnsServer2) {
                ProxifierVpnService.SetDnsServer( dnsServer1, dnsServer2);
            }

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                ProxifierVpnService.updateDnsServers( MainActivity.this.getApplicationContext(), network, linkProperties);
            }
        }, this);
        // Registered for every network matched by a default NetworkRequest; onDestroy unregisters
        // the same callback object.
        conn.registerNetworkCallback(new NetworkRequest.Builder().build(), mNetworkReceiver);

        // Started last, after canUpdateUI is true and the pager adapter exists.
        processLogMessagesInThread();
    }
    /**
     * Declared after onCreate but assigned there. onDestroy needs this reference to unregister the
     * callback.
     */
    private NetworkReceiver mNetworkReceiver;

    @Override
    protected void onPause() {
        super.onPause();

        // While this is false the timer keeps firing, but each tick and each log drain returns
        // without touching views.
        synchronized (canUpdateUI) {
            canUpdateUI.set( false);
        }
    }

    @Override
    protected void onResume() {
        if ( mLogProcessor != null) {
            // Restarts the log thread if needed; the return value is ignored here.
            mLogProcessor.runLogThread( this, false);
        }

        synchronized ( canUpdateUI) {
            canUpdateUI.set( true);
            if ( null != mUpdateVersionDialog) {
                mUpdateVersionDialog.show(getSupportFragmentManager(), "Proxifier update");
                mUpdateVersionDialog = null;
            }
        }

        checkEnergyOptimization();

        Intent intent = new Intent(this, ProxifierVpnService.class)
                .setAction("getStatus");
        intent.putExtra("pendingIntent", createPendingResult(TASK_CODE_GET_VPN_STATUS, intent, 0));
        // The switch is refreshed at every resume, because the service may have started or stopped
        // while the activity was in the background.
        startService(intent);

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog windows are not left attached to a destroyed activity.
        if ( null != mDialogBatteryOptimization) {
            mDialogBatteryOptimization.dismiss();
            mDialogBatteryOptimization = null;
        }
        if ( null != mDialogBackgroundDataRestriction) {
            mDialogBackgroundDataRestriction.dismiss();
            mDialogBackgroundDataRestriction = null;
        }
        // What onCreate registered and started is released, so a recreated activity holds the
        // only receiver, network callback and timer.
        unregisterReceiver( vpnStatusReceiver);
        ((ConnectivityManager)getSystemService( Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback( mNetworkReceiver);
        if (null != mTimer)
            mTimer.cancel();
    }

    @Override
    protected void onActivityResult(int request_code, int result_code, Intent data) {
        // Request code 1 is the VPN consent screen started by onVpnSwitch. The service starts only
        // if the user approved; after a refusal, the status reply already requested by onVpnSwitch
        // turns the switch back off.
        switch (request_code) {
            case 1:
                if (result_code == RESULT_OK) {
                    StartVpnService();
                }
                break;
            case TASK_CODE_GET_VPN_STATUS: {
                // A reply without the isVpnRunning extra is read as false, so the switch shows
                // off.
                boolean isVpnRunning = data.getBooleanExtra("isVpnRunning", false);
                Switch onOff = findViewById(R.id.switchOnOff);
                if (onOff != null) {
                    onOff.setChecked(isVpnRunning);
                }
            }
            break;
            case TASK_CODE_EDIT_INSTALLED_APP: {
                // The application picker reports a change with result code 1, not RESULT_OK (-1).
                // The returned text replaces the rule's application list in preferences, and the
                // rules list is redrawn only if its RecyclerView is currently in the pager.
                if (result_code == 1) {
                    RulesContent.RuleItem item = getCurrentRule();
                    String newApplicationsString = data.getStringExtra("applicationsText");
                    item.applyApplications( newApplicationsString);
                    setCurrentRule( item);

                    final View rulesList = mViewPager.findViewById(R.id.listRules);
                    if (rulesList instanceof RecyclerView) {
                        RecyclerView recyclerView = (RecyclerView) rulesList;
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            }
            break;
            case TASK_CODE_UPDATE_DOWNLOAD: {
                // This branch opens the product web page in a browser whatever the result code is.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.proxifier.com"));
                startActivity(browserIntent);
            }
            break;
            case TASK_CODE_EDIT_PROXY:
                // The proxy is reloaded into native code only when the editor returns RESULT_OK; a
                // cancelled edit leaves the native values as they were.
                if ( result_code == RESULT_OK) {
                    loadProxy();
                }
                break;
            case TASK_CODE_EDIT_SETTINGS:
            case TASK_CODE_EDIT_RULE:
                // A settings edit or a rule edit reloads both rules and settings into native code.
                // Only a rule edit also restarts the VPN, and RestartVpnService does that only
                // when the VPN is running.
                if ( result_code == RESULT_OK) {
                    loadRulesAndSettings();
                    if ( request_code == TASK_CODE_EDIT_RULE) {
                        RestartVpnService();
                    }
                }
            break;
        }

        super.onActivityResult(request_code, result_code, data);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first, and only leaves the activity when the drawer is
        // already closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated. The method only fills the version TextView when a view with that id
        // is in the hierarchy, and returns true.
        TextView proxifierVersionView = findViewById(R.id.proxifierVersion);
        if (proxifierVersionView != null) {
            proxifierVersionView.setText("Proxifier v1.06 Beta");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings action is consumed without doing anything.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id)
        {
        case R.id.navHelp:
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.proxifier.com"));
            startActivity(browserIntent);
            break;
        // These two items end the app. The native item calls MakeNativeCrash. The Java item
        // divides an int by zero, which throws ArithmeticException on the UI thread and reaches
        // the default handler installed in onCreate.
        case R.id.crash_native:
            MakeNativeCrash( 0L);
            break;
        case R.id.crash_java :
            {
                int dividend = 5;
                int divisor = 0;
                int quotient = dividend / divisor;
                Log.d("Proxifier", "crash " + quotient);
            }
            break;
        case R.id.navSettings :
            {
                // Started for a result, so returning with RESULT_OK reloads rules and settings
                // into native code.
                Intent intent = new Intent(this, MainSettingsActivity.class);
                startActivityForResult(intent, TASK_CODE_EDIT_SETTINGS);
            }
            break;
        case R.id.navSupport :
            {
                Intent intent = new Intent(this, SupportActivity.class);
                startActivity(intent);
            }
            break;
        case R.id.navProxyEdit:
            {
                Intent intent = new Intent(this, ProxyEditActivity.class);
                // Started for a result, so a saved proxy is pushed to native code through
                // loadProxy.
                startActivityForResult(intent, TASK_CODE_EDIT_PROXY);
            }
            break;
        case R.id.navRuleEdit:
            {
                Intent intent = new Intent(this, RuleEditActivity.class);
                startActivityForResult(intent, TASK_CODE_EDIT_RULE);
            }
            break;
        case R.id.nav_stat:
            mViewPager.setCurrentItem( 0);
            break;
        }

        // The drawer closes after any item, including ids that the switch does not handle.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onFragmentInteraction() {
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Positions 0 to 3 must match getCount and getPageTitle.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            switch (position) {
            case 0: return new LogFragment();
            case 1: return new ConnectionFragment();
            case 2: return new StatisticksFragment();
            case 3: return RuleFragment.newInstance(1);
            }
            // Positions outside 0 to 3 return null; the pager only asks for positions below
            // getCount.
            return null;
        }

        @Override
        public int getCount() {
            // Show 4 total pages.
            return 4;
        }

        @Override
        public CharSequence getPageTitle ( int position) {
            switch (position) {
            case 0: return "Log";
            case 1: return "Connections";
            case 2: return "Statistics";
            case 3: return "Rules";
            }
            // Any position outside 0 to 3 gets an empty title.
            return "";
        }
    }

    /**
     * Each round posts the drain to the UI thread and waits for it to finish before sleeping 1 s.
     * At most one drain is ever queued, and rounds are at least a second apart. The thread ends
     * after the activity is destroyed.
     */
    private void processLogMessagesInThread() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    while ( !isDestroyed()) {
                        Callable<Void> callable = new Callable<Void>() {
                            @Override
                            public Void call() {
                                try {
                                    processLogMessages();

                                }
                                catch (Exception e) {
                                    // Exceptions from the drain are logged here and not stored in
                                    // the future, so future.get below returns normally.
                                    Log.e("Proxifier", e.getLocalizedMessage());
                                }
                                return null;
                            }
                        };
                        FutureTask future = new FutureTask(callable);
                        // The thread is never the UI thread, so runOnUiThread always posts the
                        // task instead of running it inline.
                        runOnUiThread( future);

                        try {
                            // Blocks this thread until the UI thread has run the drain.
                            // Interruption and execution errors are ignored, and the loop carries
                            // on.
                            future.get();
                        } catch (Exception e) {
                        }
                        SystemClock.sleep(1000);
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Runs on the UI thread. It moves every pending message from LogProcessor.mNewLogs into
     * LogFragment.mLogList and updates the adapter. It does nothing while paused, when there is no
     * adapter or log view, when nothing is pending, or while the list is animating; pending
     * messages stay queued for the next round.
     */
    private void processLogMessages() {
        synchronized (canUpdateUI) {
            if ( !canUpdateUI.get())
                return;
            // Holding the queue lock only for this check is enough, because the copy loop below
            // takes the lock again and also moves anything added in between.
            Boolean hasNewLogs = false;
            synchronized ( LogProcessor.mNewLogs) {
                hasNewLogs = !LogProcessor.mNewLogs.isEmpty();
            }
            MyLogRecyclerViewAdapter adapter = LogFragment.mAdapter;

            if ( null != adapter && hasNewLogs && ( null != LogFragment.mView && !LogFragment.mView.isAnimating())) {
                // oldCount is taken before the append, so the insert notice covers positions
                // oldCount to newCount - 1.
                int oldCount = LogFragment.mLogList.size();
                List<LogProcessor.LogMessage> newLogList = new ArrayList<LogProcessor.LogMessage>();
                synchronized (LogProcessor.mNewLogs) {
                    Iterator<LogProcessor.LogMessage> i = LogProcessor.mNewLogs.iterator();
                    while (i.hasNext()) {
                        LogProcessor.LogMessage logMessage = i.next();
                        newLogList.add( logMessage);
                        i.remove();
                    }
                }
                int newCount;
                synchronized (LogFragment.mLogList) {
                    LogFragment.mLogList.addAll( newLogList);
                    newCount = LogFragment.mLogList.size();
                    if ( null != adapter) {
                        adapter.notifyItemRangeInserted( oldCount, newCount - oldCount);
                    }

                    // Trimming starts only above 1000 entries and keeps the newest 900. For
                    // example, 1040 entries lose the oldest 140, and notifyItemRangeRemoved(0,
                    // 140) follows the insert notice. Lists of 901 to 1000 entries are left alone.
                    if (newCount > 1000) {
                        int removeCount = newCount - 900;
                        LogFragment.mLogList.subList( 0, removeCount).clear();
                        newCount -= removeCount;

                        if (null != adapter) {
                            adapter.notifyItemRangeRemoved(0, removeCount);
                        }
                    }
                }
                // newCount has already been reduced by any trim, so the scroll goes to the real
                // last item.
                if ( ( null != LogFragment.mView) && LogFragment.mAutoScroll ) {
                    assert(LogFragment.mView.getLayoutManager() instanceof LinearLayoutManager);
                    //noinspection ConstantConditions
                    ((LinearLayoutManager) LogFragment.mView.getLayoutManager()).scrollToPositionWithOffset(newCount - 1, 0);
                }
            }
        }
    }

    /**
     * Implemented in native-lib. The native side binds each method by its name and signature, so a
     * change to either here needs a matching change there.
     */
    public native static String GetStatisticsFromNative( boolean isUpdateInterfaceCounter);
    native private void TestNative();
    native private void SetProxyParamToNative(String type, String url, int port, String user, String password);
    native private boolean SetRule(
            boolean isProcess, String addresses, String ports);
    public native static boolean SetSettings(
            boolean resolveThroughProxy, boolean blockUdp, int logScreenLevel, int logFileLevel);
    native private String GetThreadStack( long threadID);
    native private void MakeNativeCrash( long arg);
    native private void SetBootDate( long bootSeconds);
    public native static String CheckRule(boolean isProcess, String addresses, String ports);

    /**
     * Each part applies only when its storage load returns Success; a failed load leaves the
     * earlier native values in place. SetRule's boolean result is ignored. The log levels go both
     * to the native side and to the Java log processor.
     */
    public void loadRulesAndSettings() {
        PrxUiResult<RuleData> rule = RuleStorage.Companion.load( this);
        if ( rule instanceof PrxUiResult.Success) {
            RuleData ruleData = ((PrxUiResult.Success<RuleData>) rule).getData();
            SetRule( ruleData.isProcess(), ruleData.addressesText(), ruleData.portsText());
        }

        PrxUiResult<SettingsData> settings = SettingsStorage.Companion.load( this);
        if ( settings instanceof PrxUiResult.Success) {
            SettingsData settingsData = ((PrxUiResult.Success<SettingsData>) settings).getData();

            MainActivity.SetSettings(
                    settingsData.getResolveHostnamesThroughProxy(),
                    settingsData.getBlockUdp(),
                    settingsData.getLogScreenLevel(),
                    settingsData.getLogFileLevel());

            mLogProcessor.setLogLevel( settingsData.getLogScreenLevel(), settingsData.getLogFileLevel());
        }
    }

    /**
     * Any exception, and any load result other than Success, is ignored, so the native side then
     * keeps whatever proxy it had before.
     */
    public void loadProxy() {
        try {
            PrxUiResult<ProxyData> proxy = ProxyStorage.Companion.load( this);
            if ( proxy instanceof PrxUiResult.Success) {
                ProxyData data = ((PrxUiResult.Success<ProxyData>) proxy).getData();
                String proxyAddress = data.getProxyAddress();
                // The port goes through a string and back to an int; if parsing fails, port 0 is
                // passed on.
                String proxyPortString = "" + data.getProxyPort();
                int proxyPort = 0;
                try {
                    proxyPort = Integer.parseInt( proxyPortString);
                }
                catch ( Exception e) {
                }
                String proxyUser = data.getUsername();
                String proxyPassword = data.getPassword();

                SetProxyParamToNative( data.getProxyTypeName(), proxyAddress, proxyPort, proxyUser, proxyPassword);
            }
        }
        catch (Exception e)
        {
        }
    }

    public void onProxySave(View view) {
    }

    /**
     * Checked means start. VpnService.prepare returns an Intent when the user has not yet granted
     * consent; that screen is started with request code 1, and onActivityResult starts the service
     * on approval. Without an Intent, consent already exists and the service starts at once.
     */
    public void onVpnSwitch(View view) {
        Switch onOffSwitch = (Switch) view;
        if (onOffSwitch.isChecked()) {
            Intent intent = ProxifierVpnService.prepare(this);
            if (intent != null) {
                startActivityForResult(intent, 1);
            } else {
                StartVpnService();
            }
        } else {
            StopVpnService();
        }

        // The status request is sent after every tap, so the switch is corrected to the service's
        // real state even when consent is refused or the start fails.
        Intent intent = new Intent(this, ProxifierVpnService.class)
                .setAction("getStatus");
        intent.putExtra("pendingIntent", createPendingResult(TASK_CODE_GET_VPN_STATUS, intent, 0));
        startService(intent);
    }

    /**
     * Returns a new item read from the activity's own private preferences, using number 0. Changes
     * to it are not stored until setCurrentRule is called.
     */
    @Override
    public RulesContent.RuleItem getCurrentRule() {
        RulesContent.RuleItem item = new RulesContent.RuleItem();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        item.loadFromPreferences(settings, 0);

        return item;
    }

    @Override
    public void setCurrentRule(RulesContent.RuleItem item) {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // orderNumber is set to 0, the same number getCurrentRule passes when loading, so the
        // saved item is the one read back.
        item.orderNumber = 0;
        item.saveToPreferences(editor);

        editor.apply();
    }

    @Override
    public void openInstalledApplicationsSelection(String applicationsString) {
        // The current application text is handed to the picker, and its answer arrives under
        // TASK_CODE_EDIT_INSTALLED_APP.
        Intent intent = new Intent(this, InstalledApplicationsSelection.class);
        intent.putExtra("applicationsText", applicationsString);
        startActivityForResult(intent, TASK_CODE_EDIT_INSTALLED_APP);
    }

    /**
     * Static maps from uid to per-app connection data, one for proxied and one for direct traffic.
     * UpdateConnectionsList changes them on the UI thread; GetConnectionsAppsStatic copies them.
     * Changes to a map's entries lock that map, and changes to an app's connections lock the app
     * object.
     */
    private static final Map< Long, appConnectionsInformation> mConnectionsListProxy = new TreeMap<Long, appConnectionsInformation>();
    private static final Map< Long, appConnectionsInformation> mConnectionsListDirect = new TreeMap<Long, appConnectionsInformation>();

    /**
     * Called from the statistics task on the UI thread. Each native connection record fills
     * connectionData: [0] session id, [1] type, [2] uid, [3] target byte length, [4] upstream, [5]
     * downstream, [6] status byte length, [7] first event time, [8] last event time, [9..12]
     * linked sockets, [13] direct flag. Target and status text come back in the byte buffers.
     */
    public void UpdateConnectionsList() {
        long[] connectionData = new long[14];
        byte[] targetBuffer = new byte[300];
        byte[] statusBuffer = new byte[100];
        // Maps every currently known session id to its uid and container. Each session the native
        // side still reports is removed from it, and whatever is left is pruned at the end. A
        // session id present in both containers ends up pointing at the direct one, because that
        // loop runs second.
        Map< Long, Pair< Long, Map< Long, appConnectionsInformation>>> oldApps = new TreeMap<Long, Pair< Long, Map< Long, appConnectionsInformation>>>();
        for ( Map.Entry< Long, appConnectionsInformation> item : mConnectionsListProxy.entrySet()) {
            Long uid = item.getKey();
            Map<Long, connectionInformation> connections = item.getValue().getConnections();
            for ( Map.Entry<Long, connectionInformation> connection : connections.entrySet()) {
                oldApps.put( connection.getKey(), new Pair< Long, Map< Long, appConnectionsInformation>>( uid, mConnectionsListProxy));
            }
        }
        for ( Map.Entry< Long, appConnectionsInformation> item : mConnectionsListDirect.entrySet()) {
            Long uid = item.getKey();
            Map<Long, connectionInformation> connections = item.getValue().getConnections();
            for ( Map.Entry<Long, connectionInformation> connection : connections.entrySet()) {
                oldApps.put( connection.getKey(), new Pair< Long, Map< Long, appConnectionsInformation>>( uid, mConnectionsListDirect));
            }
        }
        // Enumeration starts from 0. Each call gets the previously returned id and returns the id
        // of the record it wrote into the buffers, which becomes that connection's key; -1 means
        // nothing was written.
        long sessionID = 0L;
        while ( true) {
            long connectionType;

            sessionID = GetCurrentConnections( sessionID, connectionData, targetBuffer, statusBuffer);

            if ( -1L == sessionID) {
                break;
            }

            oldApps.remove( sessionID);

            connectionType = connectionData[1];
            long uid = connectionData[2];
            boolean isDirectFlow = connectionData[13] != 0;
            // A type-4 connection owned by this app's own uid is filed as direct even when index
            // 13 is 0.
            if ( ( 4L == connectionType) && ( uid == mCurrentUserId)) {
                isDirectFlow = true;
            }
            Map< Long, appConnectionsInformation> container = isDirectFlow ? mConnectionsListDirect : mConnectionsListProxy;
            appConnectionsInformation application = container.get( uid);
            // An app's package name, label and icon are looked up only when its uid first shows up
            // in this container; later rounds reuse them.
            if ( null == application) {
                application = new appConnectionsInformation();
                application.setUid( uid);
                MainActivity.FillAppData( this, application);

                if ( isDirectFlow) {
                    synchronized ( mConnectionsListDirect) {
                        mConnectionsListDirect.put(uid, application);
                    }
                }
                else {
                    synchronized ( mConnectionsListProxy) {
                        mConnectionsListProxy.put(uid, application);
                    }
                }
            }

            Map<Long, connectionInformation> connections = application.getConnections();
            connectionInformation connection;

            connection = connections.get( sessionID);
            if ( null == connection) {
                connection = new connectionInformation();
                // Locks the app while inserting, because GetConnectionsAppsStatic reads an app's
                // connections under the same lock.
                synchronized ( application) {
                    connections.put(sessionID, connection);
                }
            }

            connection.setSessionId( connectionData[ 0]);
            connection.setType( connectionData[ 1]);
            connection.setUid( connectionData[ 2]);
            connection.setUpstreamData( connectionData[ 4]);
            connection.setDownstreamData( connectionData[ 5]);
            connection.setFirstEventTime( connectionData[ 7]);
            connection.setLastEventTime( connectionData[ 8]);
            connection.setLinkedSocketList( new Long[]{
                    connectionData[9], connectionData[10], connectionData[11], connectionData[12]});
            connection.setDirect( connectionData[ 13] != 0);
            try {
                String str;
                // The lengths at [3] and [6] are byte counts of UTF-8 text; 0 or a negative value
                // gives "". A length larger than the 300-byte or 100-byte buffer makes the String
                // constructor throw, and the catch stores "ex".
                long strSize = connectionData[ 3];
                if ( strSize > 0) {
                    str = new String( targetBuffer, 0, (int) strSize, "UTF-8");
                } else {
                    str = "";
                }

                connection.setTarget( str);
            }
            catch (Exception e)
            {
                connection.setTarget( "ex");
            }
            try {
                String str;
                long strSize = connectionData[ 6];
                if ( strSize > 0) {
                    str = new String( statusBuffer, 0, (int) strSize, "UTF-8");
                } else {
                    str = "";
                }

                connection.setStatus( str);
            }
            catch (Exception e)
            {
                connection.setStatus( "ex");
            }

            // A record with id 0 or less is stored and then ends the enumeration.
            if ( sessionID <= 0L) {
                break;
            }
        }

        // Drop connections that the native side no longer reports, and apps left without connections
        for ( Map.Entry< Long, Pair< Long, Map< Long, appConnectionsInformation>>> item : oldApps.entrySet()) {
            Long sessionId = item.getKey();
            Pair< Long, Map< Long, appConnectionsInformation>> info = item.getValue();

            // The app is looked up in the container the session was recorded in. The connection is
            // removed under the app's lock, and if that leaves the app empty, the app is removed
            // under the container's lock, taken inside the app's lock.
            appConnectionsInformation connection = info.second.get( info.first);
            if ( null != connection) {
                synchronized ( connection) {
                    connection.getConnections().remove( sessionId);
                    if ( connection.getConnections().isEmpty()) {
                        synchronized ( info.second) {
                            info.second.remove( info.first);
                        }
                    }
                }
            }
        }
    }

    @Override
    public Map<String, appConnectionsInformation> GetConnectionsApps( boolean isDirect) {
        return GetConnectionsAppsStatic( isDirect, true);
    }

    /**
     * Returns a new TreeMap ordered by a display key. With isFillConnections, each app copy gets
     * its own map holding references to the original connection objects, minus filtered ones.
     * Without it, the copy comes from copyInfo, and the app is kept only if copyInfo yields a
     * non-empty connection map.
     */
    public static Map<String, appConnectionsInformation> GetConnectionsAppsStatic( boolean isDirect, boolean isFillConnections) {
        Map<String, appConnectionsInformation> app = new TreeMap<String, appConnectionsInformation>();

        Map< Long, appConnectionsInformation> apps;
        if ( isDirect) {
            apps = mConnectionsListDirect;
        } else {
            apps = mConnectionsListProxy;
        }

        Map< Long, appConnectionsInformation> appsCopy;
        synchronized ( apps) {
            // The map is copied under its lock so the loop below never iterates a TreeMap while
            // UpdateConnectionsList is adding or removing entries.
            appsCopy = new TreeMap<Long, appConnectionsInformation>( apps);
        }

        for ( Map.Entry< Long, appConnectionsInformation> item : appsCopy.entrySet()) {
            appConnectionsInformation orgAppInformation = item.getValue();


            appConnectionsInformation appInformation;
            Map< Long, connectionInformation> connections = null;
            synchronized ( orgAppInformation) {
                if (isFillConnections) {
                    appInformation = orgAppInformation.copyWithoutConnections();
                    connections = orgAppInformation.getConnections();
                } else {
                    appInformation = orgAppInformation.copyInfo();
                }
            }
            // Sort key: labelled apps first, then package-only, then unnamed
            String appId;
            if ( appInformation.getRevDns() == null || appInformation.getRevDns().length() == 0) {
                appId = "z";
            } else {
                appId = appInformation.getLabel();
                if ( appId == null || appId.length() == 0) {
                    appId = "y_" + appInformation.getRevDns();
                } else {
                    appId = "a_" + appId;
                }
            }
            // The TreeMap sorts on this key. For example, uid 10087 with the label "Mail" gives
            // "a_Mail_10087"; with no label and package "com.example" it gives
            // "y_com.example_10087"; uid -2, whose RevDns is "", gives "z_-2".
            appId += "_" + appInformation.getUid();

            if ( isFillConnections  && connections != null) {
                for (Map.Entry<Long, connectionInformation> itemConnection : connections.entrySet()) {
                    connectionInformation originalConnection = itemConnection.getValue();
                    // Type-2 connections are dropped, as are targets ending in ":53", the DNS
                    // port. An empty target is kept.
                    if ( ( originalConnection.getType() == 2L)) {
                        continue;
                    }
                    String target = originalConnection.getTarget();
                    if ( target.endsWith( ":53")) {
                        continue;
                    }

                    appInformation.getConnections().put( itemConnection.getKey(), originalConnection);
                }
            }

            // Apps with no connection left after filtering are not returned at all, so the list
            // shows only apps with visible traffic.
            if (!appInformation.getConnections().isEmpty()) {
                app.put(appId, appInformation);
            }
        }

        return app;
    }

    /**
     * The uid is cast to int. 0, -1, -2 and -3 get fixed names without asking PackageManager.
     * Other uids use getNameForUid: a null result gives "Unknown_<uid>", and failed label or icon
     * lookups leave those fields unset.
     */
    public static void FillAppData( Context context, appConnectionsInformation appConnectionInfo) {
        switch ( (int) appConnectionInfo.getUid()) {
                case 0: appConnectionInfo.setRevDns("System"); break;
                case -1: appConnectionInfo.setRevDns("Unknown_-1"); break;
                case -2: appConnectionInfo.setRevDns(""); break;
                case -3: appConnectionInfo.setRevDns("Internal Resolve"); break;
                default:
                        PackageManager packageManager = context.getPackageManager();
                        String packageName = packageManager.getNameForUid((int) appConnectionInfo.getUid());
                        if ( null != packageName) {
                            appConnectionInfo.setRevDns( packageName);
                            try {
                                ApplicationInfo appInfo = packageManager.getApplicationInfo( packageName, PackageManager.GET_META_DATA);
                                String label = packageManager.getApplicationLabel(appInfo).toString();
                                appConnectionInfo.setLabel( label);
                            } catch ( Exception e) {
                            }
                            try {
                                Drawable icon = packageManager.getApplicationIcon(packageName);
                                appConnectionInfo.setIcon( icon);
                            } catch ( Throwable e) {
                            }
                        } else {
                            appConnectionInfo.setRevDns( "Unknown_" + appConnectionInfo.getUid());
                        }
            }
    }

    private native long GetCurrentConnections( long startSessionId, long[] connectionBuffer, byte[] targetBuffer, byte[] statusBuffer);

    /**
     * Same fixed names as FillAppData, but returns only the name, and also maps an empty package
     * name to "Unknown_<uid>".
     */
    public static String GetApplicationNameByUid( Context context, int uid) {
        switch ( uid) {
        case 0: return "System";
        case -1: return "Unknown_-1";
        case -2: return "";
        case -3: return "Internal Resolve";
        default:
            PackageManager packageManager = context.getPackageManager();
            String packageName = packageManager.getNameForUid( uid);
            if ( null != packageName && packageName.length() > 0) {
                return packageName;
            }
            return "Unknown_" + uid;
        }
    }

    @Override
    public Drawable getApplicationIcon(String packageName) {
        Drawable packageIcon = null;
        PackageManager packageManager = getPackageManager();

        // Returns null when the package cannot be found.
        try {
            packageIcon = packageManager.getApplicationIcon(packageName);
        }
        catch (Exception e) {
        }
        return packageIcon;
    }

    @Override
    public String getApplicationLabel(String packageName) {
        if ( packageName == "System") {
            return "System";
        } else
        if ( packageName.startsWith( "Unknown_")) {
            return packageName;
        } else
        if ( packageName == "") {
            return "";
        }

        // The package name is the fallback label when the package cannot be found.
        String packageLabel = packageName;
        PackageManager packageManager = getPackageManager();

        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            packageLabel = packageManager.getApplicationLabel(appInfo).toString();
        }
        catch (Exception e) {
        }
        return packageLabel;
    }

    /**
     * Static, so each prompt is considered at most once per process, even when the activity is
     * recreated.
     */
    private static boolean mIsBatteryOptimisationChecked = false;
    private static boolean mIsBackgroundDataRestrictionChecked = false;
    private static boolean mIsWelcomeShowed = false;

    public static boolean isBatteryOptimizingIgnored( Context context) {
        PowerManager pm = (PowerManager) context.getSystemService( Context.POWER_SERVICE);
        String packageName = context.getPackageName();

        // Reports whether the app is on the system's battery-optimization exemption list.
        return pm.isIgnoringBatteryOptimizations( packageName);
    }

    public static boolean isBackgroundDataRestriction( Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE);

        // ENABLED means Data Saver is on and this app is not exempt from it.
        return connectivityManager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    /**
     * Called at every onResume, but it runs only once per process. A battery-optimization dialog,
     * if shown, runs the background-data check when it is dismissed; otherwise that check runs at
     * the end of this method. The two dialogs therefore never show at the same time.
     */
    private void checkEnergyOptimization() {
        if ( mIsBatteryOptimisationChecked) {
            return;
        }

        mIsBatteryOptimisationChecked = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);

            if ( !isBatteryOptimizingIgnored( this)) {
                PackageManager mgr = getPackageManager();
                // The dialog is shown only if some activity can handle the settings intent, so it
                // never offers a screen that cannot open.
                if ( mgr.resolveActivity( intent, 0 ) != null) {
                    SharedPreferences prefs = getSharedPreferences( "Settings", MODE_PRIVATE);
                    // Both buttons store the "don't ask" checkbox. Closing the dialog by back or a
                    // tap outside stores nothing, so the question comes back in the next process.
                    if ( !prefs.getBoolean( "batteryOptimizationDontAsk", false)) {
                        LayoutInflater inflater = LayoutInflater.from( this);
                        final View view =
                                inflater.inflate( R.layout.energy_save_request, null, false);
                        final CheckBox checkboxDontAsk = view.findViewById(R.id.checkboxDontAsk);

                        mDialogBatteryOptimization = new AlertDialog.Builder( this)
                                .setView( view)
                                .setCancelable( true)
                                .setPositiveButton( android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        SharedPreferences prefs = getSharedPreferences( "Settings", MODE_PRIVATE);
                                        prefs.edit().putBoolean(
                                                "batteryOptimizationDontAsk", checkboxDontAsk.isChecked()).apply();

                                        // Opens the general battery-optimization list rather than
                                        // a request for this package alone.
                                        startActivity( intent);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        SharedPreferences prefs = getSharedPreferences( "Settings", MODE_PRIVATE);
                                        prefs.edit().putBoolean(
                                                "batteryOptimizationDontAsk", checkboxDontAsk.isChecked()).apply();
                                    }
                                })
                                .setOnDismissListener( new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // Runs for any kind of dismissal, including the one in
                                        // onDestroy, and then starts the background-data check.
                                        mDialogBatteryOptimization = null;
                                        checkBackgroundDataRestrictions();
                                    }
                                })
                                .create();
                        mDialogBatteryOptimization.show();
                    }
                }
            }
        }

        if (mDialogBatteryOptimization == null) {
            checkBackgroundDataRestrictions();
        }
    }

    private void checkBackgroundDataRestrictions() {
        if ( mIsBackgroundDataRestrictionChecked) {
            return;
        }

        mIsBackgroundDataRestrictionChecked = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The package: URI points the Data Saver exemption screen at this app.
            Intent intent = new Intent(android.provider.Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                    Uri.parse("package:" + this.getPackageName()));

            if ( isBackgroundDataRestriction( this)) {
                PackageManager mgr = getPackageManager();
                if ( mgr.resolveActivity( intent, 0 ) != null) {
                    // Any error while building or showing this dialog is written to the app log
                    // instead of propagating into onResume.
                    try {
                        SharedPreferences prefs = getSharedPreferences( "Settings", MODE_PRIVATE);
                        if ( !prefs.getBoolean( "backgroundDataRestrictionsDontAsk", false)) {
                            LayoutInflater inflater = LayoutInflater.from( this);
                            final View view =
                                    inflater.inflate( R.layout.background_data_restrictions, null, false);
                            final CheckBox cbDontAsk = view.findViewById(R.id.checkboxDontAsk);

                            mDialogBackgroundDataRestriction = new AlertDialog.Builder( this)
                                    .setView( view)
                                    .setCancelable( true)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Uses the "Settings" preferences captured from the
                                            // enclosing scope, the same file the battery prompt
                                            // uses.
                                            prefs.edit().putBoolean(
                                                    "backgroundDataRestrictionsDontAsk", cbDontAsk.isChecked()).apply();

                                            startActivity( intent);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            prefs.edit().putBoolean(
                                                    "backgroundDataRestrictionsDontAsk", cbDontAsk.isChecked()).apply();
                                        }
                                    })
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            mDialogBackgroundDataRestriction = null;
                                        }
                                    })
                                    .create();
                            mDialogBackgroundDataRestriction.show();
                        }
                    }
                    catch ( Throwable e) {
                        LogProcessor.L(LogProcessor.N().E(e.getLocalizedMessage(), "\n", e.getStackTrace()));
                    }
                }
            }
        }
    }

    /**
     * Runs on the Timer's own thread once per second. It fetches native statistics there, then
     * posts the view updates to the UI thread and waits for them.
     */
    class StatisticsTimerTask extends TimerTask {
        int count = 0;
        String threadText;
        @Override
        public void run() {
        // This early check avoids the native call while paused. The check is repeated on the UI
        // thread, because onPause can run between the two.
        synchronized ( canUpdateUI) {
            if ( !canUpdateUI.get())
                return;
        }
        final String statisticsText = GetStatisticsFromNative( false);

        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    synchronized ( canUpdateUI) {
                        if ( !canUpdateUI.get())
                            return null;

                        TextView statisticsTextView = findViewById(R.id.statisticsTextView);

                        if (statisticsText != null && statisticsTextView != null ) {
                            statisticsTextView.setText( statisticsText);
                        }

                        // The connection maps are rebuilt only while a view with id
                        // listConnections is in the hierarchy, so no enumeration happens while
                        // that page does not exist.
                        RecyclerView connectionsView = findViewById( R.id.listConnections);
                        if ( null != connectionsView) {
                            MainActivity.this.UpdateConnectionsList();
                            try {
                                RecyclerView.Adapter adapter = connectionsView.getAdapter();
                                // A missing adapter, or any failure while refreshing, is
                                // swallowed, so the statistics text update above still stands.
                                adapter.notifyDataSetChanged();
                            } catch ( Throwable e) {
                            }
                        }
                    }
                }
                catch (Exception e) {
                    Log.e("Proxifier", e.getLocalizedMessage());
                }
                return null;
            }
        };
        FutureTask future = new FutureTask(callable);
        runOnUiThread( future);

        try {
            // Blocks the Timer thread until the UI work has run. Timer runs its tasks on a single
            // thread, so the next tick cannot start before this one finishes; errors are ignored.
            future.get();
        } catch (Exception e) {
        }

    }
    };
}
