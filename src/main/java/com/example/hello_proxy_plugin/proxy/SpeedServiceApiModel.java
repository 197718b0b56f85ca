/*
 * Declares an empty public final class with no members.
 */
package com.example.hello_proxy_plugin.proxy;

public final class SpeedServiceApiModel {
}
