/*
 * Robolectric tests that run the library's HTTP code against TestServer, a local server whose
 * address BuildConfig and BaseConfig take up when they load. Each call goes through execute.
 * execute blocks on a latch until the listener has stored success, message, tag and body in result
 * and noted its thread; the tests then check result and the token kept in the data pool. The
 * oauth2 refresh test uses its own throwaway HttpServer instead. After each test, LibState.restart
 * drops the singletons.
 */
package com.seltario.bloomreeflib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.seltario.amsf.BuildConfig;
import com.seltario.amsf.activities.TestServer;
import com.seltario.bloomreeflib.LibState;
import com.seltario.bloomreeflib.core.BaseConfig;
import com.seltario.bloomreeflib.core.Core;
import com.seltario.bloomreeflib.interfaces.Interfaces;
import com.sun.net.httpserver.HttpServer;

import ca.zaltavan.oauth2library.OAuthConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The app's HTTP calls (AsyncTaskHelper, the oauth2 client, UploadFile) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
  static {
    // The server must already be running when BuildConfig and BaseConfig load, which
    // pointedAtStandIn checks; later calls to start are used only for the address it returns.
    TestServer.start();
  }

  private final Core core = new Core();
  /**
   * Holds success, message, tag and body of the last call, in that order. They are written on the
   * worker thread and read after the latch.
   */
  private final Object[] result = new Object[4];
  private Thread worker;

  @Before
  public void pointedAtStandIn() {
    // never reach the given addresses: BuildConfig and BaseConfig must have loaded after the stand-in started
    assertEquals(TestServer.start(), BuildConfig.PF_IpAdress);
    assertEquals(TestServer.start() + "arm/oauth/token", BaseConfig.OAuthSite);
  }

  @After
  public void dropSingletons() throws Exception {
    LibState.restart(); // the next test's app has its own data folder
  }

  private static JSONObject items() throws Exception {
    return new JSONObject().put("item_type", "1").put("unit_id", "100");
  }

  /** Runs one call through AsyncTaskHelper and waits for its listener (called on the worker thread). */
  private void execute(String call, JSONObject params) throws Exception {
    final CountDownLatch done = new CountDownLatch(1);
    // The URL is the server base, then arm/, then the call name.
    new AsyncTaskHelper().execute(BuildConfig.PF_IpAdress + "arm/" + call, params, "tag", 0, true, true,
        new Interfaces.CoreAsyncTaskListener() {
          @Override
          public void onPostExecuted(int success, String message, String tag, String body) {
            result[0] = success;
            result[1] = message;
            result[2] = tag;
            result[3] = body;
            worker = Thread.currentThread();
            // countDown comes last, so every result slot is written before execute returns.
            done.countDown();
          }

          @Override
          public void onCancelled() {
          }
        });
    // Waits up to 60 seconds; a call that never reports fails here with "no reply".
    assertTrue("no reply", done.await(60, TimeUnit.SECONDS));
  }

  @Test
  public void callWithIssuedTokenKeepsIt() throws Exception {
    // An empty token makes the first call obtain one; the second call must reuse it unchanged, as
    // the last assertion compares.
    core.dp().addPersistentInfo("GLOBAL_ACCESS_TOKEN", "");
    execute("get_posm_branding_item", items());
    String issued = core.dp().getPersistentInfo("GLOBAL_ACCESS_TOKEN", "");
    execute("get_posm_branding_item", items());
    assertEquals(1, result[0]);
    assertEquals("tag", result[2]);
    assertEquals("BRD01", new JSONObject((String) result[3]).getJSONArray("POSMBrandingItems").getJSONObject(0).getString("ItemCode"));
    assertEquals(issued, core.dp().getPersistentInfo("GLOBAL_ACCESS_TOKEN", ""));
  }

  @Test
  public void tokenNotIssuedIsReplacedByClientCredentialsAndCallResent() throws Exception {
    // The server never issued this stored token, so the helper must get a client-credentials
    // token, store it and resend the call; TestServer's Tokens list must contain the new token.
    core.dp().addPersistentInfo("GLOBAL_ACCESS_TOKEN", "0123456789abcdef");
    execute("sa_checkdevices", new JSONObject().put("employee_code", "E006")
        .put("devices", "[{\"serial_number\":\"NOT-A-DEVICE\",\"imei_1\":\"\",\"imei_2\":\"\"}]"));
    assertEquals(1, result[0]);
    // An unknown serial comes back with an empty Status, showing the resent call reached the
    // handler.
    assertEquals("", new JSONObject((String) result[3]).getJSONArray("device_result").getJSONObject(0).getString("Status"));
    String token = core.dp().getPersistentInfo("GLOBAL_ACCESS_TOKEN", "");
    assertNotEquals("0123456789abcdef", token);
    assertTrue(TestServer.query("Tokens").contains("\"" + token + "\""));
  }

  @Test
  public void replyWithoutSuccessFieldIsSuccessOnTheTokenPath() throws Exception {
    // the token service's own reply carries no "success"
    execute("oauth/token", new JSONObject().put("grant_type", "client_credentials")
        .put("client_id", BaseConfig.OAuthClientID).put("client_secret", BaseConfig.OAuthClientSecret));
    // A reply that has access_token but no success field still counts as success 1.
    assertEquals(1, result[0]);
    assertTrue(new JSONObject((String) result[3]).has("access_token"));
  }

  @Test
  public void callLeavesNoWorkerThreadBehind() throws Exception {
    execute("get_posm_branding_item", items());
    // join waits up to 10 seconds; a thread still alive after that was left running by the helper.
    worker.join(10000);
    assertFalse(worker.isAlive());
  }

  @Test
  public void serverErrorEveryTimeGives1002() throws Exception {
    // a sync whose max_sync_keys is not JSON makes the server fail (HTTP 500) on each of the 3 tries
    execute("synccabinet", new JSONObject().put("employee_code", "E006")
        .put("token_challenge", "e10adc3949ba59abbe56e057f20f883e").put("max_sync_keys", "none").put("cabinets", ""));
    // After the three failures, the listener gets success 0 and a message of code and text joined
    // by |.
    assertEquals(0, result[0]);
    assertEquals("1002|time out expired", result[1]);
  }

  @Test
  public void noNetworkGives1001() throws Exception {
    ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    // With every network cleared, the helper must report 1001 instead of attempting the call.
    shadowOf(cm).clearAllNetworks();
    execute("get_posm_branding_item", items());
    assertEquals(0, result[0]);
    assertEquals("1001|no internet connection", result[1]);
  }

  @Test
  public void uploadedFileIsServedAtItsDatedPath() throws Exception {
    File photo = File.createTempFile("photo", ".jpg");
    // The bytes include 13, 10 and two '-', which also occur in multipart framing, so the
    // byte-for-byte comparison below shows the upload kept them intact.
    byte[] data = {(byte) 0xff, (byte) 0xd8, 0, 13, 10, '-', '-', 1, 2, (byte) 0xff, (byte) 0xd9};
    Files.write(photo.toPath(), data);
    // The identifier's first eight digits are split 4/2/2 into the folders of the served path
    // below.
    String identifier = "20240105" + photo.getName();
    assertTrue(new UploadFile(photo.getPath(), identifier, BuildConfig.PF_IpAdress + "arm/upload_to_server.php").execute());
    // where BasicActivity.createFileCabinet says the file will be
    URL served = new URL(BuildConfig.PF_IpAdress + "arm/binary_data/2024/01/05/" + identifier);
    ByteArrayOutputStream got = new ByteArrayOutputStream();
    try (InputStream in = served.openStream()) {
      for (int b; (b = in.read()) >= 0; ) got.write(b);
    }
    assertArrayEquals(data, got.toByteArray());
  }

  @Test
  public void refreshSendsItsOwnGrantAndAReplyWithoutContentTypeIsNoToken() throws Exception {
    final List<String> forms = new ArrayList<>();
    // Port 0 lets the system pick a free port, read back through getAddress.
    HttpServer endpoint = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    endpoint.createContext("/token", ex -> {
      forms.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      byte[] reply = "no token here".getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(200, reply.length); // and no Content-Type
      ex.getResponseBody().write(reply);
      ex.close();
    });
    endpoint.start();
    try {
      OAuthConfig config = new OAuthConfig.OAuthConfigBuilder(BaseConfig.OAuthClientID, "secret",
          "http://127.0.0.1:" + endpoint.getAddress().getPort() + "/token").build();
      // Both requests get a 200 without a token, so neither is authenticated; the recorded forms
      // show passwordLogin sent grant_type=password first and refreshToken sent
      // grant_type=refresh_token second.
      assertFalse(config.passwordLogin().isAuthenticated());
      assertFalse(config.refreshToken("r1").isAuthenticated());
      assertTrue(forms.get(0), forms.get(0).contains("grant_type=password"));
      assertTrue(forms.get(1), forms.get(1).contains("grant_type=refresh_token"));
    } finally {
      // Stops with no delay, whether or not the assertions passed.
      endpoint.stop(0);
    }
  }
}
