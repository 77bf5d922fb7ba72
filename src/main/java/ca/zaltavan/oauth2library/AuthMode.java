package ca.zaltavan.oauth2library;

/**
 * State of the authenticator for one token request: each 401 challenge moves it on; 1 answers with
 * user credentials, 2 with client credentials, past that it gives up. Starting at 1 skips user auth.
 */
class AuthMode {
  private int state;

  AuthMode(int state) {
    this.state = state;
  }

  void nextState() {
    state++;
  }

  boolean isUserAuth() {
    return state == 1;
  }

  boolean isClientAuth() {
    return state == 2;
  }

  boolean isExhausted() {
    return state > 2;
  }
}
