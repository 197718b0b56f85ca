// Stand-in for Flutter's MethodCall, which no registry serves here: a method name and its arguments, a
// map of named arguments or one plain value.
package io.flutter.plugin.common;

import java.util.Map;

public class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    // No JSONObject arguments, unlike Flutter.
    return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
  }

  public boolean hasArgument(String key) {
    return arguments != null && ((Map<?, ?>) arguments).containsKey(key);
  }
}
