/*
 * Builds an Android VPN tun interface from the settings in a Bundle, then starts a native
 * tun2socks engine that reads its settings from a file. For LEAF mode, run() calls runLeaf(),
 * which needs a "config" string and a tun interface from configure(). It writes the tun file
 * descriptor into that config, saves it as config.conf in the app's files directory and passes the
 * file path to NativeTun2socks.start. stopTask() calls the native stop call that matches the same
 * mode, so mode must not change between run() and stopTask().
 */
package com.example.hello_proxy_plugin.proxy;

import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.ixdaro.core.tun2socks.BadVpnTun2socks;
import com.ixdaro.core.tun2socks.NativeTun2socks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

//java调用c方法辅助类
public class Tun2socksTask implements Runnable {

    /**
     * Service whose Builder creates the tunnel; it also supplies the package name, assets and
     * files directory.
     */
    public final VpnService vpnService;
    public final ConnectivityManager connectivityManager;
    /**
     * Each entry is added as a DNS server by configure(), so changes only take effect on the next
     * configure() call.
     */
    public Set<String> iPv4DNSServers = new HashSet<>(Arrays.asList("223.5.5.5"));
    /**
     * Chooses which native engine run() starts and stopTask() stops.
     */
    public final Mode mode;
    /**
     * Keys read here are "speedType", "ips", "allowedApps", "disallowedApps" and "config".
     */
    public Bundle bundle;

    public Tun2socksTask(final Mode mode, final VpnService vpnService, final ConnectivityManager connectivityManager, final Bundle bundle) {
        this.mode = mode;
        this.vpnService = vpnService;
        this.connectivityManager = connectivityManager;
        this.bundle = bundle;
    }

    /**
     * Returns the result of establish(); routes and app filters depend on speedType, and the
     * address, MTU and DNS servers are the same for every mode.
     */
    public final ParcelFileDescriptor configure() {
        VpnService.Builder builder = vpnService.new Builder();
        builder.setMtu(1500).setSession("加速");
        builder.addAddress("10.0.0.1", 30);
        for (final String DNSServer : iPv4DNSServers) {
            builder.addDnsServer(DNSServer);
        }

        // A missing speedType counts as 0. Mode 0 routes only the listed CIDRs, 1 routes
        // everything for chosen apps, and 2 excludes this package and takes its routes from an
        // asset file. Any other value adds no route.
        final int speedType = bundle.getInt("speedType", 0);
        if (speedType == 0) {//智能模式
            Log.w("Tun2socksTask", "智能模式");
            ArrayList<String> iPv4Routes = bundle.getStringArrayList("ips");
            if (iPv4Routes != null && iPv4Routes.size() > 0) {
                Log.w("Tun2socksTask", "智能模式长度=" + iPv4Routes.size());
                for (final String ipv4Route : iPv4Routes) {
                    if (!TextUtils.isEmpty(ipv4Route.trim())) {
                        String[] ipNetmask = ipv4Route.split("/");
                        if (ipNetmask != null && ipNetmask.length >= 2) {
                            try {
                                builder.addRoute(ipNetmask[0], Integer.parseInt(ipNetmask[1]));
                                Log.w("Tun2socksTask", "------ipNetmask[0]:" + ipNetmask[0] + "--------ipNetmask[1]:" + Integer.parseInt(ipNetmask[1]));
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

        } else if (speedType == 1) {
            Log.w("Tun2socksTask", "应用模式");
            ArrayList<String> allowedApps = bundle.getStringArrayList("allowedApps");
            ArrayList<String> disallowedApps = bundle.getStringArrayList("disallowedApps");
            // A missing list reads as empty: the plugin copies only the keys that were sent.
            if (allowedApps == null) {
                allowedApps = new ArrayList<>();
            }
            if (disallowedApps == null) {
                disallowedApps = new ArrayList<>();
            }
            Log.w("Tun2socksTask", "allowedApps 允许加速的应用总数=" + allowedApps.size());
            // Allowed and disallowed apps cannot be mixed on one Builder, so the disallowed
            // list is used only when the allowed list is empty. A package that is not installed
            // is skipped; the rest still apply.
            if (allowedApps.size() > 0) {
                for (final String app : allowedApps) {
                    try {
                        builder.addAllowedApplication(app);
                        Log.d("Tun2socksTask", "允许加速的应用包名" + app);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.w("Tun2socksTask", "disallowedApps 不允许加速的应用总数=" + disallowedApps.size());
                for (final String app : disallowedApps) {
                    try {
                        builder.addDisallowedApplication(app);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            builder.addRoute("0.0.0.0", 0);//全加速
        } else if (speedType == 2) {//全局模式
            Log.w("Tun2socksTask", "全局模式");
            try {
                Log.w("Tun2socksTask", "---------包名：" + vpnService.getPackageName());
                // Excluding this package keeps the service's own connections outside the tunnel.
                builder.addDisallowedApplication(vpnService.getPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            try (final BufferedReader reader = new BufferedReader(
                    new InputStreamReader(vpnService.getAssets().open("bypass_private_ips.txt")))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!TextUtils.isEmpty(line.trim())) {
                        // Each non-blank line is read as address/prefix, in the same way as the
                        // "ips" entries in mode 0.
                        String[] ipNetmask = line.split("/");
                        builder.addRoute(ipNetmask[0], Integer.parseInt(ipNetmask[1]));
                    }
                }
            } catch (IOException e) {
                Log.d("Tun2socksTask", "configure: bypassLan", e);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // setMetered exists only from API 29 (Q).
            builder.setMetered(false);
        }

        // If no network is active, the underlying network is left unset.
        final Network network = connectivityManager.getActiveNetwork();
        if (network != null) {
            builder.setUnderlyingNetworks(new Network[]{network});
        }

        // Locking on the shared service object means two tasks using the same service never
        // establish at the same time.
        synchronized (vpnService) {
            return builder.establish();
        }
    }

    @Override
    public void run() {
        // A mode with no matching case does nothing.
        switch (mode) {
            case LEAF:
                runLeaf();
                break;
            case BAD_VPN:
                runBadVpn();
                break;
        }
    }

    public void stopTask() {
        switch (mode) {
            case LEAF:
                NativeTun2socks.stop();
                break;
            case BAD_VPN:
                BadVpnTun2socks.stopTun2Socks();
                break;
        }
    }

    public final void runLeaf() {
        try {
            String config = bundle.getString("config");
            // Without a config, or without a tun interface (configure() returns null when VPN
            // consent is missing or revoked), there is nothing to start.
            ParcelFileDescriptor tun = config == null ? null : configure();
            if (tun == null) {
                Log.e("Tun2socksTask", "run: no config or tun interface");
                return;
            }
            File file = new File(vpnService.getFilesDir(), "config.conf");
            // detachFd hands the raw descriptor to the native side, so the ParcelFileDescriptor no
            // longer closes it. Every "hello-tun-fd" is replaced by the number, for example
            // "fd=hello-tun-fd" becomes "fd=42".
            String configString = config.replace("hello-tun-fd", String.valueOf(tun.detachFd()));
            Log.d("Tun2socksTask", "run: config length:" + configString.length());
            Log.d("Tun2socksTask", "run: config path:" + file.getAbsolutePath());
            // Overwrites any earlier config.conf. If the write fails, the IOException is logged
            // below and start is never called.
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                outputStream.write(configString.getBytes(StandardCharsets.UTF_8));
            }
            NativeTun2socks.start(file.getAbsolutePath());
        } catch (IOException e) {
            Log.e("Tun2socksTask", "run:tun2socks start error", e);
        }
    }

    public final void runBadVpn() {
    }

    public enum Mode {
        LEAF, BAD_VPN
    }
}
