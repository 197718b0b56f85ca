/*
 * Returns the active network's IPv4 DNS server addresses and keeps a fixed two-address default
 * list beside them.
 */
package com.example.hello_proxy_plugin.proxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class DnsHelper {

    /**
     * A public mutable list, filled once by the static block below.
     */
    public static final ArrayList<String> DEF_DNS=new ArrayList<>(2);

    static {
        DEF_DNS.add("1.1.1.1");
        DEF_DNS.add("8.8.8.8");
    }

    public static List<String> getLocalDns(Context context){
        List<String> list=new ArrayList<>();
        ConnectivityManager connectivityManager=context.getSystemService(ConnectivityManager.class);
        Network activeNetwork=connectivityManager.getActiveNetwork();
        LinkProperties properties=connectivityManager.getLinkProperties(activeNetwork);
        if(properties==null){ // no active network
            return null;
        }
        List<InetAddress> dns=properties.getDnsServers();
        for(InetAddress inetAddress:dns){
            if(inetAddress instanceof Inet4Address){
                String addr=inetAddress.getHostAddress();
                list.add(addr);
                Log.d("DnsHelper", "getLocalInterfaceDns V4: "+addr);
            }else{
                Log.d("DnsHelper", "getLocalInterfaceDns V6: "+inetAddress.getHostAddress());
            }
        }
        if(list.isEmpty()){ // no IPv4 DNS server found
            return null;
        }
        return list;
    }
}
