/*
 * Runs a VPN that captures IPv4 traffic into a TUN interface and passes the interface's file
 * descriptor to the native engine. Commands reach onStartCommand as intents sent by the static
 * helpers. Start goes foreground, builds the interface from the stored settings and rule, starts
 * the engine and announces the state in a vpnStatus broadcast; stop, revoke and destroy undo these
 * steps. The static volatile mIsRunning is set only after the engine starts. It guards startVpn
 * and stopVpn against repeats, answers status requests and decides whether the service stops
 * itself.
 */
package com.cyvania.proxifier;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;

import androidx.core.app.NotificationCompat;

import com.cyvania.proxifier.data.PrxUiResult;
import com.cyvania.proxifier.data.model.RuleData;
import com.cyvania.proxifier.data.model.RuleStorage;
import com.cyvania.proxifier.data.model.SettingsData;
import com.cyvania.proxifier.data.model.SettingsStorage;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The VPN: takes the traffic of the applications chosen by the stored rule into a TUN interface
 * and runs the native engine on it. Commands arrive as intents: "start", "stop" and "getStatus".
 */
public class ProxifierVpnService extends VpnService {

    static {
        // Runs once when the class is initialized, before any native method below can be called.
        System.loadLibrary("native-lib");
    }

    private static final String ACTION_START = "start";
    private static final String ACTION_STOP = "stop";
    private static final String ACTION_GET_STATUS = "getStatus";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Static, so status replies and repeat-start checks see it whichever service instance set it.
     * Volatile makes a write visible to reads on other threads.
     */
    private static volatile boolean mIsRunning = false;
    /**
     * Open only between a successful establish and closeTun, which resets it to null.
     */
    private ParcelFileDescriptor mTun = null;

    private native boolean StartEngine(int tunFd);
    private native void StopEngine();
    /**
     * Static, so updateDnsServers can call it without a service instance.
     */
    public static native void SetDnsServer(String dnsServer1, String dnsServer2);

    public static void SendStartVpnServiceCommand(Context context) {
        context.startService(new Intent(context, ProxifierVpnService.class).setAction(ACTION_START));
    }

    public static void sendStopVpnCommand(Context context) {
        context.startService(new Intent(context, ProxifierVpnService.class).setAction(ACTION_STOP));
    }

    /**
     * The receiver gets RESULT_OK with "isVpnRunning" in the bundle.
     */
    public static void sendGetVpnStatusCommand(Context context, ResultReceiver resultReceiver) {
        Intent intent = new Intent(context, ProxifierVpnService.class).setAction(ACTION_GET_STATUS);
        // onStartCommand reads the receiver back under the same key and answers through it.
        intent.putExtra("resultReceiver", resultReceiver);
        context.startService(intent);
    }

    /**
     * Hands the first two DNS servers of the network to the engine.
     */
    public static void updateDnsServers(Context context, Network network, LinkProperties linkProperties) {
        List<InetAddress> servers = linkProperties.getDnsServers();
        // With fewer than two servers, the missing ones are passed as empty strings: one server
        // gives that address plus an empty second argument.
        SetDnsServer(servers.size() > 0 ? servers.get(0).getHostAddress() : "",
                servers.size() > 1 ? servers.get(1).getHostAddress() : "");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves action null, so no branch runs and only the stop check below
        // applies.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_START.equals(action)) {
            startVpn();
        } else if (ACTION_STOP.equals(action)) {
            stopVpn();
        } else if (ACTION_GET_STATUS.equals(action)) {
            // Two reply channels are handled, a PendingIntent extra and a ResultReceiver extra.
            // Each one present gets the same mIsRunning value; sendGetVpnStatusCommand sets only
            // the receiver.
            PendingIntent pendingIntent = intent.getParcelableExtra("pendingIntent");
            if (pendingIntent != null) {
                try {
                    pendingIntent.send(this, MainActivity.RESULT_OK, new Intent().putExtra("isVpnRunning", mIsRunning));
                } catch (PendingIntent.CanceledException e) {
                    LogProcessor.L(LogProcessor.N().D("Status request canceled"));
                }
            }
            ResultReceiver resultReceiver = intent.getParcelableExtra("resultReceiver");
            if (resultReceiver != null) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("isVpnRunning", mIsRunning);
                resultReceiver.send(MainActivity.RESULT_OK, bundle);
            }
        }
        // While no VPN runs, the service ends itself after each command. stopSelf(startId) stops
        // only if no later start request has arrived in the meantime.
        if (!mIsRunning) {
            stopSelf(startId);
        }
        // After the system kills the service, it is not restarted unless start requests are still
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        // Called when the VPN permission is withdrawn. The engine and interface are torn down
        // before the framework handles the revocation.
        stopVpn();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        stopVpn();
        super.onDestroy();
    }

    private void startVpn() {
        // A repeated start while running is ignored, so no second interface or engine is created.
        if (mIsRunning) {
            return;
        }
        Intent mainIntent = new Intent(this, MainActivity.class);
        Notification notification = new NotificationCompat.Builder(this, "foreground")
                .setSmallIcon(R.drawable.ic_default_app_connection_icon)
                .setContentTitle("Proxifier")
                .setContentText("VPN is running")
                .setContentIntent(PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build();
        // Goes foreground before the interface is built. On each failure path below,
        // stopForeground removes the notification again.
        startForeground(NOTIFICATION_ID, notification);

        try {
            Builder builder = new Builder();
            builder.setSession("Proxifier");
            builder.addAddress(InetAddress.getByName("10.0.8.1"), 32);
            builder.addRoute(InetAddress.getByName("0.0.0.0"), 0);

            // Without stored settings, no DNS server is set. A stored address that
            // InetAddress.getByName rejects throws into the catch below and aborts the start.
            PrxUiResult<SettingsData> settings = SettingsStorage.Companion.load(this);
            if (settings instanceof PrxUiResult.Success) {
                String dnsServer = ((PrxUiResult.Success<SettingsData>) settings).getData().getDnsServerAddress();
                builder.addDnsServer(InetAddress.getByName(dnsServer));
            }

            PrxUiResult<RuleData> rule = RuleStorage.Companion.load(this);
            if (rule instanceof PrxUiResult.Success) {
                RuleData ruleData = ((PrxUiResult.Success<RuleData>) rule).getData();
                // getRulePackages returns only installed packages, since the builder's allow and
                // deny calls throw for unknown names. If isProcess is true, only the listed apps
                // go through the VPN; if false, every app except them does. Each start uses one
                // mode, because the builder rejects mixing both. An empty list adds nothing, which
                // leaves every app routed.
                for (String packageName : getRulePackages(getPackageManager(), ruleData.applicationsText())) {
                    if (ruleData.isProcess()) {
                        builder.addAllowedApplication(packageName);
                    } else {
                        builder.addDisallowedApplication(packageName);
                    }
                }
            }

            // establish returns null when the app is not prepared for VPN use, which leads to the
            // error line below.
            mTun = builder.establish();
            // The engine gets the raw descriptor while mTun keeps ownership of it. mIsRunning is
            // set only after the engine reports success.
            if (mTun != null && StartEngine(mTun.getFd())) {
                mIsRunning = true;
                sendStatusBroadcast();
                return;
            }
            LogProcessor.L(LogProcessor.N().E("VPN could not be established"));
        } catch (Exception e) {
            LogProcessor.printException("VPN start failed: ", e);
        }
        // Shared cleanup for both failure paths. mIsRunning stays false, so onStartCommand then
        // stops the service.
        closeTun();
        stopForeground(true);
    }

    private void stopVpn() {
        if (!mIsRunning) {
            return;
        }
        // The engine is stopped before its descriptor is closed. The flag is cleared only after
        // teardown, just before the broadcast reports it.
        StopEngine();
        closeTun();
        stopForeground(true);
        mIsRunning = false;
        sendStatusBroadcast();
    }

    private void closeTun() {
        try {
            if (mTun != null) {
                mTun.close();
            }
        } catch (Exception e) {
            LogProcessor.printException("TUN close failed: ", e);
        }
        // Reset even when close fails, so a later closeTun does nothing.
        mTun = null;
    }

    private void sendStatusBroadcast() {
        // setPackage keeps the broadcast inside this app; receivers register for the vpnStatus
        // action and read isRunning.
        sendBroadcast(new Intent("vpnStatus").setPackage(getPackageName()).putExtra("isRunning", mIsRunning));
    }

    /**
     * The installed packages a rule's applications text names: wildcard entries expand to the
     * packages they match, names that are not installed are skipped.
     */
    static Set<String> getRulePackages(PackageManager packageManager, String applicationsText) {
        // Installed names go into a set so each rule entry is checked by lookup. TreeSet keeps the
        // result sorted and free of duplicates, so a package named directly and also matched by a
        // wildcard is added once.
        Set<String> installed = new TreeSet<>();
        for (ApplicationInfo applicationInfo : InstalledApplicationsSelection.getAllApplications(packageManager)) {
            installed.add(applicationInfo.packageName);
        }
        Set<String> packages = new TreeSet<>();
        for (String application : RuleParser.parseApplicationsText(applicationsText)) {
            if (RuleParser.isApplicationsWildcard(application)) {
                packages.addAll(RuleParser.getWildcardMatch(application, installed));
            } else if (installed.contains(application)) {
                packages.add(application);
            }
        }
        return packages;
    }

    /**
     * Called by the engine for each new flow; -1 when the owner can't be told.
     */
    int getConnectionOwnerUid(int protocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) {
        // ConnectivityManager.getConnectionOwnerUid exists only from Android Q (API 29).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return -1;
        }
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // The platform call throws SecurityException unless this app is the active VPN. That
            // exception, or a failure to parse an address, becomes -1.
            return connectivityManager.getConnectionOwnerUid(protocol,
                    new InetSocketAddress(InetAddress.getByName(sourceAddress), sourcePort),
                    new InetSocketAddress(InetAddress.getByName(destinationAddress), destinationPort));
        } catch (Exception e) {
            return -1;
        }
    }
}
