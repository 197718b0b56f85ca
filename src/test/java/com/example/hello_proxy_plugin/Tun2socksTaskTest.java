/*
 * Runs Tun2socksTask in LEAF mode on a real SpeedService and reads what the shadowed
 * VpnService.Builder was given. TunDevice.established holds the last builder that establish() ran
 * on, and its private mConfig, mRoutes and mAddresses are read by reflection. Each configure test
 * checks routes, apps, address, MTU or DNS for one speedType. One more test checks that run()
 * starts no engine without consent or without a config.
 */
package com.example.hello_proxy_plugin;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.RouteInfo;
import android.net.VpnService;
import android.os.Bundle;

import com.android.internal.net.VpnConfig;
import com.example.hello_proxy_plugin.proxy.SpeedService;
import com.example.hello_proxy_plugin.proxy.Tun2socksTask;
import com.example.hello_proxy_plugin.stubs.TunDevice;
import com.ixdaro.core.tun2socks.NativeTun2socks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** The tun interface that Tun2socksTask.configure builds for each speedType. */
@RunWith(RobolectricTestRunner.class)
public class Tun2socksTaskTest {
  private final SpeedService service = Robolectric.setupService(SpeedService.class);
  private final String self = service.getPackageName();

  /**
   * establish() records its builder even without consent, so this works before any prepare result
   * is set.
   */
  private VpnConfig configure(Bundle bundle) {
    new Tun2socksTask(Tun2socksTask.Mode.LEAF, service, service.connectivityManager, bundle).configure();
    return ReflectionHelpers.getField(TunDevice.established, "mConfig");
  }

  private static List<String> routes() {
    List<RouteInfo> routes = ReflectionHelpers.getField(TunDevice.established, "mRoutes");
    return routes.stream().map(route -> route.getDestination().toString()).collect(toList());
  }

  /**
   * One string list under key; with no values the list is empty.
   */
  private static Bundle speedType(int speedType, String key, String... values) {
    Bundle bundle = new Bundle();
    bundle.putInt("speedType", speedType);
    bundle.putStringArrayList(key, new ArrayList<>(List.of(values)));
    return bundle;
  }

  @Test
  public void speedType0RoutesTheValidCidrs() {
    VpnConfig config = configure(speedType(0, "ips", "198.51.100.0/24", "203.0.113.0", "203.0.113.7/24", " "));
    assertEquals(List.of("198.51.100.0/24"), routes());
    assertEquals("[10.0.0.1/30]", ReflectionHelpers.getField(TunDevice.established, "mAddresses").toString());
    assertEquals(1500, config.mtu);
    assertEquals(List.of("223.5.5.5"), config.dnsServers);
  }

  @Test
  public void speedType1RoutesAllForTheChosenApps() {
    Bundle allowed = speedType(1, "allowedApps", self);
    allowed.putStringArrayList("disallowedApps", new ArrayList<>());
    assertEquals(List.of(self), configure(allowed).allowedApplications);
    assertEquals(List.of("0.0.0.0/0"), routes());

    assertEquals(List.of(self), configure(speedType(1, "disallowedApps", self)).disallowedApplications);
    assertEquals(List.of("0.0.0.0/0"), routes());

    // a package that is not installed is skipped, not the rest of the list
    String missing = "com.example.not_installed";
    // The shadow's verifyApp throws NameNotFoundException for the missing package; that package is
    // dropped and the next one is kept.
    assertEquals(List.of(self), configure(speedType(1, "allowedApps", missing, self)).allowedApplications);
    assertEquals(List.of(self), configure(speedType(1, "disallowedApps", missing, self)).disallowedApplications);
  }

  @Test
  public void runLeafStartsNoEngineWithoutConsentOrConfig() {
    Bundle withConfig = speedType(0, "ips");
    withConfig.putString("config", "tun-fd = hello-tun-fd\n");
    // The first run has a config but no consent, the second consent but no config; neither leaves
    // the engine running.
    new Tun2socksTask(Tun2socksTask.Mode.LEAF, service, service.connectivityManager, withConfig).run();
    ShadowVpnService.setPrepareResult(null);
    new Tun2socksTask(Tun2socksTask.Mode.LEAF, service, service.connectivityManager, speedType(0, "ips")).run();
    assertFalse(NativeTun2socks.state());
  }

  @Test
  public void speedType2RoutesTheAssetForAllButThisApp() throws Exception {
    VpnConfig config = configure(speedType(2, "ips"));
    try (BufferedReader asset = new BufferedReader(
        new InputStreamReader(service.getAssets().open("bypass_private_ips.txt")))) {
      // speedType 2 routes exactly the asset's lines, in order, and puts this app on the
      // disallowed list.
      assertEquals(asset.lines().collect(toList()), routes());
    }
    assertEquals(List.of(self), config.disallowedApplications);
  }
}
