package ca.zaltavan.oauth2library;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.util.Map;

/**
 * Executes HTTP requests entirely on the calling thread, returning the result of the request.
 */
public class TokenRequests {
  /**
   * OAuth Resource Owner Login.
   * @param config OAuthConfig The oauth configuration.
   * @throws IOException Any IO issues
   * @return AuthResult
   */
  protected static AuthResult passwordGrant(OAuthConfig config)  throws IOException {
    // Form params go in first and extra params after them; addParams drops null or blank values,
    // so unset fields never reach the form.
    final FormBody.Builder builder = new FormBody.Builder();
    AuthUtils.addParams(builder, config.buildFormParams());
    // Add any extra params configured for the request.
    AuthUtils.addParams(builder, config.getExtraParams());
    return postForm(config, builder);
  }

  /**
   * A fresh AuthMode(1) is built per call, so the authenticator's state starts anew for each
   * request.
   */
  private static AuthResult sendWithAuth(OAuthConfig config, Request request) throws IOException {
    final OkHttpClient http = config.getHttpClient();
    return TokenRequests.execute(config, http, request, new AuthMode(1));
  }

  /**
   * Builds the request from the configured URL and form body, then sends it with AuthMode(0).
   */
  private static AuthResult postForm(OAuthConfig config, FormBody.Builder builder) throws IOException {
    final Request request = new Request.Builder().url(config.getUrl()).post(builder.build()).build();
    return sendWithoutAuth(config, request);
  }

  /**
   * Makes a synchronous request.
   *
   * @param config   OAuthConfig The oauth configuration.
   * @param http     The http client to use for executing the request.
   * @param request  The request object.
   * @param authMode To auth or not.
   * @return response object.
   * @throws IOException Anything wrong with network.
   */
  private static AuthResult execute(OAuthConfig config, OkHttpClient http, Request request, AuthMode authMode) throws IOException {
    // The authenticator wraps the caller's authMode, and each call attaches a new one.
    final Response response = http.newBuilder().authenticator(AuthUtils.createAuthenticator(config, authMode)).build().newCall(request).execute();
    return new AuthResult(response);
  }

  /**
   * Refresh an OAuth2 token.
   * @param refreshToken String The old refresh token.
   * @param config OAuthConfig
   * @return AuthResult
   * @throws IOException
   */
  protected static AuthResult refreshToken(String refreshToken, OAuthConfig config) throws IOException {
    // The refresh token is added directly, not through the blank filter, and extra params are not
    // added here as they are in passwordGrant. The grant is refresh_token whatever the config holds.
    final FormBody.Builder builder = new FormBody.Builder()
            .add("refresh_token", refreshToken);
    final Map<String, String> params = config.buildFormParams();
    params.put("grant_type", "refresh_token");
    AuthUtils.addParams(builder, params);
    return sendWithAuth(config, new Request.Builder().url(config.getUrl()).post(builder.build()).build());
  }

  /**
   * Makes a synchronous request.
   *
   * @param config OAuthConfig The config.
   * @param request The request object.
   * @return response object.
   * @throws IOException Anything wrong with network.
   */
  private static AuthResult sendWithoutAuth(OAuthConfig config, Request request) throws IOException {
    final OkHttpClient http = config.getHttpClient();
    return TokenRequests.execute(config, http, request, new AuthMode(0));
  }
}
