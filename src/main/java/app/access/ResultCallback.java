/*
 * Callback interface that receives an ApiResult once an operation finishes.
 */
package app.access;

public interface ResultCallback {
    void handleResult(ApiResult result);
}
