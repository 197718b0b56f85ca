// Stand-in for Flutter's BinaryMessenger, which no registry serves here: with no codec and no engine, it
// keeps each channel's handler under the channel's name and hands it the calls sent to that name.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    handlers.put(channel, handler);
  }

  /** Sends a call as Dart does; a channel with no handler answers notImplemented. */
  public void send(String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      result.notImplemented();
    } else {
      // Hands the arguments on unencoded, unlike Flutter's codec.
      handler.onMethodCall(call, result);
    }
  }
}
