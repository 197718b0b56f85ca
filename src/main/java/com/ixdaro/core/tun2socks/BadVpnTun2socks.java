/*
 * Loads native-lib when the class is first used and exposes its native stop call.
 */
package com.ixdaro.core.tun2socks;

public class BadVpnTun2socks {

    static {
        System.loadLibrary("native-lib");
    }


    public static native void stopTun2Socks();
}
