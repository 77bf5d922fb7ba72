/*
 * Runs a token refresh on whatever thread executes it and hands the callback either the result or
 * an AuthResult wrapping any thrown exception.
 */
package ca.zaltavan.oauth2library;

class RefreshRunnable implements Runnable {
      OAuthConfig config;
      AuthCallback callback;
      String refreshToken;

      @Override
      public void run() {
        try {
          final AuthResult result = config.refreshToken(refreshToken);
          callback.onResult(result);
        } catch (Exception ex) {
          final AuthResult result = new AuthResult(ex);
          callback.onResult(result);
        }
      }
    }
