/*
 * Loads the tun2socks library on first use and exposes native state, start and stop calls.
 */
package com.ixdaro.core.tun2socks;

public class NativeTun2socks {

    static {
        System.loadLibrary("tun2socks");
    }

    public static native boolean state();

    public static native void start(String path);

    public static native void stop();
}
