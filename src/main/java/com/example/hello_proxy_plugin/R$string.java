package com.example.hello_proxy_plugin;

/**
 * String resource id for the notification's stop action label.
 */
public final class R$string {
  public static final int text_break_speeding = 2131296258;
}
