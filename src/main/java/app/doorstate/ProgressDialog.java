package app.doorstate;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

/**
 * An alert with a title, a message and an indeterminate progress bar. The positive button shows
 * only once setPositiveButton is called, which may happen while the dialog is up (an error turns
 * the progress into a message that can be dismissed).
 */
public class ProgressDialog extends AlertDialog {
    private final ProgressBar progressBar;

    public ProgressDialog(Activity activity) {
        super(activity);
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        setView(progressBar, padding, 0, padding, 0);
        // Empty text keeps the button hidden; it exists so that it can be shown later.
        setButton(BUTTON_POSITIVE, "", (DialogInterface.OnClickListener) null);
    }

    public void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        setButton(BUTTON_POSITIVE, text, listener);
        Button button = getButton(BUTTON_POSITIVE);
        if (button != null) {
            button.setText(text);
            button.setVisibility(View.VISIBLE);
        }
    }
}
