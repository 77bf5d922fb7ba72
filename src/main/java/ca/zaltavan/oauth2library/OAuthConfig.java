/*
 * Holds the OAuth client settings and user credentials, and starts password and refresh-token
 * requests by handing itself to TokenRequests, which reads the getters, buildFormParams,
 * getHttpClient and getExtraParams to build and send the form. Instances come only from
 * OAuthConfigBuilder, whose constructor takes the client id, secret and token URL. grantType is
 * the one field calls here change: passwordLogin sets it when null, and later calls and form
 * builds see that value.
 */
package ca.zaltavan.oauth2library;

import okhttp3.OkHttpClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Only clientId, clientSecret and url are fixed at build time; grantType may be filled in by the
 * first passwordLogin() and then stays.
 */
public class OAuthConfig {
  private String username;
  private String password;
  private final String url;
  private final String clientId;
  private final String clientSecret;
  private final OkHttpClient httpClient;
  private String scope;
  private String grantType;
  private Map<String, String> extraParams;

  private OAuthConfig(OAuthConfigBuilder oAuthConfigBuilder) {
    this.username = oAuthConfigBuilder.username;
    this.password = oAuthConfigBuilder.password;
    this.clientId = oAuthConfigBuilder.clientId;
    this.clientSecret = oAuthConfigBuilder.clientSecret;
    this.url = oAuthConfigBuilder.url;
    this.scope = oAuthConfigBuilder.scope;
    this.grantType = oAuthConfigBuilder.grantType;
    this.httpClient = oAuthConfigBuilder.httpClient;
    this.extraParams = oAuthConfigBuilder.extraParams;
  }

  /**
   * Always sends the refresh_token grant; grantType is left as it is for later calls.
   */
  public AuthResult refreshToken(String refreshToken) throws IOException {
    return TokenRequests.refreshToken(refreshToken, this);
  }

  /**
   * Gets scope.
   * @return the scope
   */
  protected String getScope() {
    return scope;
  }

  /**
   * Gets grantType.
   * @return the grantType
   */
  protected String getGrantType() {
    return grantType;
  }

  protected String getClientId() {
    return clientId;
  }

  protected String getClientSecret() {
    return clientSecret;
  }

  protected String getUrl() {
    return this.url;
  }

  protected String getUsername() {
    return this.username;
  }

  protected String getPassword() {
    return this.password;
  }

  /**
   * Defaults grantType to password only when unset; the first call decides it for all later
   * passwordLogin() calls.
   */
  public AuthResult passwordLogin() throws IOException {
    if (grantType == null) {
      grantType = "password";
    }
    return TokenRequests.passwordGrant(this);
  }

  protected OkHttpClient getHttpClient() {
    // Without a supplied client a new one is built on every call, with 10-minute connect, read and
    // write timeouts; nothing is cached, since the field is final.
    if (this.httpClient == null) {
      final OkHttpClient http = new OkHttpClient();
      return http.newBuilder()
              .connectTimeout(10, TimeUnit.MINUTES)
              .readTimeout(10, TimeUnit.MINUTES)
              .writeTimeout(10, TimeUnit.MINUTES)
              .build();
    }
    return httpClient;
  }

  protected Map<String, String> getExtraParams() {
    if (this.extraParams == null) {
      // A new empty map is returned each time, so entries a caller puts into it are not kept.
      return new HashMap<>();
    }
    return this.extraParams;
  }

  protected Map<String, String> buildFormParams() {
    // A new map per call, so refreshToken can overwrite grant_type in it without touching the
    // grantType field; null entries, such as username and password when never given, are dropped
    // later by AuthUtils.addParams.
    final Map<String, String> ALL_PARAMS = new HashMap<>();
    ALL_PARAMS.put("client_id", getClientId());
    ALL_PARAMS.put("client_secret", getClientSecret());
    ALL_PARAMS.put("grant_type", getGrantType());
    ALL_PARAMS.put("scope", getScope());
    ALL_PARAMS.put("username", getUsername());
    ALL_PARAMS.put("password", getPassword());
    return ALL_PARAMS;
  }

  public static class OAuthConfigBuilder {
    private String username = null;
    private String password = null;
    private final String clientId;
    private final String clientSecret;
    private final String url;
    private OkHttpClient httpClient;
    private String scope;
    private String grantType;
    private Map<String, String> extraParams;
    /**
     * username, password and httpClient start as null; with a null client getHttpClient falls back
     * to its own default.
     */
    public OAuthConfigBuilder(String clientId, String clientSecret, String url) {
      this.clientId = clientId;
      this.clientSecret = clientSecret;
      this.url = url;
      this.httpClient = null;
    }
    public OAuthConfigBuilder setGrantType(String grantType) {
      this.grantType = grantType;
      return this;
    }

    public OAuthConfig build() {
      return new OAuthConfig(this);
    }

  }



}
