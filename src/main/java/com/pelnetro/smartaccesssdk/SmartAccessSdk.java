/*
 * Serves as the process-wide entry point: it builds the SDK's managers once and hands them out
 * through their public interfaces. The constructor creates the shared data store, token storage
 * and API backend and wires them into each manager. It also collects the managers in a Components
 * holder that several of them receive, so they can reach one another. The single instance is
 * created lazily with double-checked locking on a volatile field.
 */
package com.pelnetro.smartaccesssdk;

import android.content.Context;

import api.AccessDataStore;
import api.AccessService;
import api.AuthApi;
import api.EnvironmentSettings;
import api.SyncTasks;

import logging.Logger2;

public final class SmartAccessSdk {

    private static volatile SmartAccessSdk instance;

    /**
     * The same holder is given to AuthManager, AccessManager and SyncManager before all its fields
     * are set. Any field assigned later in the SDK constructor reads as null until that
     * constructor finishes.
     */
    static class Components {
        AccessManager accessService;
        AuthManager sessionManager;
        ScheduleListProvider settingsStore;
        EventReporter deviceClient;
        SharedPrefsEnvironment stateMonitor;
        ScheduleManagerImpl remoteCommands;
        ForegroundStateManager foregroundManager;
        SyncManager syncManager;
    }

    private Logger2 sessionState;
    private Components components = new Components();
    private Context context;
    private DebugLogger logQueue;

    private SmartAccessSdk(Context context) {
        this.context = context;

        sessionState = new Logger2();
        // This is assigned first because the SyncManager constructor registers an observer on it.
        components.foregroundManager = new ForegroundStateManager(context);

        SdkDataStore sdkDataStore = new SdkDataStore(context);
        TokenStorage tokenStorage = new TokenStorage(context);
        ApiBackend eventReporter = new ApiBackend(context, tokenStorage);

        components.remoteCommands = new ScheduleManagerImpl(context, sdkDataStore, sessionState);
        components.stateMonitor = new SharedPrefsEnvironment(context);
        components.sessionManager = new AuthManager(context, sdkDataStore, tokenStorage, eventReporter, components);
        components.settingsStore = new ScheduleListProvider(context, sdkDataStore);
        components.deviceClient = new EventReporter(context, components.sessionManager, components.foregroundManager, sdkDataStore, eventReporter);
        components.accessService = new AccessManager(context, sdkDataStore, components.deviceClient, eventReporter, sessionState, components);
        logQueue = new DebugLogger(context, sessionState, sdkDataStore);
        components.syncManager = new SyncManager(eventReporter, sdkDataStore, components, logQueue);
    }

    public static SmartAccessSdk getInstance(Context context) {
        if (instance == null) {
            synchronized (SmartAccessSdk.class) {
                if (instance == null) {
                    // The context passed on this first call is the one kept; contexts passed on
                    // later calls are ignored.
                    instance = new SmartAccessSdk(context);
                }
            }
        }
        return instance;
    }

    public AccessService getAccessService() {
        return components.accessService;
    }

    public SyncTasks getSyncManager() {
        return components.syncManager;
    }

    public AuthApi getSessionManager() {
        return components.sessionManager;
    }

    public EnvironmentSettings getStateMonitor() {
        return components.stateMonitor;
    }

    public ForegroundStateManager getForegroundManager() {
        return components.foregroundManager;
    }

    public AccessDataStore getSettingsStore() {
        return components.settingsStore;
    }
}
