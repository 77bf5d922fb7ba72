package ca.zaltavan.oauth2library;

import okhttp3.Response;

import com.squareup.moshi.Moshi;

import java.io.IOException;

public class AuthResult {
  private Response response;
  private String body;
  private RequestError error;
  private Token token;
  private boolean authenticated;
  private Long expiresAt;

  /**
   * Builds the result from an HTTP response.
   *
   * @param response Response
   */
  protected AuthResult(Response response) throws IOException {
    this.response = response;
    if (response == null) {
      return;
    }
    body = response.body()
            .string();
    // Non-JSON bodies leave token and error null; only the body text is kept.
    if (!AuthUtils.isJsonResponse(response)) {
      return;
    }
    final Moshi moshi = new Moshi.Builder().build();
    // When response.isSuccessful() is false the body is parsed as a RequestError. isAuthenticated() also
    // requires response.isSuccessful(), so it stays false here whatever the flag holds.
    if (!response.isSuccessful()) {
      try {
        error = moshi.adapter(RequestError.class).fromJson(body);
        authenticated = true;
      } catch (Exception ex) {
        error = new RequestError(ex);
        authenticated = false;
      }
      return;
    }
    token = moshi.adapter(Token.class)
            .fromJson(body);
    authenticated = true;
    if (token.expires_in == null) {
      return;
    }
    // expires_in is in seconds; 3600 read at time T ms gives expiresAt = T + 3,600,000.
    expiresAt = token.expires_in * 1000L + System.currentTimeMillis();
  }

  /**
   * Authentication failed.
   *
   * @param exception Exception
   */
  protected AuthResult(Exception exception) {
    // With no response, isAuthenticated() is always false.
    this.response = null;
    error = new RequestError(exception);
  }

  /**
   * Whether the request was authenticated.
   *
   * @return boolean
   */
  public boolean isAuthenticated() {
    return response != null && response.isSuccessful() && authenticated;
  }

  /**
   * The access token. Will be null if not authenticated.
   *
   * @return String
   */
  public String getAccessToken() {
    if (token != null) {
      return token.access_token;
    }
    return null;
  }

  public RequestError getError() {
    return error;
  }
}
