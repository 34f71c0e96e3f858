/*
 * Receives either a LocationRecord through onSuccess or an Exception through onFailure.
 */
package app.session;

import com.pelnetro.locationsdk.LocationRecord;

public interface ResponseCallback {
    void onSuccess(LocationRecord result);

    void onFailure(Exception e);
}
