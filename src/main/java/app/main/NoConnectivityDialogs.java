/*
 * Shows the same no-connectivity layout in three ways: inside an alert dialog, over an activity's
 * content area, or over a fragment's root view. In each case the layout's retry button first
 * removes the message, then runs the caller's retry handler, so the handler runs once the message
 * is gone.
 */
package app.main;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.pelnetro.smartaccess.R;

public class NoConnectivityDialogs {

    public static void showInDialog(Context context, Runnable retryHandler) {
        // no connectivity, show message as dialog
        View noConnMessageView = LayoutInflater.from(context).inflate(R.layout.no_connectivity_layout, null);
        // Cancel only closes the dialog; the retry handler runs only from the layout's own retry
        // button, after the dialog is dismissed.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(noConnMessageView)
                .setNegativeButton(android.R.string.cancel, null)
                .show();

        View btnRetry = noConnMessageView.findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(v -> {
            dialog.dismiss();
            retryHandler.run();
        });
    }

    public static void showInActivity(Activity context, Runnable retryHandler) {
        // no connectivity, show full screen message in activity
        View noConnMessageView = context.getLayoutInflater().inflate(R.layout.no_connectivity_layout, null);
        // Fills the content area. The top margin set below equals the theme's action bar height
        // and is applied only when the activity has an action bar.
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TypedValue tv = new TypedValue();
        final boolean hasActionBar;
        if (context instanceof AppCompatActivity) {
            hasActionBar = ((AppCompatActivity)context).getSupportActionBar() != null;
        } else {
            hasActionBar = context.getActionBar() != null;
        }
        // If the attribute does not resolve, the margin stays at zero; actionBarSize is a
        // dimension, so it is converted to pixels for this display.
        if (hasActionBar && context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            Log.d(NoConnectivityDialogs.class.getSimpleName(), "showInActivity: topMargin");
            params.topMargin = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        ((ViewGroup) context.getWindow().getDecorView().findViewById(android.R.id.content)).addView(noConnMessageView, params);

        View btnRetry = noConnMessageView.findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(v -> {
            ((ViewGroup) noConnMessageView.getParent()).removeView(noConnMessageView);
            retryHandler.run();
        });
    }

    public static void showInFragment(Fragment fragment, Runnable retryHandler) {
        // no connectivity, show full screen message in fragment
        View noConnMessageView = fragment.getLayoutInflater().inflate(R.layout.no_connectivity_layout, null);
        // The fragment must already have a created view that is a ViewGroup; the message is added
        // to it at full size.
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ((ViewGroup) fragment.getView()).addView(noConnMessageView, params);
        // Brings the message to the front and gives it the highest elevation, so that sibling
        // views with their own elevation do not draw over it.
        noConnMessageView.bringToFront();
        noConnMessageView.setTranslationZ(Float.MAX_VALUE);

        View btnRetry = noConnMessageView.findViewById(R.id.btnRetry);
        // Removes the message from whatever parent it has when the button is clicked, then runs
        // the retry handler.
        btnRetry.setOnClickListener(v -> {
            ((ViewGroup) noConnMessageView.getParent()).removeView(noConnMessageView);
            retryHandler.run();
        });
    }
}
