/*
 * Declares an empty package-private class with no members.
 */
package com.example.hello_proxy_plugin;

class HelloProxyPluginApiModel {

}
