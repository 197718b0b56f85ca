package com.example.hello_proxy_plugin;

/**
 * Resource ids, pinned in res/values/public.xml.
 */
public final class R {
  /**
   * Resource ids referenced by SpeedService's notification.
   */
  public static final class drawable {
    public static final int ic_baseline_stop_24 = 2130968576;

    public static final int ic_notification = 2130968577;
  }

  /**
   * String resource id for the notification's stop action label.
   */
  public static final class string {
    public static final int text_break_speeding = 2131296258;
  }
}
