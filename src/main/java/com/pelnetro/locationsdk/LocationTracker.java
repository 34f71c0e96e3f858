/*
 * Captures device locations through the fused location provider and delivers them to per-session
 * callbacks. Continuous updates go to every entry in listeners. One-shot requests are tracked in
 * pendingRequests, each with its own cancellation source. Both paths build a LocationRecord, and
 * for a secure session they post it to a background handler. The handler stores the record in the
 * local database, replaces older rows for the same session code and subject, and posts it to the
 * gpsHistory endpoint. After an upload the job service is scheduled; on success the inserted rows
 * are first marked sent.
 */
package com.pelnetro.locationsdk;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.pelnetro.locationsdk.storage.RenviniaLocationDatabase;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import app.session.Constants;
import app.session.ResponseCallback;
import app.session.Session;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;

import exceptions.MockLocationException;

import com.pelnetro.locationsdk.storage.RenviniaLocationResultData;

public final class LocationTracker {
    final private Context context;
    final private FusedLocationProviderClient fusedClient;
    /**
     * Looper on which the fused provider delivers locationCallback, so continuous results arrive
     * off the main thread.
     */
    final private HandlerThread captureThread = new HandlerThread("com.pelnetro.locationsdk.locationCaptureThread");
    final private TokenStorage tokenProvider;
    final private ApiClient apiClient;
    /**
     * Posts to its own thread; database writes and upload calls run there in the order they are
     * posted.
     */
    private final Handler handler;
    /**
     * For each registered session it builds a record from the batch's last location with a
     * timestamp in seconds, for example 12,345 ms becoming 12. Mock locations are passed on with
     * their flag set rather than rejected. A secure session's record is queued for upload before
     * its callback is told.
     */
    final private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            // A batch with no last location is dropped, and no listener is called.
            if (locationResult.getLastLocation() == null)
                return ;
            for (Map.Entry<Session, ResponseCallback> listener : listeners.entrySet()) {
                LocationRecord record = new LocationRecord(
                        locationResult.getLastLocation().getLatitude(),
                        locationResult.getLastLocation().getLongitude(),
                        listener.getKey(),
                        locationResult.getLastLocation().isFromMockProvider(),
                        System.currentTimeMillis() / 1000
                );
                if (record.getSession().isSecure()) {
                    postLocation(record);
                }
                listener.getValue().onSuccess(record);
            }
        }
    };
    private final RenviniaLocationDatabase database;
    /**
     * One callback per session; a concurrent map because the capture thread iterates it while
     * other threads remove entries.
     */
    private final ConcurrentHashMap<Session, ResponseCallback> listeners = new ConcurrentHashMap<Session, ResponseCallback>();
    /**
     * At most one one-shot request per session; a newer request replaces and cancels the older
     * one.
     */
    private final ConcurrentHashMap<Session, PendingRequest> pendingRequests = new ConcurrentHashMap<Session, PendingRequest>();

    LocationTracker(Context context, TokenStorage tokenProvider, ApiClient apiClient) {
        this.context = context;
        this.fusedClient = LocationServices.getFusedLocationProviderClient(context);
        this.tokenProvider = tokenProvider;
        this.apiClient = apiClient;
        database = RenviniaLocationDatabase.getInstance(context);
        HandlerThread handlerThread = new HandlerThread("com.pelnetro.locationsdk.RenviniaLocationManager");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        captureThread.start();
    }

    /**
     * With no listeners left, this removes the provider callback and returns, which is how
     * removeListener and stopPending stop updates. Otherwise it requests high-accuracy updates
     * every 4000 ms on captureThread. If that request fails, the given listener is removed and
     * notified; a null listener skips that step.
     */
    private void requestUpdates(final ResponseCallback listener) {
        if (listeners.isEmpty()) {
            fusedClient.removeLocationUpdates(locationCallback);
            return;
        }
        LocationRequest locationRequest = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 4000).build();
        Task<Void> task = fusedClient.requestLocationUpdates(locationRequest, locationCallback, captureThread.getLooper());
        task.addOnCompleteListener(task1 -> onLocationFailure(listener, task1));
    }

    private void publishLocation(LocationRecord record) {
        uploadInBackground(record);
    }

    /**
     * Acts only on a failed task with a non-null listener. It removes the listener before
     * notifying it, so no later updates reach it.
     */
    private void onLocationFailure(ResponseCallback listener, Task<Void> task) {
        if (task.getException() == null || listener == null) {
            return;
        }
        removeListener(listener);
        listener.onFailure(task.getException());
    }

    /**
     * Removing the entry first makes each one-shot request finish at most once; a null entry means
     * it was already cancelled or replaced. It reports a failed or empty task (defaulting to
     * TimeoutException), a missing subject, or a mock location before building any record.
     */
    private void onSingleLocation(Session session, Task<Location> task) {
        PendingRequest pending = pendingRequests.remove(session);
        if (pending == null) {
            return;
        }
        if (!task.isSuccessful() || task.getResult() == null) {
            Exception exception = task.getException() != null ? task.getException()
                    : new TimeoutException("Timed out capturing location");
            pending.listener.onFailure(exception);
            return;
        }
        final String subject = tokenProvider.getSubject();
        if (subject == null) {
            pending.listener.onFailure(new IllegalStateException("Token not set"));
            return;
        }
        Location loc = task.getResult();
        // A mock location is rejected unless the session is hidden, in which case it is delivered
        // with its mock flag set.
        if (loc.isFromMockProvider() && !pending.key.isHidden()) {
            pending.listener.onFailure(new MockLocationException());
            return;
        }
        LocationRecord record = new LocationRecord(
                loc.getLatitude(), loc.getLongitude(),
                session, loc.isFromMockProvider(),
                System.currentTimeMillis() / 1000
        );
        if (record.getSession().isSecure()) {
            postLocation(record);
        }
        pending.listener.onSuccess(record);
    }
    /**
     * Runs on the handler thread. After the rows are marked, the job is scheduled so any other
     * pending rows are still sent.
     */
    private void markIdsSent(long[] ids) {
        database.getLocationDao().markSent(ids);
        RenviniaLocationJobService.scheduleJob(context, Constants.CODE);
    }
    /**
     * Success marks only the ids from this insert as sent, and that database write is posted to
     * the handler. Failure leaves the rows pending and schedules the job service to send them
     * later.
     */
    private void onUploadComplete(final long[] ids, ApiResponse response) {
        Log.d(LocationTracker.class.getSimpleName(), "sendResult: " + response.getData());
        if (response.isSuccess()) {
            Log.d(LocationTracker.class.getSimpleName(), "sendResult: deleting");
            handler.post(() -> markIdsSent(ids));
        } else {
            RenviniaLocationJobService.scheduleJob(context, Constants.CODE);
        }
    }

    /**
     * Runs on the handler thread. Rows the DAO reports as duplicates for this session code and
     * subject are deleted before the new row is inserted. The inserted ids are kept so that
     * onUploadComplete can mark exactly those rows.
     */
    private void storeAndUpload(LocationRecord locationRecord) {
        List<String> oldRecordIds = database.getLocationDao().findDuplicateIds(locationRecord.getSession().getCode(), tokenProvider.getSubject());
        if(!oldRecordIds.isEmpty()) {
            database.getLocationDao().deleteDuplicates(tokenProvider.getSubject(), oldRecordIds);
        }
        RenviniaLocationResultData container = new RenviniaLocationResultData(
                tokenProvider.getSubject(), locationRecord.getSession().getCode(),
                locationRecord.getLongitude(), locationRecord.isMockLocation(),
                locationRecord.getTimestamp(), locationRecord.getSession().getLabel(),
                locationRecord.getLatitude(), locationRecord.getSession().getId());
        long[] ids = database.getLocationDao().insert(container);
        Log.d(LocationTracker.class.getSimpleName(), "sendResult: inserted ids" + Arrays.toString(ids));
        // Only fields annotated with Expose are serialised, so the request carries the same fields
        // the job service sends for this row type.
        Gson mapper = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        JSONObject object ;
        try {
            object = new JSONObject(mapper.toJson(container));
            object.put("apiCalledMobileTime", System.currentTimeMillis()/1000);
            // false marks an immediate upload; the job service sends true for rows it uploads
            // later.
            object.put("delayed", false);
            JSONArray submissions = new JSONArray();
            submissions.put(object);
            JSONObject obj = new JSONObject();
            obj.put("records", submissions);
            Log.d(LocationTracker.class.getSimpleName(), "sendResult: ");
            apiClient.postJson(ApiConfig.baseUrl + "/organisationManagement/v3/organisations/gpsHistory",
                    obj, response -> onUploadComplete(ids, response));

        } catch (JSONException e) {
            return;
        }
    }
    /**
     * The background thread comes from postLocation posting this work to the handler; this method
     * itself runs on the caller's thread.
     */
    private void uploadInBackground(final LocationRecord locationRecord) {
        storeAndUpload(locationRecord);
    }

    /**
     * Matches callbacks by identity and removes every session bound to this callback from both
     * maps. Each removed listener re-checks updates through requestUpdates(null), which stops them
     * once listeners is empty. Cancelled one-shot requests do not notify their listener, because
     * their completion check no longer finds them in the map.
     */
    public void removeListener(ResponseCallback listener) {
        for (Map.Entry<Session, ResponseCallback> entry : listeners.entrySet()) {
            if (entry.getValue() == listener) {
                // The null check covers another thread removing the same entry between iteration
                // and removal.
                ResponseCallback removed = listeners.remove(entry.getKey());
                if (removed != null) {
                    requestUpdates(null);
                }
            }
        }
        for (Map.Entry<Session, PendingRequest> entry : pendingRequests.entrySet()) {
            if (entry.getValue().listener == listener) {
                PendingRequest pending = pendingRequests.remove(entry.getKey());
                if (pending != null) {
                    pending.task.cancel();
                }
            }
        }
    }

    /**
     * Drops the session's continuous listener and cancels its one-shot request. Neither callback
     * is notified.
     */
    public void stopPending(Session session) {
        listeners.remove(session);
        requestUpdates(null);
        PendingRequest pending = pendingRequests.remove(session);
        if (pending != null) {
            pending.task.cancel();
        }
    }

    /**
     * Queues the record on the handler, so storage and upload run on its thread in the order
     * records were posted.
     */
    public void postLocation(LocationRecord record) {
        handler.post(() -> publishLocation(record));
    }

    /**
     * Fails at once when no subject is set. The entry is registered only after getCurrentLocation
     * returns, so a SecurityException leaves the map unchanged. A replaced request is cancelled
     * and its listener gets a CancellationException.
     */
    public void requestLocation(Session session, ResponseCallback listener) {
        final String token = tokenProvider.getSubject();
        if (token == null) {
            listener.onFailure(new IllegalStateException("Token not set"));
            return;
        }
        PendingRequest pending = new PendingRequest(session, listener, new CancellationTokenSource());
        try {
            Task<Location> current = fusedClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, pending.task.getToken());
            PendingRequest previous = pendingRequests.put(session, pending);
            if (previous != null) {
                previous.task.cancel();
                previous.listener.onFailure(new CancellationException("Location request replaced"));
            }
            // The identity check ignores completions of requests that were replaced or cancelled,
            // because the map then holds a different object or nothing.
            current.addOnCompleteListener(task -> {
                if (pendingRequests.get(session) == pending) {
                    onSingleLocation(session, task);
                }
            });
        } catch (SecurityException e) {
            listener.onFailure(new SecurityException("Location permission is required", e));
        }
    }

    /**
     * Links a session to its callback and to the cancellation source passed to getCurrentLocation.
     */
    private static class PendingRequest {
        private final Session key;
        private final ResponseCallback listener;
        private final CancellationTokenSource task;

        private PendingRequest(Session key, ResponseCallback listener, CancellationTokenSource task) {
            this.key = key;
            this.listener = listener;
            this.task = task;
        }
    }
}
