/*
 * Connects a Flutter method channel to the SpeedService VPN service and to a few device and
 * network queries. onMethodCall dispatches on the method name. connectAndroid packs the call's
 * arguments into a Bundle and starts SpeedService, and disconnect sends the service its stop
 * action. state asks the bound AidlService, which onServiceConnected fills in after attaching to
 * an activity binds the service. Most branches read the context from activityBinding, so they
 * expect an activity to be attached. getMtr runs a traceroute on a background thread and answers
 * on the main thread.
 */
package com.example.hello_proxy_plugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;

import com.example.hello_proxy_plugin.proxy.DnsHelper;
import com.example.hello_proxy_plugin.proxy.SpeedService;
import com.tencent.vasdolly.helper.ChannelReaderUtil;
import com.ixdaro.core.tun2socks.TraceRoute;
import com.ixdaro.core.tun2socks.aidl.AidlService;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;

import java.util.List;

public class HelloProxyPlugin implements FlutterPlugin, ActivityAware, MethodCallHandler,ServiceConnection {
  /**
   * Null until onServiceConnected runs; the state branch answers false while it is null.
   */
  public AidlService aidlService;
  /**
   * Holds only the thread from the latest getMtr call, so stopMtr can reach only that one.
   */
  public Thread mtrThread;
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  public MethodChannel channel;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    // The channel name has to match the one used on the Dart side, or calls never arrive here.
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "hello_proxy_plugin");
    channel.setMethodCallHandler(this);
  }


  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    // Any name not listed below is answered with notImplemented.
    switch (call.method){
      case "getPlatformVersion":
        result.success(android.os.Build.VERSION.RELEASE);
        break;
      case "prepare":
        prepare(result);
        break;
      case "connectAndroid":
        // The Bundle holds only the keys the call supplied. SpeedService reads it from the
        // "argument" extra and hands it to its Tun2socksTask.
        Bundle bundle = new Bundle();
        if(call.hasArgument("allowedApps")){
          bundle.putStringArrayList("allowedApps", call.argument("allowedApps"));
        }
        if (call.hasArgument("disallowedApps")){
          bundle.putStringArrayList("disallowedApps", call.argument("disallowedApps"));
        }
        if (call.hasArgument("config")){
          bundle.putString("config", call.argument("config"));
        }

        if (call.hasArgument("ips")){
          bundle.putStringArrayList("ips", call.argument("ips"));
        }
        if (call.hasArgument("speedType")){
          // speedType is unboxed into an int, so the Dart side has to send an integer here.
          bundle.putInt("speedType", call.argument("speedType"));
        }

        Context context = activityBinding.getActivity().getApplicationContext();

        // A non-null intent means the user has not yet granted VPN consent. The call then answers
        // false without starting anything, and the prepare method has to show the consent dialog
        // first.
        Intent prepare_intent = VpnService.prepare(context);
        if (prepare_intent != null) {
          result.success(false);
          return;
        }

        Intent startVpnServiceIntent = new Intent(context, SpeedService.class);
        startVpnServiceIntent.putExtra("argument", bundle);
        startVpnServiceIntent.setAction("tun2socks_sample_start");
        // Binding with BIND_AUTO_CREATE creates the service if needed and lets onServiceConnected
        // set aidlService.
        context.bindService(startVpnServiceIntent,this, Context.BIND_AUTO_CREATE);

        // From Android O on, a service started this way must call startForeground soon;
        // SpeedService.startService does that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          context.startForegroundService(startVpnServiceIntent);
        } else {
          context.startService(startVpnServiceIntent);
        }
        // True means only that the start was requested; the state method reports whether the
        // tunnel is up.
        result.success(true);
        break;
      case "disconnect":
        // Stopping goes through startService with the stop action. onStartCommand handles it, and
        // SpeedService.stopService ends by killing its own process.
        Intent  intent = new Intent(activityBinding.getActivity().getApplicationContext(), SpeedService.class);
        intent.setAction("tun2socks_sample_stop");
        activityBinding.getActivity().getApplicationContext().startService(intent);
        // Answers the string "success", not a boolean like the other branches.
        result.success("success");
        break;
      case "state":
        if(aidlService==null){
          result.success(false);
          break;
        }
        try {
          // The value comes from NativeTun2socks.state() through the binder in SpeedService. A
          // dead binder raises a RemoteException, which is answered as false.
          result.success(aidlService.state());
        } catch (RemoteException e) {
          Log.d("11111", "onMethodCall: state error:"+e);
          result.success(false);
        }
        break;
      case "isPkgAlive":
        // Here the arguments are the bare package name string, not a map.
        String packageName =(String) call.arguments;
        PackageManager packageManager = activityBinding.getActivity().getPackageManager();
        try {
          // getPackageInfo throws when the package is not installed; any exception is answered as
          // false.
          packageManager.getPackageInfo(packageName, 0);
        } catch (Exception e) {
          result.success(false);
          return;
        }
        result.success(true);
        break;
      case "getMtr":
        String address = call.argument("address");
        // The trace runs on its own thread, kept for stopMtr; its reply goes back on the main thread.
        mtrThread = new Thread(() -> {
          TraceRoute traceRoute = new TraceRoute();
          String msg = traceRoute.traceRoute(address, "65").getMsg();
          new Handler(Looper.getMainLooper()).post(() -> result.success(msg));
        });
        mtrThread.start();
        break;
      case "stopMtr":
        // Interrupts the trace's thread; the native traceroute still runs to its end and answers.
        if (mtrThread!=null){
          mtrThread.interrupt();
          mtrThread = null;
        }
        // Answers null whether or not a trace was running.
        result.success(null);
        break;
      case "getLocalDns":
        // The list is null when there is no active network or no IPv4 DNS server, and Dart
        // receives that null.
        List<String> list = DnsHelper.getLocalDns(activityBinding.getActivity().getApplicationContext());
        result.success(list);
        break;
      case "getChannel":
        // Answers whatever channel string ChannelReaderUtil reads for the app.
        String channel = ChannelReaderUtil.getChannel(activityBinding.getActivity().getApplicationContext());
        result.success(channel);
        break;
      default:
        result.notImplemented();
    }

  }

  /**
   * When consent is still needed, this launches the system VPN dialog with request code 0 and
   * answers from the activity result. Otherwise it answers true at once.
   */
  public final void prepare(Result callback) {
    Context context = activityBinding.getActivity().getApplicationContext();
    Intent intent = VpnService.prepare(context);
    if (intent != null) {
      ActivityResultListener listener = new ActivityResultListener() {
        @Override
        public boolean onActivityResult(int request, int result, Intent data) {
          boolean success = false;
          // Any activity result that reaches this listener answers the call, and a request code
          // other than 0 counts as a refusal.
          if (request == 0 && result == Activity.RESULT_OK) {
            success = true;
          }
          callback.success(success);
          // Removing the listener after the first result keeps a later result from answering the
          // same Result twice.
          activityBinding.removeActivityResultListener(this);
          return true;
        }
      };
      activityBinding.addActivityResultListener(listener);
      activityBinding.getActivity().startActivityForResult(intent, 0);
      return;
    }
    callback.success(true);
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Clearing the handler stops calls from reaching this plugin once the engine is gone.
    channel.setMethodCallHandler(null);
  }

  /**
   * Null between onDetachedFromActivity and the next attach.
   */
  public ActivityPluginBinding activityBinding;

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    activityBinding = binding;
    Context context=activityBinding.getActivity().getApplicationContext();
    Intent intent=new Intent(context, SpeedService.class);
    // Binding here only creates SpeedService, which builds its notification in onCreate. The
    // tunnel starts only through onStartCommand.
    context.bindService(intent,this,Context.BIND_AUTO_CREATE);
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    // A configuration change clears the binding just like a full detach, and
    // onReattachedToActivityForConfigChanges restores it.
    onDetachedFromActivity();
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    // No new bind is needed, because the service connection was made on the application context.
    activityBinding = binding;
  }

  @Override
  public void onDetachedFromActivity() {
    activityBinding = null;
  }


  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    // Wraps the binder in the AidlService interface that the state branch calls.
    aidlService=AidlService.Stub.asInterface(service);
  }

  /**
   * aidlService keeps its old value here, so later state calls rely on the RemoteException path to
   * answer false.
   */
  @Override
  public void onServiceDisconnected(ComponentName name) {

  }
}
