/*
 * Appends SDK log entries to text files in the app's private files directory while debug logging
 * is enabled and not expired. reschedule reads the DebugSettings from the data store, adds or
 * removes this listener on the uploader logger, and schedules the periodic log-upload job. It runs
 * at construction and again whenever the store notifies its observers. log hands each entry to one
 * background handler thread, so file writes run in posting order and off the caller's thread. The
 * current file name lives in SharedPreferences, and rotateLogFile clears it so that the next
 * getLogFile call starts a new timestamped file.
 */
package com.pelnetro.smartaccesssdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import com.pelnetro.smartaccesssdk.broadcast.RenviniaACJobService;

import logging.LogListener;

import logging.LogEntry;

import logging.Logger2;

import app.accessconfig.DebugSettings;

import jobs.JobIds;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.regex.Pattern;

class DebugLogger implements LogListener {

    private Logger2 uploader;
    private SdkDataStore settings;
    private Context appContext;
    private Handler handler;
    private DebugSettings logConfig;

    DebugLogger(Context context, Logger2 uploader, SdkDataStore settings) {
        this.appContext = context;
        this.uploader = uploader;
        this.settings = settings;
        HandlerThread handlerThread = new HandlerThread("DebugLogManager");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        reschedule();
        settings.getObservers().addObserver(this::onSettingsChanged);
    }

    /**
     * Runs on the handler thread with the settings that were captured when the entry was logged.
     * Expiry is in seconds and is compared with the current time divided by 1000. Once it has
     * passed, reschedule unregisters the listener and this entry is dropped.
     */
    private void writeEntry(DebugSettings logConfig, LogEntry logEntry) {
        if (logConfig == null || !logConfig.isEnabled()) {
            return;
        }
        if (System.currentTimeMillis() / 1000 > logConfig.getExpiryDate()) {
            reschedule();
            return;
        }
        BufferedWriter writer = null;
        try {
            File logFile = getLogFile();
            // start a new file once the size limit (in KB) is reached
            if (logConfig.getExpirySize() > 0 && logFile.length() >= logConfig.getExpirySize() * 1024L) {
                rotateLogFile();
                logFile = getLogFile();
            }
            // Append mode keeps earlier entries, and each entry ends with its own newline.
            writer = new BufferedWriter(new FileWriter(logFile, true));

            writer.append(logEntry.toString());
            writer.append("\n");

            logFile.getName();
        } catch (IOException e) {
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private void onSettingsChanged(Observable s, Object o) {
        reschedule();
    }

    private void reschedule() {
        DebugSettings debugSettings = settings.getDebugSettings();
        this.logConfig = debugSettings;
        // Listening stops when the settings are missing or disabled, or when the expiry second has
        // been reached.
        if (this.logConfig == null || !this.logConfig.isEnabled() || System.currentTimeMillis() / 1000 >= logConfig.getExpiryDate()) {
            this.uploader.removeListener(this);
        } else {
            this.uploader.addListener(this);
        }
        // The upload job is scheduled whether or not logging is active, and reusing the job ID
        // replaces the earlier schedule. With no settings the interval is 900000 ms; otherwise the
        // upload interval counts as minutes, so 30 becomes 1800000 ms.
        RenviniaACJobService.schedulePeriodicJob(appContext, JobIds.LOG_UPLOAD_JOB_ID, this.logConfig == null ? 15 * 60000 : logConfig.getUploadInterval() * 60L * 1000L);
    }

    @Override
    public void log(LogEntry logEntry) {
        // The field is copied into a local before posting, so the queued write uses the settings
        // in effect at logging time even if reschedule replaces them first.
        DebugSettings config = this.logConfig;
        handler.post(() -> writeEntry(config, logEntry));
    }

    /**
     * When no name is stored, it saves one built from the current milliseconds, then creates the
     * file empty if it does not exist yet.
     */
    synchronized File getLogFile() throws IOException {
        SharedPreferences pref = appContext.getSharedPreferences("com.pelnetro.smartaccesssdk.logStorage", Context.MODE_PRIVATE);
        String logFileName = pref.getString("currentLogFileName",null);
        if (logFileName == null) {
            logFileName = "renvinia_smart_access_debug_" + System.currentTimeMillis() + ".txt";
            appContext.getSharedPreferences("com.pelnetro.smartaccesssdk.logStorage", Context.MODE_PRIVATE).edit()
                    .putString("currentLogFileName", logFileName).apply();
        }


        File file = new File(appContext.getFilesDir() + "/" + logFileName);
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    /**
     * Lists both debug and event files, matched by name prefix.
     */
    List<File> listLogFiles() {
        Pattern debugPattern = Pattern.compile("renvinia_smart_access_debug.*");
        Pattern eventPattern = Pattern.compile("renvinia_smart_access_event.*");
        File[] files = appContext.getFilesDir().listFiles((dir, name) -> matchesLogName(debugPattern, eventPattern, dir, name));
        return Arrays.asList(files);
    }

    private static boolean matchesLogName(Pattern debugPattern, Pattern eventPattern, File dir, String name) {
        return debugPattern.matcher(name).matches() || eventPattern.matcher(name).matches();
    }

    /**
     * Only forgets the stored name; the old file stays on disk and still shows up in listLogFiles.
     */
    void rotateLogFile() {
        appContext.getSharedPreferences("com.pelnetro.smartaccesssdk.logStorage", Context.MODE_PRIVATE)
                .edit().remove("currentLogFileName").apply();
    }
}
