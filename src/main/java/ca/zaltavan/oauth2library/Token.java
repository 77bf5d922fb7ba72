package ca.zaltavan.oauth2library;

/** Token reply of the OAuth token endpoint (RFC 6749 5.1), read by Moshi. */
public class Token {
  public String access_token;
  public String token_type;
  public Long expires_in;
  public String refresh_token;
  public String scope;
}
