package ca.zaltavan.oauth2library;

/** Receives the result of an asynchronous token request. */
public interface AuthCallback {
  void onResult(AuthResult result);
}
