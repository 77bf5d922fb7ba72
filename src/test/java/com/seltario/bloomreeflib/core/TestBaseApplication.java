package com.seltario.bloomreeflib.core;

import com.seltario.amsf.activities.TestServer;

/**
 * Robolectric takes a test class named Test + the manifest's application class in place of it. Loading
 * it starts the JVM-wide server stand-in and sets amsf.server, so in every sandbox the address is set
 * before BuildConfig or BaseConfig load.
 */
public class TestBaseApplication extends BaseApplication {
  static {
    TestServer.start();
  }
}
