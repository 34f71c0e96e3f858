/*
 * Abstract base activity with two behaviours. It hides the soft keyboard when a touch is released
 * outside a focused EditText or SearchView. While started, it listens on the local broadcast bus
 * for "cloudMessage" intents and shows each one as an alert dialog built from the intent's
 * "header" and "message" extras. The receiver is registered in onStart and unregistered in
 * onDestroy.
 */
package com.renvinia.smartaccess.Activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.main.AppUtils;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = "b";

    /**
     * Builds the view's rectangle in screen coordinates from getLocationOnScreen plus its size;
     * for example, a 200x50 view at (40, 300) gives left 40, top 300, right 240 and bottom 350.
     */
    protected Rect getScreenBounds(View view) {
        Rect bounds = new Rect();
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        bounds.left = location[0];
        bounds.top = location[1];
        bounds.right = bounds.left + view.getWidth();
        bounds.bottom = bounds.top + view.getHeight();
        return bounds;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The event is dispatched first so the touched view can handle it, and this result is
        // returned unchanged on every path.
        boolean res = super.dispatchTouchEvent(ev);
        View view = getCurrentFocus();

        // Only text inputs are checked; with no focus or any other focused view, the touch passes
        // through untouched.
        if (view == null || !(view instanceof EditText || view instanceof SearchView)) {
            return res;
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        // The keyboard is hidden only when the finger lifts, and only if that point lies outside
        // the focused view's bounds, so taps inside the field keep it open.
        if (ev.getAction() == MotionEvent.ACTION_UP && !getScreenBounds(view).contains(x, y)) {
            AppUtils.hideKeyboard(this);
        }
        return res;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart: base activity start");
        // The receiver is unregistered before it is registered on every start, using the "cloudMessage" filter.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // Because it is unregistered just before, repeated onStart calls leave a single
        // registration, so one broadcast opens one dialog.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("cloudMessage"));
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast opens a new dialog; getStringExtra gives null for an absent extra.
            new AlertDialog.Builder(BaseActivity.this).setTitle(intent.getStringExtra("header"))
                    .setMessage(intent.getStringExtra("message"))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> dismissDialog(dialog, which)).show();
        }

        // The OK button only closes the dialog.
        private static void dismissDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };


}
