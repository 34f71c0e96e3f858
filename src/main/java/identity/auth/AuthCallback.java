/*
 * Callbacks for an authentication attempt: a session, a login prompt carrying an AuthTask, or a
 * failure.
 */
package identity.auth;

public interface AuthCallback {
  void onSuccess(Session session);

  void onLoginRequired(AuthTask task);

  void onFailure(Exception ex);
}
