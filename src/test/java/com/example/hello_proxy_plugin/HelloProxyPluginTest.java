/*
 * Drives HelloProxyPlugin through FlutterHost the way Dart does: each test sends a call on the
 * channel, lets Android's part run (trace thread, main looper, consent dialog, started service
 * intents) and checks the reply. JUnit builds a new instance for each test, so each test gets its
 * own FlutterHost, with its own plugin, activity and bound SpeedService. Some tests read a reply
 * before host.android() to check what is answered at once, such as state before the binding
 * arrives or connectAndroid before the service starts.
 */
package com.example.hello_proxy_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Build;
import android.os.Bundle;

import com.example.hello_proxy_plugin.stubs.TunDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Each call on the "hello_proxy_plugin" channel, sent as Flutter sends it. */
@RunWith(RobolectricTestRunner.class)
public class HelloProxyPluginTest {
  private final FlutterHost host = new FlutterHost();

  /**
   * The reply may only arrive on the main looper or from the trace thread, so Android's part runs
   * before the check, which fails with the method's name when no answer came.
   */
  private Object call(String method, Object arguments) throws InterruptedException {
    FlutterHost.Reply reply = host.send(method, arguments);
    host.android();
    assertTrue(method + " is answered", reply.answered);
    return reply.value;
  }

  @Test
  public void getPlatformVersionAnswersTheRelease() throws Exception {
    assertEquals(Build.VERSION.RELEASE, call("getPlatformVersion", null));
  }

  @Test
  public void unknownMethodIsNotImplemented() throws Exception {
    assertEquals("notImplemented", call("getVersion", null));
  }

  @Test
  public void isPkgAliveTellsInstalledPackages() throws Exception {
    assertEquals(true, call("isPkgAlive", "com.dratatro.shenlongjiasu"));
    assertEquals(false, call("isPkgAlive", "com.example.not_installed"));
  }

  @Test
  public void stateIsFalseBeforeTheBindingArrives() {
    // No host.android() here: the binding reaches the plugin only when the main looper idles, so
    // state answers false until then.
    assertEquals(false, host.send("state", null).value);
  }

  @Test
  public void getMtrAnswersTheTraceOrNothing() throws Exception {
    FlutterHost.Reply reply = host.send("getMtr", Map.of("address", "127.0.0.1"));
    // getMtr answers from its own thread, so the reply is still empty right after send;
    // host.android() joins that thread.
    assertFalse("the trace runs off the main thread", reply.answered);
    host.android();
    String trace = (String) reply.value;
    assertTrue(trace, trace.matches("(?s).*\n +1 +\\S+ \\(127\\.0\\.0\\.1\\) .*"));
    // An address that does not parse, such as one with an octet of 256, answers an empty string
    // rather than no reply.
    assertEquals("", call("getMtr", Map.of("address", "256.1.1.1")));
  }

  @Test
  public void stopMtrIsAnswered() throws Exception {
    assertNull(call("stopMtr", null));
  }

  @Test
  public void getChannelReadsThePackageFileComment() throws Exception {
    // Before sourceDir is pointed at a zip, the reader answers null, as it does for a file with no
    // comment or one it cannot read.
    assertNull(call("getChannel", null));
    File apk = File.createTempFile("channel", ".apk");
    apk.deleteOnExit();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
      zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
      zip.setComment("store_a");
    }
    // With sourceDir set to the temp zip, getChannel answers that zip's comment, "store_a".
    host.app.getApplicationInfo().sourceDir = apk.getPath();
    assertEquals("store_a", call("getChannel", null));
  }

  @Test
  public void getLocalDnsAnswersTheIpv4Servers() throws Exception {
    // With no link properties set on the active network, the answer is null.
    assertNull(call("getLocalDns", null));
    ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
    LinkProperties link = new LinkProperties();
    link.addDnsServer(InetAddress.getByName("192.0.2.53"));
    link.addDnsServer(InetAddress.getByName("2001:db8::53"));
    shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), link);
    // The link holds one IPv4 and one IPv6 server, and only the IPv4 address comes back.
    assertEquals(List.of("192.0.2.53"), call("getLocalDns", null));
  }

  @Test
  public void prepareAnswersWhetherConsentIsHeld() throws Exception {
    // The first prepare opens the consent dialog; cancelling it by hand, without host.android(),
    // makes the answer false.
    FlutterHost.Reply cancelled = host.send("prepare", null);
    ShadowActivity.IntentForResult dialog = shadowOf(host.activity).getNextStartedActivityForResult();
    shadowOf(host.activity).receiveResult(dialog.intent, Activity.RESULT_CANCELED, null);
    assertEquals(false, cancelled.value);
    // host.android() answers the next dialog with RESULT_OK and sets the prepare result to null,
    // so no dialog opens after that.
    assertEquals(true, call("prepare", null)); // the host's user agrees
    assertEquals(true, call("prepare", null)); // consent held: no dialog
    assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
  }

  @Test
  public void connectAndroidWithoutConsentAnswersFalse() throws Exception {
    // Consent has not been granted in this test, so connectAndroid answers false.
    assertEquals(false, call("connectAndroid", Map.of("speedType", 0)));
  }

  @Test
  public void connectAndroidRunsSpeedServiceUntilDisconnect() throws Exception {
    // A null prepare result grants consent up front, so connectAndroid opens no dialog.
    ShadowVpnService.setPrepareResult(null);
    Map<String, Object> arguments = new HashMap<>();
    arguments.put("speedType", 0);
    arguments.put("ips", new ArrayList<>(List.of("198.51.100.0/24")));
    arguments.put("config", "[General]\ntun-fd = hello-tun-fd\n");
    FlutterHost.Reply connected = host.send("connectAndroid", arguments);
    // connectAndroid answers true at once, before host.android() hands its intent to the service.
    assertEquals(true, connected.value);
    List<Intent> started = shadowOf(host.app).getAllStartedServices();
    // The last started intent is the one connectAndroid both binds and starts; its "argument"
    // bundle carries exactly the three call arguments.
    Intent start = started.get(started.size() - 1);
    assertEquals("tun2socks_sample_start", start.getAction());
    Bundle bundle = start.getBundleExtra("argument");
    assertEquals(Set.of("speedType", "ips", "config"), bundle.keySet());
    assertEquals(arguments.get("ips"), bundle.getStringArrayList("ips"));
    // Hands the start intent to SpeedService and waits up to 50 × 100 ms for the engine's state to
    // match serviceRunning.
    host.android();

    Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
    assertEquals("停止加速", notification.actions[0].title.toString());
    File config = new File(host.app.getFilesDir(), "config.conf");
    // config.conf gets the call's config, with the tun-fd value replaced by the descriptor number
    // of the established tun.
    assertEquals("[General]\ntun-fd = " + TunDevice.tun.getFd() + "\n", Files.readString(config.toPath()));
    assertEquals(true, call("state", null));

    // disconnect answers "success" at once and starts a stop intent, which the next host.android()
    // hands to the service.
    assertEquals("success", host.send("disconnect", null).value);
    assertEquals("tun2socks_sample_stop", shadowOf(host.app).peekNextStartedService().getAction());
    host.android();
    assertEquals(false, call("state", null));
  }

  @Test
  public void speedServiceStartsOnAnIntentWithoutAction() throws Exception {
    ShadowVpnService.setPrepareResult(null);
    Bundle bundle = new Bundle();
    bundle.putString("config", "tun-fd = hello-tun-fd\n");
    // An intent without an action but with an "argument" bundle still starts the engine;
    // disconnect stops it again at the end.
    host.service.withIntent(new Intent().putExtra("argument", bundle)).startCommand(0, 0);
    host.android();
    assertEquals(true, call("state", null));
    call("disconnect", null);
  }
}
