package com.example.hello_proxy_plugin;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkProperties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The start: hosts HelloProxyPlugin (FlutterHost) and sends it each line of a calls file as Dart
 * would, printing the method and its reply.
 *
 * <pre>mvn -q test -Dtest=FlutterHostExample -Dcalls=FILE [-Ddns=a,b,...]</pre>
 *
 * A line is a method name, then optional JSON arguments: an object is the argument map (its arrays
 * string lists, its numbers ints), a string the plain argument. With -Ddns the active network has
 * those DNS servers.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHostExample {
  @Test
  public void run() throws Exception {
    FlutterHost host = new FlutterHost();
    String dns = System.getProperty("dns");
    if (dns != null) {
      ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
      LinkProperties link = new LinkProperties();
      for (String server : dns.split(",")) {
        link.addDnsServer(InetAddress.getByName(server.trim()));
      }
      shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), link);
    }
    // Delivers the service binding before the first call; until then state answers false.
    host.android();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      // At most two parts, so JSON arguments may hold spaces; a blank line gives an empty name and
      // is skipped.
      String[] call = line.trim().split("\\s+", 2);
      if (call[0].isEmpty()) {
        continue;
      }
      FlutterHost.Reply reply =
          host.send(call[0], call.length > 1 ? dart(new JSONTokener(call[1]).nextValue()) : null);
      host.android();
      // A call the plugin never answered prints (no reply) rather than null.
      System.out.println(call[0] + " -> " + (reply.answered ? reply.value : "(no reply)"));
    }
  }

  /** A JSON value as Dart's codec hands it on. */
  private static Object dart(Object json) throws JSONException {
    // Objects become HashMaps, with each value converted in turn.
    if (json instanceof JSONObject) {
      JSONObject object = (JSONObject) json;
      Map<String, Object> arguments = new HashMap<>();
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        arguments.put(key, dart(object.get(key)));
      }
      return arguments;
    }
    if (json instanceof JSONArray) {
      JSONArray array = (JSONArray) json;
      // Every element is read as a string, so arrays arrive only as string lists.
      ArrayList<String> list = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        list.add(array.getString(i));
      }
      return list;
    }
    // Strings, numbers and booleans pass on as the tokener produced them.
    return json;
  }
}
