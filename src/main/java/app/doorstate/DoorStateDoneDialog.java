/*
 * Builds a confirmation dialog with a transparent window that names the door state just set. It
 * only builds the dialog, so the caller shows it through the returned value or the public dialog
 * field, as both success paths in DoorStateController do.
 */
package app.doorstate;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.pelnetro.smartaccess.R;

public class DoorStateDoneDialog {

    MaterialButton okButton;
    TextView titleView;
    TextView messageView;

    public AlertDialog dialog;
    private final String tag = "Main";

    public AlertDialog showDoneDialog(Activity activity, String state) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        ViewGroup viewGroup = activity.findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.door_state_done_popup, viewGroup, false);
        builder.setView(dialogView);
        dialog = builder.create();
        // Transparent window so the popup layout's own background and shape are what the user
        // sees.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        titleView = dialogView.findViewById(R.id.doorStateTitle);
        messageView = dialogView.findViewById(R.id.doorStateChangedDone);
        okButton = dialogView.findViewById(R.id.okBtn);

        // Maps the state key to its label. An unknown or null key leaves message null, which the
        // concatenation below prints as "null".
        String message = null;
        if ("access_control".equals(state)) {
            message = "Access Control";
        } else if ("unlocked".equals(state)) {
            message = "Unlocked";
        } else if ("locked".equals(state)) {
            message = "Lockdown State";
        }
        messageView.setText("Door state changed to " + message);
        // OK only dismisses the dialog and reports nothing back to the caller.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }
}
