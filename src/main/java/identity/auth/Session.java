/*
 * Immutable pair of access and refresh tokens; isValid decides when IdentityClient must refresh.
 */
package identity.auth;

import app.token.JwtToken;
import app.token.PlainToken;

public class Session {
  private final JwtToken accessToken;
  private final PlainToken refreshToken;

  public Session(JwtToken accessToken, PlainToken refreshToken) {
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
  }

  public JwtToken getAccessToken() {
    return accessToken;
  }

  public PlainToken getRefreshToken() {
    return refreshToken;
  }

  /**
   * Valid only while expiry is more than five minutes away. An expiry four minutes ahead returns
   * false and triggers a refresh, and a null access token or any failure reading the expiry also
   * returns false.
   */
  public boolean isValid() {
    try {
      long now = System.currentTimeMillis();
      long minute = 60 * 1000;
      return (accessToken.getExpiryDate().getTime() - now) > (5 * minute);
    } catch (Exception ex) {
      return false;
    }
  }
}
