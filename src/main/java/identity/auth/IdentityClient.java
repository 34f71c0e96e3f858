/*
 * Manages a token session against an identity service. exchangeToken posts a subject token to
 * /oauth/token, and handleTokenResponse turns the reply into a Session stored in SharedPreferences
 * under keys that include the client id. authenticate goes through ensureSession, which reuses the
 * in-memory or stored session and refreshes it with the refresh token when the access token is
 * near expiry. When no usable session exists it falls back to promptLogin, which hands the caller
 * an AuthTask for supplying credentials. All replies arrive asynchronously through RequestSender
 * callbacks, and the session field is the state those callbacks update.
 */
package identity.auth;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

import app.errors.ApiException;
import app.errors.AuthenticationException;
import app.errors.NotAuthenticatedException;
import app.token.JwtToken;
import app.token.PlainToken;

public final class IdentityClient {
  /**
   * Static, so the URL chosen by setEnvironment in any constructor call applies to every instance;
   * the initial value is replaced during construction.
   */
  private static String baseUrl = "https://iot.api.vendor.example/identityManagement/v2";
  private Context context;
  private Session session;
  private String clientId;
  private String provider;
  private RequestSender requester;

  /**
   * setEnvironment throws IllegalArgumentException for an unknown environment, or for a
   * non-production environment in region "us", so construction fails instead of yielding a client
   * without a host.
   */
  public IdentityClient(
      Context context, String id, String provider, String environment, String region) {
    this.context = context;
    requester = new RequestSender(context);
    clientId = id;
    this.provider = provider;
    setEnvironment(environment, region);
  }

  /**
   * Keys include clientId, so clients with different ids keep separate caches, and apply() writes
   * asynchronously. For a session without a refresh token, putString with null removes that key,
   * and loadStoredSession then reads the refresh token back as null.
   */
  private void saveSession(Session session) {
    SharedPreferences pref = context.getSharedPreferences("RenviniaOauthCache", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    String accessKey = "RenviniaOauth." + clientId + ".accessToken";
    String refreshKey = "RenviniaOauth." + clientId + ".refreshToken";
    editor.putString(accessKey, session.getAccessToken().getRawToken());
    editor.putString(refreshKey, session.getRefreshToken() == null ? null : session.getRefreshToken().getToken());
    editor.apply();
  }

  /**
   * Removes the same two keys that saveSession writes, so a later loadStoredSession finds no
   * session.
   */
  private void clearSession() {
    SharedPreferences pref = context.getSharedPreferences("RenviniaOauthCache", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    String accessKey = "RenviniaOauth." + clientId + ".accessToken";
    String refreshKey = "RenviniaOauth." + clientId + ".refreshToken";
    editor.remove(accessKey);
    editor.remove(refreshKey);
    editor.apply();
  }

  /**
   * Resolves a usable session in order: the in-memory one if still valid, then the stored one if
   * valid, then a refresh when the stored session has a refresh token. With no stored session, or
   * a stored one without a refresh token, the result is NotAuthenticatedException, which
   * authenticate turns into a login prompt.
   */
  private void ensureSession(ResultCallback<Session> callback) {
    Session tmp = session;
    if (tmp == null || !tmp.isValid()) {
      tmp = loadStoredSession();
      if (tmp != null && tmp.isValid()) {
        session = tmp;
        callback.onResult(tmp);
        return;
      }else if (tmp == null || tmp.getRefreshToken() == null) {
        callback.onError(new NotAuthenticatedException("User is not authenticated"));
        return;
      }
      // The stored session is refreshed even when its access token is expired or absent; only its
      // refresh token is sent.
      refreshTokens(tmp, new ResultCallback<Session>() {
        @Override
        public void onResult(Session result) {
          // The refreshed session replaces the in-memory one and is persisted before the caller
          // sees it.
          session = result;
          saveSession(session);
          callback.onResult(session);
        }

        @Override
        public void onError(Throwable ex) {
          // An ApiException means the server answered with an error body, so the cached tokens are
          // discarded and the user must log in again. Other failures, such as no connection, keep
          // the cache and surface as AuthenticationException.
          if (ex instanceof ApiException) {
            signOut();
            callback.onError(new NotAuthenticatedException("User is not authenticated", ex));
          } else {
            callback.onError(new AuthenticationException("Failed to refresh session", ex));
          }
        }
      });
    } else {
      callback.onResult(tmp);
    }
  }

  /**
   * Builds a Session from a successful token reply. access_token is required; a missing or
   * JSON-null refresh_token gives a session with no refresh token, which ensureSession cannot
   * refresh later. The session is persisted but not assigned to the in-memory field, so the next
   * ensureSession loads it from storage.
   */
  private void handleTokenResponse(AuthCallback callback, AuthResult result) {
    Exception ex;
    if (result.isSuccess()) {
      try {
        JwtToken access = new JwtToken(result.getJson().getString("access_token"));

        PlainToken refresh =
            result.getJson().isNull("refresh_token")
                ? null
                : new PlainToken(result.getJson().getString("refresh_token"));

        Session session = new Session(access, refresh);
        saveSession(session);
        callback.onSuccess(session);
        return;
      } catch (JSONException jsonException) {
        ex = jsonException;
      }
    } else if (result.getError() instanceof Exception) {
      ex = (Exception) result.getError();
    } else {
      ex =
          new AuthenticationException("Failed to authenticate user" + result.getError());
    }
    callback.onFailure(ex);
  }

  /**
   * Parses a refresh reply the same way as handleTokenResponse, but when the reply omits
   * refresh_token the old refresh token is kept, so the session stays refreshable when only a new
   * access token is returned. It does not persist anything; ensureSession's callback does that.
   */
  private static void handleRefreshResponse(
      Session session, ResultCallback callback, AuthResult result) {
    Throwable ex;
    if (result.isSuccess()) {
      try {
        JwtToken access = new JwtToken(result.getJson().getString("access_token"));

        PlainToken refresh =
            result.getJson().isNull("refresh_token")
                ? session.getRefreshToken()
                : new PlainToken(result.getJson().getString("refresh_token"));

        session = new Session(access, refresh);
        callback.onResult(session);
        return;
      } catch (JSONException jsonException) {
        ex = jsonException;
      }
    } else {
      ex = result.getError();
    }
    callback.onError(ex);
  }

  /**
   * Returns null when no access token is stored, for example after clearSession. Otherwise it
   * returns a Session whose tokens may each be null, and isValid reports a null access token as
   * not valid.
   */
  private Session loadStoredSession() {
    SharedPreferences prefs = context.getSharedPreferences("RenviniaOauthCache", Context.MODE_PRIVATE);
    String accessKey = "RenviniaOauth." + clientId + ".accessToken";
    String refreshKey = "RenviniaOauth." + clientId + ".refreshToken";
    Session session = null;

    if (prefs.contains(accessKey)) {
      String token = prefs.getString(accessKey, null);
      JwtToken access = token == null ? null : new JwtToken(token);

      token = prefs.getString(refreshKey, null);
      PlainToken refresh = token == null ? null : new PlainToken(token);

      session = new Session(access, refresh);
    }

    return session;
  }

  /**
   * Posts a refresh_token grant; 1 is Volley's POST method code, so formData is sent as the form
   * body. The caller must ensure getRefreshToken() is non-null, as ensureSession does.
   */
  private void refreshTokens(Session session, ResultCallback<Session> callback) {
    Map<String, String> formData = new HashMap<>();
    formData.put("grant_type", "refresh_token");
    formData.put("refresh_token", session.getRefreshToken().getToken());

    requester.request(
        1,
        baseUrl + "/oauth/token",
        formData,
        null,
        (result) -> handleRefreshResponse(session, callback, result));
  }

  /**
   * Maps an environment name to a host. The region matters only when it is "us", which accepts
   * "production" alone; any other region string selects from the shared list below. The chosen URL
   * is passed through ConfigStore's withHostOverride, and whatever that returns becomes baseUrl.
   * For example, env "dev2" with region "eu" starts from the dev2 host.
   */
  private void setEnvironment(String env, String region) {
    String url;
    if (region.equals("us")) {
      // The US region only serves production
      if (!env.equals("production")) {
        throw new IllegalArgumentException("Unknown Environment provided");
      }
      url = "https://us.iot.api.vendor.example/identityManagement/v2";
    } else {
      // Every other region uses the default hosts
      switch (env) {
        case "stage1":
          url = "https://stage1.iot.api.vendor.example/identityManagement/v2";
          break;
        case "stage2":
          url = "https://stage2.iot.api.vendor.example/identityManagement/v2";
          break;
        case "stage3":
          url = "https://stage3.iot.api.vendor.example/identityManagement/v2";
          break;
        case "stage4":
          url = "https://stage4.iot.api.vendor.example/identityManagement/v2";
          break;
        case "stage5":
          url = "https://stage5.iot.api.vendor.example/identityManagement/v2";
          break;
        case "dev":
          url = "https://dev.iot.api.vendor.example/identityManagement/v2";
          break;
        case "dev1":
          url = "https://dev1.iot.api.vendor.example/identityManagement/v2";
          break;
        case "dev2":
          url = "https://dev2.iot.api.vendor.example/identityManagement/v2";
          break;
        case "dev3":
          url = "https://dev3.iot.api.vendor.example/identityManagement/v2";
          break;
        case "dev4":
          url = "https://dev4.iot.api.vendor.example/identityManagement/v2";
          break;
        case "dev5":
          url = "https://dev5.iot.api.vendor.example/identityManagement/v2";
          break;
        case "devk":
          url = "https://devk.iot.api.vendor.example/identityManagement/v2";
          break;
        case "hmft":
          url = "https://hmft.iot.api.vendor.example/identityManagement/v2";
          break;
        case "htft":
          url = "https://htft.iot.api.vendor.example/identityManagement/v2";
          break;
        case "test":
          url = "https://test.iot.api.vendor.example/identityManagement/v2";
          break;
        case "hmuat":
          url = "https://hmuat.iot.api.vendor.example/identityManagement/v2";
          break;
        case "htuat":
          url = "https://htuat.iot.api.vendor.example/identityManagement/v2";
          break;
        case "test1":
          url = "https://test1.iot.api.vendor.example/identityManagement/v2";
          break;
        case "test2":
          url = "https://test2.iot.api.vendor.example/identityManagement/v2";
          break;
        case "test3":
          url = "https://test3.iot.api.vendor.example/identityManagement/v2";
          break;
        case "test4":
          url = "https://test4.iot.api.vendor.example/identityManagement/v2";
          break;
        case "test5":
          url = "https://test5.iot.api.vendor.example/identityManagement/v2";
          break;
        case "production":
          url = "https://iot.api.vendor.example/identityManagement/v2";
          break;
        case "sandbox":
          url = "https://sandbox.iot.api.vendor.example/identityManagement/v2";
          break;
        case "sandbox1":
          url = "https://sandbox1.iot.api.vendor.example/identityManagement/v2";
          break;
        case "sandbox2":
          url = "https://sandbox2.iot.api.vendor.example/identityManagement/v2";
          break;
        case "sandbox3":
          url = "https://sandbox3.iot.api.vendor.example/identityManagement/v2";
          break;
        case "sandbox4":
          url = "https://sandbox4.iot.api.vendor.example/identityManagement/v2";
          break;
        case "sandbox5":
          url = "https://sandbox5.iot.api.vendor.example/identityManagement/v2";
          break;
        default:
          throw new IllegalArgumentException("Unknown Environment provided");
      }
    }
    baseUrl = app.access.ConfigStore.getInstance(context).withHostOverride(url);
  }

  /**
   * Rejects a null or empty subject token through the callback before any request is sent.
   * Otherwise it posts an OAuth token-exchange grant with the client id and provider, and
   * handleTokenResponse handles the reply.
   */
  public void exchangeToken(SubjectToken subject, AuthCallback callback) {

    if(subject.getToken() == null || subject.getToken().isEmpty()){
      callback.onFailure(new IllegalArgumentException("Authentication details not set"));
      return;
    }

    Map<String, String> formData = new HashMap<>();
    formData.put("grant_type", "urn:ietf:params:oauth:grant-type:token-exchange");
    formData.put("client_id", this.clientId);
    formData.put("provider", this.provider);
    formData.put("subject_token_type", "jwt");
    formData.put("subject_token", subject.getToken());

    requester.request(
        1,
        baseUrl + "/oauth/token",
        formData,
        null,
        (result) -> handleTokenResponse(callback, result));
  }

  /**
   * Clears both the in-memory session and the stored tokens; ensureSession calls this when the
   * server rejects a refresh.
   */
  public void signOut() {
    session = null;
    clearSession();
  }

  /**
   * Sends no request: the caller receives an AuthTask bound to this client and callback, and must
   * set credentials and call execute to log in.
   */
  public void promptLogin(AuthCallback callback) {
    AuthTask task = new AuthTask(this, callback);
    callback.onLoginRequired(task);
  }

  /**
   * A cached, stored or refreshed session goes to onSuccess. NotAuthenticatedException becomes
   * onLoginRequired through promptLogin, and other errors go to onFailure, wrapped when they are
   * not Exceptions.
   */
  public void authenticate(AuthCallback callback) {
    ensureSession(
        new ResultCallback<Session>() {
          @Override
          public void onResult(Session result) {
            callback.onSuccess(result);
          }

          @Override
          public void onError(Throwable ex) {
            if (ex instanceof NotAuthenticatedException) {
              promptLogin(callback);
            } else if (ex instanceof Exception) {
              callback.onFailure((Exception) ex);
            } else {
              callback.onFailure(new AuthenticationException("Failed to authenticate user", ex));
            }
          }
        });
  }
}
