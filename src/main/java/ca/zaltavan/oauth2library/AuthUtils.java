package ca.zaltavan.oauth2library;

import b.aa;
import b.ac;
import b.ae;
import b.o;
import b.r;

import java.util.Map;

class AuthUtils {
  /**
   * Builds an authenticator that answers challenges with Basic credentials chosen by the auth mode.
   *
   * @return the authenticator.
   */
  protected static b.b_2 createAuthenticator(final OAuthConfig config, final AuthMode mode) {
    // Each challenge first advances the mode, then answers with user credentials, client
    // credentials, or null to stop. If no state matches, the Authorization header is sent with an
    // empty value.
    return new b.b_2() {
      @Override
      public aa a(ae route, ac response) {
        String username = "";
        String password = "";
        String creds = "";
        mode.nextState();
        if (mode.isUserAuth()) {
          username = config.getUsername();
          password = config.getPassword();
          creds = o.a(username, password);
        } else if (mode.isClientAuth()) {
          username = config.getClientId();
          password = config.getClientSecret();
          creds = o.a(username, password);
        } else if (mode.isExhausted()) {
          return null;
        }
        System.out.println("Authenticating for response: " + response);
        System.out.println("Challenges: " + response.h());
        return response.a()
                .e()
                .a("Authorization", creds)
                .a();
      }
    };
  }

  protected static void addParams(final r.a_2 builder, Map<String, String> params) {
    if (params == null) {
      return;
    }
    // Entries whose values are null or whitespace only are skipped; keys are added as given.
    for (Map.Entry<String, String> entry : params.entrySet()) {
      if (isNotBlank(entry.getValue())) {
        builder.a(entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * True only when a body is present and the chained value equals "json" exactly.
   */
  protected static boolean isJsonResponse(ac response) {
    return response.f() != null && response.f()
            .a()
            .a()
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
