package com.example.hello_proxy_plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.dratatro.shenlongjiasu.MainActivity;
import com.example.hello_proxy_plugin.proxy.SpeedService;
import com.ixdaro.core.tun2socks.NativeTun2socks;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.util.LinkedHashSet;

/**
 * The host's part, Flutter's and Android's, under Robolectric: launches MainActivity, creates
 * SpeedService as BIND_AUTO_CREATE would so that bindService hands on its binder, attaches
 * HelloProxyPlugin to the engine's messenger and to the activity, and sends it calls on its channel
 * as Dart does. Used by FlutterHostExample and the tests.
 */
public class FlutterHost {
  public final Application app = RuntimeEnvironment.getApplication();
  public final BinaryMessenger messenger = new BinaryMessenger();
  public final ServiceController<SpeedService> service;
  public final MainActivity activity;
  public final HelloProxyPlugin plugin = new HelloProxyPlugin();

  public FlutterHost() {
    Intent bind = new Intent(app, SpeedService.class);
    service = Robolectric.buildService(SpeedService.class, bind).create();
    // bindService hands this binder on only for a component registered here, so the plugin binds
    // to the same SpeedService instance that the tests drive.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, SpeedService.class), service.get().onBind(bind));
    // setup() takes the activity through create, start and resume before the plugin attaches to
    // it.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(messenger));
    plugin.onAttachedToActivity(activity.pluginBinding);
  }

  /** Sends a call on "hello_proxy_plugin"; the reply holds the plugin's answer once it comes. */
  public Reply send(String method, Object arguments) {
    Reply reply = new Reply();
    messenger.send("hello_proxy_plugin", new MethodCall(method, arguments), reply);
    return reply;
  }

  /**
   * Android's part after a call: waits for a running trace, delivers replies and the service
   * binding, answers a consent dialog as a user who agrees (consent is held from then on), hands each
   * started intent to SpeedService and lets its engine start or stop.
   */
  public void android() throws InterruptedException {
    if (plugin.mtrThread != null) {
      plugin.mtrThread.join(); // a trace answers from its own thread
    }
    // Runs the work posted to the main looper: replies sent from there and the pending
    // onServiceConnected.
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
    if (consent != null) {
      // Consent is recorded before the result arrives, so VpnService.prepare answers null for
      // whatever the plugin does on RESULT_OK, and the loop below starts any service it asks for.
      ShadowVpnService.setPrepareResult(null);
      shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
    }
    // Robolectric records bindService's intent as started too: a plain bind has no action, and the
    // intent that connectAndroid both binds and starts is started once.
    for (Intent started : new LinkedHashSet<>(shadowOf(app).getAllStartedServices())) {
      // Intent keeps Object's equality, so the set drops only the same intent recorded twice and
      // keeps first-seen order.
      if (started.getAction() != null) {
        service.withIntent(started).startCommand(0, 0);
      }
    }
    // Cleared so that the next call does not start these intents again.
    shadowOf(app).clearStartedServices();
    // Waits at most 50 × 100 ms = 5 s for NativeTun2socks.state() to equal
    // SpeedService.serviceRunning, and goes on without failing if it never does.
    for (int i = 0; i < 50 && NativeTun2socks.state() != SpeedService.serviceRunning; i++) {
      Thread.sleep(100);
    }
  }

  /**
   * answered tells a null answer apart from no answer yet.
   */
  public static class Reply implements MethodChannel.Result {
    public boolean answered;
    public Object value;

    @Override
    public void success(Object result) {
      answered = true;
      value = result;
    }

    @Override
    public void notImplemented() {
      // Recorded as the string "notImplemented" so a test can compare it like any other answer.
      success("notImplemented");
    }
  }
}
