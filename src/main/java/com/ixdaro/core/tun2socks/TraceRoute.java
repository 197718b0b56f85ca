/*
 * Runs traceroute through a native entry point that takes an argument array, and returns its exit
 * code together with any text output.
 */
package com.ixdaro.core.tun2socks;

/**
 * traceroute java调用jni库
 */
public class TraceRoute {
    /**
     * Read by traceRoute only when execute returns 0 and this is non-null; this class never
     * assigns it itself.
     */
    public StringBuilder result;

    static {
        System.loadLibrary("traceroute-lib");
    }

    public native int execute(String[] command);

    public TraceRouteResult traceRoute(String host, String maxHop) {

        TraceRouteResult traceRouteResult = new TraceRouteResult(-1, "");
        // The array is in argv form, with the command name first; for example,
        // traceRoute("example.com", "30") passes "-m 30".
        String[] cmd = new String[]{"traceroute", host, "-m", maxHop, "-I", "-w", "1,10,3"};
        int mainRes = execute(cmd);
        traceRouteResult.code = mainRes;
        // On a non-zero code, msg keeps its initial empty string.
        if (mainRes == 0 && result != null) {
            traceRouteResult.msg = result.toString();
        }
        return traceRouteResult;
    }


    public static class TraceRouteResult {
        public int code;
        public String msg;

        public TraceRouteResult(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        public String getMsg() {
            return msg;
        }
    }
}
