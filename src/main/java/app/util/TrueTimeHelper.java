/*
 * Gives the current time in milliseconds, preferring NtpClock and falling back to the device
 * clock. init must run before now(), since it stores the logger that now() uses; it starts NtpTask
 * when a network is available and retries every ten seconds while offline.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import logging.LogLevel;
import logging.Logger2;

import java.util.Calendar;
import java.util.Date;

public class TrueTimeHelper {

    private static String TAG = "NetworkTimeHelper";

    private static Logger2 trueTimeLogger;

    public static long now(){
        Date now = null;
        // Until the background task succeeds this uses system time, so early readings may differ
        // from later ones.
        if(NtpClock.isInitialized()){
            now = NtpClock.now();
            trueTimeLogger.log(TAG, LogLevel.DEBUG,"AcmeTrueTime.now(): " + now);
        }else{
            now = Calendar.getInstance().getTime();
            trueTimeLogger.log(TAG, LogLevel.DEBUG,"SystemTime: " + now);
        }
        return now.getTime();
    }

    public static void init(final Context context, Logger2 logger){
        trueTimeLogger = logger;
        if(isNetworkConnected(context)) {
            trueTimeLogger.log(TAG, LogLevel.DEBUG,
                    "initTrueTime: isNetworkConnected: " + isNetworkConnected(context));
            if(!NtpClock.isInitialized()){
                new NtpTask(context).execute();
            }
        } else {
            trueTimeLogger.log(TAG, LogLevel.DEBUG, "initTrueTime: isNetworkConnected: false");
            // new Handler() binds to the calling thread's Looper, so init needs a thread that has
            // one; the retry then runs on that thread.
            final Handler handler = new Handler();
            handler.postDelayed(() -> retryInit(context),10000);
        }
    }

    public static boolean isNetworkConnected(Context context) {
        final ConnectivityManager connectivityManager =
                ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    private static void retryInit(Context context) {
        init(context,trueTimeLogger);
    }
}
