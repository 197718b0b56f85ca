// Stand-in for the tun device, which Robolectric does not have: shadows, registered in
// robolectric.properties for every test and for FlutterHostExample, that let VpnService.Builder build
// and establish an interface (none without VPN consent, as on a device), and let its descriptor be
// detached.
package com.example.hello_proxy_plugin.stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class TunDevice {
  /** The builder that establish() was called on last, and the last descriptor it handed back. */
  public static VpnService.Builder established;
  public static ParcelFileDescriptor tun;

  @Implements(VpnService.Builder.class)
  public static class ShadowBuilder {
    @RealObject private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
      return builder.addAddress(parse(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
      return builder.addRoute(parse(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
      return builder.addDnsServer(parse(address));
    }

    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
      RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
      established = builder;
      if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
        return null; // no VPN consent, as on a device
      }
      // The descriptor is /dev/null, not a tun interface.
      tun = ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
      return tun;
    }

    private static InetAddress parse(String address) {
      try {
        return InetAddress.getByName(address);
      } catch (UnknownHostException e) {
        throw new IllegalArgumentException(e);
      }
    }
  }

  @Implements(ParcelFileDescriptor.class)
  public static class ShadowDetachableFd extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() {
      // Keeps the descriptor open and owned here, unlike Android's detachFd, which hands ownership
      // to the caller.
      return getFd();
    }
  }
}
