/*
 * VpnService that runs the tunnel. Any non-stop start intent puts the service in the foreground,
 * starts a network monitor and launches a ProtectSocksTask and a Tun2socksTask on new threads. The
 * stop action, onRevoke and onLowMemory tear these down and kill the process. The static
 * serviceRunning flag turns repeated starts and stops into no-ops. Bound clients get a binder
 * whose state() forwards to NativeTun2socks. NetworkConnectivityMonitor keeps the VPN's underlying
 * network set to the network the system reports.
 */
package com.example.hello_proxy_plugin.proxy;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.example.hello_proxy_plugin.R;
import com.ixdaro.core.tun2socks.NativeTun2socks;
import com.ixdaro.core.tun2socks.aidl.AidlService;

public class SpeedService extends VpnService {

    /**
     * Static and volatile so that every thread sees one value; it lives in process memory, so
     * killing the process resets it.
     */
    public static volatile boolean serviceRunning = false;

    public ConnectivityManager connectivityManager;

    public NetworkConnectivityMonitor networkConnectivityMonitor;
    /**
     * Marks a successful registration, so unregistering happens only after one.
     */
    public boolean networkConnectivityMonitorStarted = false;

    public ProtectSocksTask protectSocksTask;

    public Tun2socksTask tun2socksTask;

    /**
     * Holds the argument Bundle from the latest start intent; it is read only when startService
     * actually starts the tasks.
     */
    public Bundle bundle;

    /**
     * Built in onCreate, before any start command, so startForeground always has it.
     */
    public Notification notification;

    public final IBinder binder = new AidlService.Stub() {
        @Override
        public boolean state() {
            return NativeTun2socks.state();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        createNotification();
        this.connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        this.networkConnectivityMonitor = new NetworkConnectivityMonitor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop action is checked first. A null intent, which the system delivers when it
        // restarts a sticky service, neither stops nor starts anything.
        if (intent != null && "tun2socks_sample_stop".equals(intent.getAction())) {
            stopService();
            return START_NOT_STICKY;
        }
        if (intent != null) {
            this.bundle = intent.getBundleExtra("argument");
            startService();
        }
        return START_STICKY;
    }

    @Override
    public void onRevoke() {
        stopService();
    }

    @Override
    public void onLowMemory() {
        stopService();
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    public final void createNotification() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        // Creating a channel that already exists only updates it, so running this on each onCreate
        // does no harm.
        NotificationChannelCompat channel = new NotificationChannelCompat.Builder("vpn_service", NotificationManager.IMPORTANCE_DEFAULT).setName("Vpn service").build();
        manager.createNotificationChannel(channel);
        Intent stopIntent = new Intent(this, SpeedService.class);
        stopIntent.setAction("tun2socks_sample_stop");
        PendingIntent stopPendingIntent = null;
        // From O on, the stop action is sent through getForegroundService. The two PendingIntents
        // use request codes 1 and 2 so they stay distinct.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopPendingIntent = PendingIntent.getForegroundService(SpeedService.this, 1, stopIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            stopPendingIntent = PendingIntent.getService(SpeedService.this, 1, stopIntent, PendingIntent.FLAG_ONE_SHOT);
        }
        Intent intent = new Intent();
        // Opens the activity whose class name is the package name plus ".MainActivity".
        intent.setComponent(new ComponentName(getPackageName(),getPackageName()+".MainActivity"));
        PendingIntent contentPendingIntent = PendingIntent.getActivity(SpeedService.this, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notification = new NotificationCompat.Builder(SpeedService.this, channel.getId())
                .setContentTitle("加速")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(contentPendingIntent)
                .addAction(R.drawable.ic_baseline_stop_24, getString(R.string.text_break_speeding), stopPendingIntent)
                .setOnlyAlertOnce(true).setOngoing(true).setAutoCancel(true).setShowWhen(false).setPriority(NotificationCompat.PRIORITY_DEFAULT).setDefaults(Notification.FLAG_ONLY_ALERT_ONCE) // 通知默认样式
                .build();
    }

    public final void startService() {
        // While the service runs, a second connectAndroid does nothing, and its new bundle is not
        // used.
        if (serviceRunning) {
            Log.w("vpn_service", "vpn service already running!");
            return;
        }

        // Uses notification id 1, the same notification built in createNotification.
        startForeground(1, notification);
        startNetworkConnectivityMonitor();

        this.protectSocksTask = new ProtectSocksTask(this);
        this.tun2socksTask = new Tun2socksTask(Tun2socksTask.Mode.LEAF, this, this.connectivityManager, bundle);
        // The threads are not kept; each task is stopped through its own stopTask.
        new Thread(protectSocksTask).start();
        new Thread(tun2socksTask).start();

        serviceRunning = true;
    }

    public final void stopService() {
        if (!serviceRunning) {
            Log.w("vpn_service", "vpn service already stop!");
            return;
        }
        // The flag is cleared first, so a second stop request (notification button, then revoke)
        // returns early.
        serviceRunning = false;
        if (this.tun2socksTask != null) {
            this.tun2socksTask.stopTask();
            this.tun2socksTask = null;
        }
        if (this.protectSocksTask != null) {
            this.protectSocksTask.stopTask();
            this.protectSocksTask = null;
        }
        stopNetworkConnectivityMonitor();
        stopForeground(true);
        stopSelf();
        // Ends the whole process hosting this service, which discards all static state,
        // serviceRunning included.
        Process.killProcess(Process.myPid());
    }

    public final void startNetworkConnectivityMonitor() {
        // Matches networks that have internet access and are not restricted. On M only, networks
        // that are not validated or sit behind a captive portal are also accepted.
        NetworkRequest.Builder builder = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
        }
        NetworkRequest networkRequest = builder.build();
        try {
            // Before P the callback only listens; from P on, requestNetwork also asks the system
            // to keep a matching network up.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                connectivityManager.registerNetworkCallback(networkRequest, networkConnectivityMonitor);
            } else {
                connectivityManager.requestNetwork(networkRequest, networkConnectivityMonitor);
            }
            networkConnectivityMonitorStarted = true;
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public final void stopNetworkConnectivityMonitor() {
        try {
            if (networkConnectivityMonitorStarted) {
                connectivityManager.unregisterNetworkCallback(networkConnectivityMonitor);
                networkConnectivityMonitorStarted = false;
            }
        } catch (Exception ignore) {
        }
    }

    public class NetworkConnectivityMonitor extends ConnectivityManager.NetworkCallback {

        /**
         * Private, so only SpeedService creates the monitor.
         */
        private NetworkConnectivityMonitor() {}

        @Override
        public void onAvailable(Network network) {
            // The VPN is reported as using the network passed to this callback.
            setUnderlyingNetworks(new Network[]{network});
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            setUnderlyingNetworks(new Network[]{network});
        }

        @Override
        public void onLost(Network network) {
            // null tells the system the VPN uses whatever the default network is.
            setUnderlyingNetworks(null);
        }
    }
}
