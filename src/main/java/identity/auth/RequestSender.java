/*
 * Wraps a Volley queue to send requests and hand each outcome to a ResponseCallback as an
 * AuthResult. request calls send with two retries one second apart. send builds a StringRequest
 * whose listeners route to parseResponse on success or to handleError on failure. handleError
 * either fills in the error or schedules retry, which calls send again with one fewer retry left.
 */
package identity.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.Charset;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import app.errors.ApiException;
import app.errors.SmsRetrieverException;

/**
 * Sends requests to the cloud API and retries those that get no response.
 */
class RequestSender {
  private final RequestQueue queue;

  RequestSender(Context context) {
    this.queue = Volley.newRequestQueue(context);
  }

  /**
   * A successful body must be JSON. A non-JSON body is reported as a failure carrying the
   * JSONException rather than thrown, and the callback runs before the stack trace is printed.
   */
  private static void parseResponse(AuthResult result, ResponseCallback callback, String resp) {
    try {
      result.setJson(new JSONObject(resp));
      result.setSuccess(true);
      callback.onResult(result);
    } catch (JSONException ex) {
      result.setSuccess(false);
      result.setError(ex);
      callback.onResult(result);
      ex.printStackTrace();
    }
  }

  private void retry(
      int method,
      String url,
      Map<String, String> params,
      Map<String, String> headers,
      ResponseCallback callback,
      int retryCount,
      int retryWaitMs) {
    send(method, url, params, headers, callback, retryCount - 1, retryWaitMs);
  }

  /**
   * When the server sent a body, its error_description field, or else its error field, becomes the
   * ApiException message, and no retry happens whatever the status code. Only failures without
   * response data are retried. Starting from retryCount 2, attempts run at counts 2, 1 and 0, so
   * there are at most three tries before the connection error is reported.
   */
  private void handleError(
      AuthResult result,
      int retryCount,
      int method,
      String url,
      Map<String, String> params,
      Map<String, String> headers,
      ResponseCallback callback,
      int retryWait,
      VolleyError err) {
    result.setSuccess(false);
    if (err.networkResponse != null && err.networkResponse.data != null) {
      try {
        String error = new String(err.networkResponse.data, Charset.forName("UTF-8"));
        JSONObject json = new JSONObject(error);
        result.setStatusCode(err.networkResponse.statusCode);
        result.setJson(json);
        if (!json.isNull("error_description")) {
          result.setError(new ApiException(json.getString("error_description"), err));
        } else {
          result.setError(new ApiException(json.getString("error"), err));
        }
      } catch (JSONException ex) {
        result.setError(new ApiException(ex.getMessage(), err));
      }
    } else if (retryCount > 0) {
      // No response from the server: try again after a delay
      Looper looper = Looper.getMainLooper();
      // The delayed resend is posted on the main looper, so retries start on the main thread
      // regardless of which thread delivered the error.
      Handler handler = new Handler(looper);
      handler.postDelayed(
          () -> retry(method, url, params, headers, callback, retryCount, retryWait), retryWait);
      return;
    } else {
      String errorMsg = "Could not contact the cloud server. Please check your internet connection.";
      result.setError(new SmsRetrieverException(errorMsg, err));
    }

    callback.onResult(result);
  }

  private void send(
      int method,
      String url,
      Map<String, String> params,
      Map<String, String> headers,
      ResponseCallback callback,
      int retryCount,
      int retryWaitMs) {
    // Each attempt gets a fresh AuthResult, so a retry carries no status code or JSON from the
    // failed attempt.
    AuthResult result = new AuthResult();
    StringRequest request =
        new StringRequest(
            method,
            url,
            resp -> parseResponse(result, callback, resp),
            err ->
                handleError(
                    result, retryCount, method, url, params, headers, callback, retryWaitMs, err)) {
          @Override
          protected Response<String> parseNetworkResponse(NetworkResponse resp) {
            if (resp != null) {
              // Records the status code before the body is turned into a string; handleError sets
              // it separately for error responses.
              result.setStatusCode(resp.statusCode);
            }
            return super.parseNetworkResponse(resp);
          }

          @Override
          public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
            // A null map falls back to the StringRequest default; a non-null params map is
            // form-encoded as the POST body.
            if (headers == null) {
              return super.getHeaders();
            } else {
              return headers;
            }
          }

          @Override
          protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
            if (params == null) {
              return super.getParams();
            } else {
              return params;
            }
          }
        };
    // Volley's own retries are disabled (a 7.5 s timeout with 0 retries), so retrying happens only
    // through handleError's delayed resend.
    request.setRetryPolicy(new DefaultRetryPolicy(7500, 0, 1.0F));
    this.queue.add(request);
  }

  public void request(
      int method,
      String url,
      Map<String, String> params,
      Map<String, String> headers,
      ResponseCallback callback) {
    this.send(method, url, params, headers, callback, 2, 1000);
  }
}
