package ca.zaltavan.oauth2library;

/** Error reply of the OAuth token endpoint (RFC 6749 5.2), read by Moshi, or the exception of a failed request. */
public class RequestError {
  public String error;
  public String error_description;
  public String error_uri;
  private transient Exception exception;

  public RequestError() {
  }

  public RequestError(Exception exception) {
    this.exception = exception;
    this.error = exception.getMessage();
  }

  public String getError() {
    return error;
  }
}
