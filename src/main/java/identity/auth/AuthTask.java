/*
 * Login step handed out by promptLogin: the caller supplies a SubjectToken with withCredentials,
 * which returns this for chaining, then execute runs exchangeToken. Without credentials it reports
 * IllegalStateException through the callback.
 */
package identity.auth;

public class AuthTask {
  private IdentityClient client;
  private AuthCallback callback;
  private SubjectToken credentials;

  public AuthTask(IdentityClient client, AuthCallback callback) {
    this.client = client;
    this.callback = callback;
  }

  public void execute() {
    if (credentials == null) {
      callback.onFailure(new IllegalStateException("Authentication details not set"));
    } else {
      client.exchangeToken(credentials, callback);
    }
  }

  public AuthTask withCredentials(SubjectToken token) {
    this.credentials = token;
    return this;
  }
}
