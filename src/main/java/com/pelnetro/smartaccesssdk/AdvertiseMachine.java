/*
 * Runs a blocking loop that takes advertise requests from a shared queue and posts each one to a
 * private handler thread, where all advertising work happens. On that thread, a request whose data
 * differs from what is on air stops the old advertisement and starts a new non-connectable one. A
 * request with the same data only renews the stop timer. An advertisement ends when its timer
 * fires, when its own ready callback runs, when advertising fails to start, or when Bluetooth
 * turns off. run must execute on its own thread; interrupting that thread unregisters the
 * receiver, stops any advertisement and shuts the handler thread down.
 */
package com.pelnetro.smartaccesssdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import bluetooth.device.AdvertiseRequest;

import logging.Logger2;
import logging.LogLevel;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * Drains requestQueue on its own thread and hands each request to a handler thread, which
 * advertises one request at a time and stops each advertisement by a timer.
 */
class AdvertiseMachine implements Runnable
{
    private int timeoutMs = 2000;
    /**
     * Defaults passed to every startAdvertising call; nothing in this class reassigns them.
     */
    private int advertiseMode = AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY;
    private int txPowerLevel = AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM;
    /**
     * The request currently on air, or null when nothing is advertised; handleRequest compares it
     * by data, onRequestReady by identity.
     */
    private AdvertiseRequest currentRequest = null;
    /**
     * Created once by getAdvertiseCallback and then reused, so stopAdvertising receives the same
     * object that startAdvertising was given, which is how the platform finds the advertisement to
     * stop.
     */
    private AdvertiseCallback advertiseCallback = null;

    /**
     * Registered with the handler in run, so onReceive runs on the handler thread in order with
     * request handling; a state change that leaves the adapter enabled does nothing.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            logger.log("AdvertiseMachine", LogLevel.INFO, "Event detected: " + intent.toUri(0));

            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                stopRunnable.run();
            }
        }
    };

    private Handler handler = null;
    private HandlerThread handlerThread = null;

    /**
     * Stops the radio before checking currentRequest, so a stop is still issued when no request is
     * recorded.
     */
    private Runnable stopRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            stopAdvertising2(advertiseCallback);

            // Update the current advertised request
            if (currentRequest == null) {
                return;
            }

            // Clearing the request forces the next request, even one with identical data, to start
            // advertising again.
            currentRequest = null;

            // Remove any callbacks that are currently running (post, etc)
            handler.removeCallbacks(this);
        }
    };
    private LinkedBlockingQueue<AdvertiseRequest> requestQueue;
    private Logger2 logger;
    private EventReporter eventReporter;
    private Context context;

    AdvertiseMachine(LinkedBlockingQueue<AdvertiseRequest> requestQueue, Logger2 logger, EventReporter eventReporter, Context context)
    {
        this.requestQueue = requestQueue;
        this.logger = logger;
        this.eventReporter = eventReporter;
        this.context = context;
    }

    /**
     * Returns the cached callback, building it on first use; no shown code resets it to null.
     */
    private AdvertiseCallback getAdvertiseCallback() {
        AdvertiseCallback callback = advertiseCallback;
        if (callback == null) {

            callback = new AdvertiseCallback()
            {
                @Override
                public void onStartFailure(final int errorCode)
                {
                    super.onStartFailure(errorCode);

                    logger.log("AdvertiseMachine", LogLevel.ERROR, "Advertisement Start Failure error code: " + errorCode);

                    // Clears currentRequest so the next request restarts advertising instead of
                    // assuming this data is on air.
                    stopRunnable.run();

                    // Reported with key "error", app name "advertiser" and version 1, and the
                    // numeric errorCode as a string in the message.
                    eventReporter.sendAsyncRecord("error", "advertiser", 1, new JSONObject(new HashMap<String, String>() {{
                        put("errorCode", String.valueOf(errorCode));
                    }}));
                }

                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect)
                {
                    super.onStartSuccess(settingsInEffect);

                    logger.log("AdvertiseMachine", LogLevel.VERBOSE, "Advertisement Start Success");
                }
            };
        }

        advertiseCallback = callback;

        return callback;
    }

    private AdvertiseSettings buildAdvertiseSettings(int advertiseMode, int txPowerLevel) {
        return new AdvertiseSettings.Builder()
                    .setAdvertiseMode(advertiseMode)
                    .setTxPowerLevel(txPowerLevel)
                    .setConnectable(false)
                    .build();
    }

    /**
     * The enabled check matters because getBluetoothLeAdvertiser returns null while Bluetooth is
     * off; a null callback means nothing was ever started.
     */
    private void stopAdvertising2(AdvertiseCallback advertiseCallback)
    {
        // Stop any existing advertisements
        if (advertiseCallback != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            logger.log("AdvertiseMachine", LogLevel.VERBOSE, "Advertiser Stopping any active advertisement");
            BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser().stopAdvertising(advertiseCallback);
        }
    }

    private void startAdvertising(AdvertiseData data, int advertiseMode, int txPowerLevel)
    {
        BluetoothLeAdvertiser advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        // With Bluetooth off there is no advertiser, so the request is silently not advertised,
        // although handleRequest still records it as current.
        if(advertiser == null) return;
        advertiser.startAdvertising(buildAdvertiseSettings(advertiseMode, txPowerLevel), data, null, getAdvertiseCallback());
    }

    private void onRequestReady(AdvertiseRequest request)
    {
        // Runs on the handler thread; the identity check makes a ready signal from a replaced
        // request a no-op instead of stopping the newer one.
        handler.post(() -> {
            if (currentRequest == request) {
                stopRunnable.run();
            }
        });
    }

    private void startHandlerThread()
    {
        handlerThread = new HandlerThread(this.getClass().getSimpleName());
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    private void handleRequest(AdvertiseRequest request)
    {
        try {
            // Same data as the current request keeps the running advertisement and only extends
            // its timer below.
            if (currentRequest == null || !request.getData().equals(currentRequest.getData())) {
                stopRunnable.run();
                startAdvertising(request.getData(), advertiseMode, txPowerLevel);
            }

            currentRequest = request;
            request.setCallback(() -> onRequestReady(request));
            // Removing first keeps a single pending stop; with getTimeout() of 1000 the
            // advertisement stops 1050 ms after the most recent matching request.
            handler.removeCallbacks(stopRunnable);
            handler.postDelayed(stopRunnable, request.getTimeout() + 50L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run()
    {
        startHandlerThread();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Passing the handler delivers broadcasts on the handler thread rather than the main
        // thread.
        context.registerReceiver(stateReceiver, filter, null, handler);

        try {
            while(!Thread.currentThread().isInterrupted()) {
                AdvertiseRequest request = requestQueue.take();
                // Handing work off keeps this loop blocked only in take, so interrupting this
                // thread ends it promptly.
                handler.post(() -> handleRequest(request));
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        context.unregisterReceiver(stateReceiver);

        // If there is an active advertisement stop it.
        handler.post(() -> {
            if (advertiseCallback != null) {
                stopRunnable.run();
            }
        });
        handlerThread.quitSafely();
    }
}
