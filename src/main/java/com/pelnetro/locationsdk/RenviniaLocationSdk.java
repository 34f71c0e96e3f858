/*
 * Process-wide singleton that builds the SDK parts in dependency order: token storage, then
 * environment config (which sets the base URL), then the API client and the location tracker.
 * Construction also gives the API client to the job service and schedules the upload job.
 */
package com.pelnetro.locationsdk;

import android.content.Context;

import app.session.Constants;

public final class RenviniaLocationSdk {
    private final ApiClient apiClient;
    public final TokenStorage tokenProvider;
    public final LocationTracker locationTracker;
    private static RenviniaLocationSdk instance;
    public final EnvironmentConfig environmentConfig;

    private RenviniaLocationSdk(Context context) {
        tokenProvider = new TokenStorage(context);
        environmentConfig = new EnvironmentConfig(context);
        apiClient = new ApiClient(context, tokenProvider);
        locationTracker = new LocationTracker(context, tokenProvider, apiClient);
        RenviniaLocationJobService.apiClient = apiClient;
        RenviniaLocationJobService.scheduleJob(context, Constants.CODE);
    }

    /**
     * The first call builds the instance from its context; later calls return that same instance
     * and ignore their context.
     */
    public static RenviniaLocationSdk getInstance(Context context) {
        if(instance == null) {
            synchronized (RenviniaLocationSdk.class) {
                if (instance == null) {
                    instance = new RenviniaLocationSdk(context);
                }
            }
        }
        return instance;
    }

}
