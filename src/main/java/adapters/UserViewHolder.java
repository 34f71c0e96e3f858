/*
 * One row in a user list. bind fills the name, a slash-joined list of role display names, a
 * created date, a not-signed-up marker, a coloured access-expiry message and an inactive tag. The
 * constructor fixes fonts and hidden views once and attaches a click listener that reports the
 * bound user at tap time.
 */
package adapters;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnetro.smartaccess.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.main.AppUtils;

import app.model.User;

public class UserViewHolder extends RecyclerView.ViewHolder {

    LinearLayout userLayout;
    TextView name, roleText, timeText, inactiveTag, signedStatus, accessExpiry;
    ImageView entryTypeIcon;
    private User user;

    Context context;

    public UserViewHolder(View itemView, UserViewHolder.UserClickListener userClickListener, Context context) {
        super(itemView);
        name = (TextView) itemView.findViewById(R.id.usersName);
        roleText = (TextView) itemView.findViewById(R.id.usersRole);
        timeText = (TextView) itemView.findViewById(R.id.usersTime);
        signedStatus = (TextView) itemView.findViewById(R.id.userSigned);
        entryTypeIcon = (ImageView) itemView.findViewById(R.id.entryTypeIcon);
        accessExpiry = (TextView) itemView.findViewById(R.id.accessExpiry);
        userLayout = (LinearLayout) itemView.findViewById(R.id.user);
        inactiveTag = (TextView) itemView.findViewById(R.id.inactiveTag);
        // The time text and entry icon start hidden. bind sets the time text without changing its
        // visibility.
        timeText.setVisibility(View.GONE);
        entryTypeIcon.setVisibility(View.GONE);
        name.setTypeface(AppUtils.mediumTypeface);
        roleText.setTypeface(AppUtils.regularTypeface);
        timeText.setTypeface(AppUtils.mediumTypeface);
        // The listener reads the user field when tapped, so it always reports the most recently
        // bound user.
        userLayout.setOnClickListener(view -> onUserClick(userClickListener, view));
        this.context = context;
    }

    private String colorText(String message, String color) {
        return "<font color=" + color + ">" + message + "</font>";
    }

    private void onUserClick(UserViewHolder.UserClickListener userClickListener, View view) {
        userClickListener.onUserSelected(user);
    }

    /**
     * Every view is set on each call, so a recycled row carries no stale values from a previous
     * user.
     */
    public void bind(User user) {
        this.user = user;
        name.setText(user.getName());
        String role = "";
        if (user.getRoles() != null) {
            // Any end_user role is dropped only when the user has more than one role. For example,
            // roles [end_user, site_admin] show only site_admin's display name, while a lone
            // end_user role is still shown. The match is a substring test.
            boolean showEndUser = true;
            if (user.getRoles().size() > 1) {
                for (int i = 0; i < user.getRoles().size(); i++) {
                    if (user.getRoles().get(i).getName().contains("end_user")) {
                        showEndUser = false;
                    }
                }
            }
            for (int i = 0; i < user.getRoles().size(); i++) {
                if (user.getRoles().get(i).getName().contains("end_user")) {
                    if (!showEndUser) {
                        continue;
                    }
                }
                // The first name is added bare and later ones get a "/" prefix, giving e.g. "A/B".
                if (role.length() == 0) {
                    role = role + user.getRoleDisplayName(user.getRoles().get(i).getName());
                } else {
                    role = role + "/" + user.getRoleDisplayName(user.getRoles().get(i).getName());
                }
            }
        }
        roleText.setText(role);
        String time = AppUtils.formatDate(user.getCreatedAt(), "dd MMM").toUpperCase();
        timeText.setText(time);
        // The not-signed-up marker shows only for users who have not signed up.
        if (user.isSignedUp()) {
            signedStatus.setVisibility(View.GONE);
        } else {
            signedStatus.setVisibility(View.VISIBLE);
        }

        if (user.getAccessExpiresAt() != null) {
            accessExpiry.setVisibility(View.VISIBLE);
            Date today = new Date();
            // Counts calendar days between today's date and the expiry date. Rounding absorbs
            // daylight-saving shifts; 0 means the expiry date is today.
            float days = Math.round((AppUtils.startOfDay(user.getAccessExpiresAt()) - AppUtils.startOfDay(today)) / (24.0 * 60 * 60 * 1000));
            int intDays = (int) days;
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
            String expiryDate = dateFormat.format(user.getAccessExpiresAt());

            // A zero-day difference splits three ways: an expiry equal to the current millisecond
            // or already before now shows red "expired"; a later time today shows "(Expires
            // today)".
            if (intDays == 0) {
                if(user.getAccessExpiresAt().equals(new Date())) {
                    String expiryMessage = "Access expired on: " + expiryDate;
                    String message = colorText(expiryMessage, "#F44336");
                    accessExpiry.setText(Html.fromHtml(message));
                }
                else if(user.getAccessExpiresAt().before(today)) {
                    String expiryMessage = "Access expired on: " + expiryDate;
                    String message = colorText(expiryMessage, "#F44336");
                    accessExpiry.setText(Html.fromHtml(message));
                }
                else {
                    String content1 = colorText("Access expires on: " + expiryDate, "#1C709F");
                    String content2 = colorText(" (Expires today)", "#EF6A00");
                    accessExpiry.setText(Html.fromHtml(content1 + content2));
                }
            } else if (intDays == 1) {
                String content1 = colorText("Access expires on: " + expiryDate, "#1C709F");
                String content2 = colorText(" (" + intDays + " day remaining)", "#EF6A00");
                accessExpiry.setText(Html.fromHtml(content1 + content2));
            } else if (intDays <= 8 && intDays > 1) {
                String content1 = colorText("Access expires on: " + expiryDate, "#1C709F");
                String content2 = colorText(" (" + intDays + " days remaining)", "#EF6A00");
                accessExpiry.setText(Html.fromHtml(content1 + content2));
            } else {
                // Further-off dates depend on direction. A future expiry gets plain
                // primary-coloured text. A past one, such as 3 days ago (intDays -3), gets red
                // "Access expired on:".
                if (user.getAccessExpiresAt().after(today)) {
                    String content = "Access expires on: " + expiryDate;
                    accessExpiry.setText(content);
                    accessExpiry.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                }
                else {
                    String content = "Access expired on: " + expiryDate;
                    accessExpiry.setText(content);
                    accessExpiry.setTextColor(context.getResources().getColor(R.color.colorRed));
                }
            }
        } else {
            accessExpiry.setVisibility(View.GONE);
        }

        // The inactive tag is shown whenever a deactivation date is set.
        inactiveTag.setVisibility(user.getDeactivatedOn() != null ? View.VISIBLE : View.GONE);
    }

    public interface UserClickListener {
        void onUserSelected(User user);
    }

}
