package com.example.hello_proxy_plugin;

/**
 * Resource ids referenced by SpeedService's notification.
 */
public final class R$drawable {
  public static final int ic_baseline_stop_24 = 2130968576;

  public static final int ic_notification = 2130968577;
}
