/*
 * Generic result-or-error callback used by IdentityClient for session lookup and refresh.
 */
package identity.auth;

public interface ResultCallback<V> {
  void onResult(V result);

  void onError(Throwable ex);
}
