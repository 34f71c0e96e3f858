/*
 * Holds the caller's subject token for exchangeToken, which rejects null or empty values.
 */
package identity.auth;

public class SubjectToken {
  private String token;

  public static SubjectToken create(String token) {
    SubjectToken sub = new SubjectToken();
    sub.token = token;
    return sub;
  }

  public String getToken() {
    return token;
  }
}
