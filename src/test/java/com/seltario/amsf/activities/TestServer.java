package com.seltario.amsf.activities;

import java.io.IOException;
import java.util.function.Function;

import server.ServerStandIn;

/**
 * One server stand-in (stubs/server) for the whole test JVM, on a free loopback port, and the system
 * property amsf.server pointing the app at it. BuildConfig reads the property when it loads, so call
 * {@code static { TestServer.start(); }} in each test class that reaches the server, before any app class
 * loads. Robolectric loads test classes anew per sandbox, so the instance is kept in the system
 * properties: {@link #query} reads its data from any sandbox, {@link #server} gives the object itself
 * when this class loader started it.
 */
public final class TestServer {
  private static final String KEY = "amsf.server.instance";

  private TestServer() {
  }

  /** Starts the stand-in unless one runs; returns its address, e.g. http://127.0.0.1:PORT/. */
  public static synchronized String start() {
    if (System.getProperties().get(KEY) == null) {
      try {
        // a port already chosen for the JVM (amsf.server=http://127.0.0.1:PORT/) is used, else a free one
        java.util.regex.Matcher preset = java.util.regex.Pattern.compile("http://127\\.0\\.0\\.1:(\\d+)/")
            .matcher(System.getProperty("amsf.server", ""));
        ServerStandIn server = new ServerStandIn(preset.matches() ? Integer.parseInt(preset.group(1)) : 0, "stubs/server/seed.json");
        System.getProperties().put(KEY, server);
        System.setProperty("amsf.server", server.url());
      } catch (IOException e) {
        throw new IllegalStateException("server stand-in did not start", e);
      }
    }
    return System.getProperty("amsf.server");
  }

  /** The running stand-in, or null when another class loader (sandbox) started it: use {@link #query}. */
  public static ServerStandIn server() {
    start();
    Object server = System.getProperties().get(KEY);
    return server instanceof ServerStandIn ? (ServerStandIn) server : null;
  }

  /** A table of the stand-in's data (e.g. "Cabinets", "Employees", "Devices", "Tokens", "Files") as JSON text. */
  @SuppressWarnings("unchecked")
  public static String query(String table) {
    start();
    return ((Function<String, String>) System.getProperties().get(KEY)).apply(table);
  }
}
