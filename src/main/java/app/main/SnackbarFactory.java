package app.main;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.pelnetro.smartaccess.R;

/**
 * Manage the styling of the snackbars without repeating them in activities.
 */
public class SnackbarFactory {

    /**
     * Long-duration snackbar with the warning icon before the text. loadTypefaces must have run
     * first, otherwise a null typeface is passed to setTypeface.
     */
    public Snackbar createWarningSnackbar(final Context context, View view, String text) {
        //Making snackbar for different state error/warning/success
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);

        //Getting view of snackbar and setting text typeface, gravity and image
        TextView snackbarText = snackbar.getView().findViewById(R.id.snackbar_text);
        snackbarText.setTypeface(AppUtils.regularTypeface);
        snackbarText.setGravity(Gravity.CENTER_VERTICAL);
        // The icon goes only in the start slot. The zeros leave the other three sides empty.
        snackbarText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.warning, 0, 0, 0);
        snackbarText.setCompoundDrawablePadding(context.getResources().getDimensionPixelOffset(R.dimen.snackbar_icon_padding));
        return snackbar;
    }

    /**
     * Short-duration counterpart with the checked icon. It is otherwise styled the same as the
     * warning snackbar.
     */
    public Snackbar createCheckedSnackbar(final Context context, View view, String text) {
        //Making snackbar for different state error/warning/success
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_SHORT);

        //Getting view of snackbar and setting text typeface, gravity and image
        TextView snackbarText = snackbar.getView().findViewById(R.id.snackbar_text);
        // Depends on AppUtils.loadTypefaces having run, as in the warning snackbar.
        snackbarText.setTypeface(AppUtils.regularTypeface);
        snackbarText.setGravity(Gravity.CENTER_VERTICAL);
        snackbarText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checked, 0, 0, 0);
        snackbarText.setCompoundDrawablePadding(context.getResources().getDimensionPixelOffset(R.dimen.snackbar_icon_padding));
        return snackbar;
    }

}
