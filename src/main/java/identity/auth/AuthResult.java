/*
 * Mutable outcome of one request, filled by RequestSender and read by IdentityClient's response
 * handlers; success defaults to false.
 */
package identity.auth;

import org.json.JSONObject;

public class AuthResult {
  private boolean success;
  private Throwable error;
  private int statusCode = 0;
  /**
   * Also set on failures when the server returned a JSON error body.
   */
  private JSONObject json = null;

  AuthResult() {
    this.error = null;
  }

  public Throwable getError() {
    return error;
  }

  public JSONObject getJson() {
    return json;
  }

  public boolean isSuccess() {
    return success;
  }

  public void setError(Throwable error) {
    this.error = error;
  }

  public void setJson(JSONObject json) {
    this.json = json;
  }

  public void setStatusCode(int statusCode) {
    this.statusCode = statusCode;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }
}
