/*
 * Helpers for the token requests: an OkHttp authenticator that picks Basic credentials from the
 * config according to an auth mode, a form filler that drops blank values, and a check for JSON
 * response bodies.
 */
package ca.zaltavan.oauth2library;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.Credentials;
import okhttp3.FormBody;

import java.util.Map;

class AuthUtils {
  /**
   * Builds an authenticator that answers challenges with Basic credentials chosen by the auth mode.
   *
   * @return the authenticator.
   */
  protected static Authenticator createAuthenticator(final OAuthConfig config, final AuthMode mode) {
    // OkHttp calls this on each authentication challenge, and a null return tells it to stop
    // retrying and hand back the challenged response.
    return new Authenticator() {
      @Override
      public Request authenticate(Route route, Response response) {
        String username = "";
        String password = "";
        String creds = "";
        // The mode is advanced before it is inspected, so each challenge moves it one step and the
        // branches below see the new state.
        mode.nextState();
        if (mode.isUserAuth()) {
          username = config.getUsername();
          password = config.getPassword();
          creds = Credentials.basic(username, password);
        } else if (mode.isClientAuth()) {
          username = config.getClientId();
          password = config.getClientSecret();
          creds = Credentials.basic(username, password);
        } else if (mode.isExhausted()) {
          return null;
        }
        System.out.println("Authenticating for response: " + response);
        System.out.println("Challenges: " + response.challenges());
        return response.request()
                .newBuilder()
                .header("Authorization", creds)
                .build();
      }
    };
  }

  protected static void addParams(final FormBody.Builder builder, Map<String, String> params) {
    if (params == null) {
      return;
    }
    for (Map.Entry<String, String> entry : params.entrySet()) {
      // Values that are null, empty or only whitespace are skipped, so a map of scope to null and
      // username to a single space adds nothing; keys are added unchanged.
      if (isNotBlank(entry.getValue())) {
        builder.add(entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * True only when a body with a content type is present and its subtype equals "json" exactly.
   */
  protected static boolean isJsonResponse(Response response) {
    // A type such as application/json passes, while a suffixed subtype such as
    // application/problem+json does not.
    return response.body() != null && response.body().contentType() != null && response.body()
            .contentType()
            .subtype()
            .equals("json");
  }

  /**
   * isNotBlank.
   *
   * @param cs String.
   * @return boolean
   */
  private static boolean isNotBlank(final String cs) {
    return cs != null && cs.trim()
            .length() > 0;
  }

}
