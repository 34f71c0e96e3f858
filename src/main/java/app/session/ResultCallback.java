/*
 * Single-method callback that receives an ApiResponse through onResult.
 */
package app.session;

import com.pelnetro.locationsdk.ApiResponse;

public interface ResultCallback {
    void onResult(ApiResponse result);
}
