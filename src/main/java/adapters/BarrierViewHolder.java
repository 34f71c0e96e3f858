/*
 * Binds one access point to a card in a list, with two layouts. An attendance-only point gets a
 * status line and separate check-in and check-out buttons. Any other point gets a single action
 * that sends a CLOSEST direction. The constructor takes the session's user account, and setItem
 * reads it to decide the access-expiry banner and whether the door-state menu appears. Taps go to
 * a BarrierActionListener as a ScanDirection. The overflow button opens a door-state popup through
 * StateMenuClickListener, which reads this holder's package-visible fields.
 */
package adapters;

import app.access.BluetoothPermissionFlow;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelnetro.smartaccess.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.session.SessionManager;

import app.main.AppUtils;

import app.model.AccessPoint;
import app.model.Item;
import app.model.OrgUnit;
import app.model.ScanDirection;
import app.model.UserAccount;

public class BarrierViewHolder extends RecyclerView.ViewHolder {
    /**
     * Log tag shared with MenuItemClickListener.
     */
    static final String TAG = "i";
    Activity activity;
    UserAccount currentUser;
    CardView barrierCard;
    AccessPoint accessPoint;
    TextView barrierName, barrierLocation, activationRange, statusText, doorState, accessExpiryStatus;
    FloatingActionButton actionButton;
    LinearLayout barrierLayout, gravityLayout, singleUnitLayout, statusLayout;
    /**
     * Both flags start false and are only ever set to true by the role loop in setItem.
     */
    boolean isAdmin = false;
    boolean isSiteAdmin = false;
    MaterialButton checkInButton, checkOutButton;
    ImageView statusImage;
    ImageButton menuButton;
    ImageButton moreButton;

    Context context;
    public List<OrgUnit> orgUnits;
    private BluetoothPermissionFlow listener;

    public BarrierViewHolder(Activity activity, Context context, View itemView, BluetoothPermissionFlow listener) {
        super(itemView);
        this.activity = activity;
        // The user account is read once, here, so every later setItem call uses this snapshot
        // rather than re-reading the session.
        this.currentUser = SessionManager.getInstance().getUserAccount().getValue();
        barrierName = (TextView) itemView.findViewById(R.id.barrierName);
        barrierLocation = (TextView) itemView.findViewById(R.id.barrierLocation);
        actionButton = (FloatingActionButton) itemView.findViewById(R.id.barrierButton);
        barrierLayout = (LinearLayout) itemView.findViewById(R.id.barrier);
        barrierCard = (CardView) itemView.findViewById(R.id.barrierCard);
        gravityLayout = (LinearLayout) itemView.findViewById(R.id.gravity);
        activationRange = (TextView) itemView.findViewById(R.id.activationRange);
        checkInButton = (MaterialButton) itemView.findViewById(R.id.checkInBtn);
        checkOutButton = (MaterialButton) itemView.findViewById(R.id.checkOutBtn);
        singleUnitLayout = (LinearLayout) itemView.findViewById(R.id.singleUnit);
        statusLayout = (LinearLayout) itemView.findViewById(R.id.statusLayout);
        statusImage = (ImageView) itemView.findViewById(R.id.statusImage);
        statusText = (TextView) itemView.findViewById(R.id.statusText);
        doorState = (TextView) itemView.findViewById(R.id.doorState);
        menuButton = (ImageButton) itemView.findViewById(R.id.menuButton);

        accessExpiryStatus = (TextView) itemView.findViewById(R.id.accessExpiryStatus);
        // This looks up the same view id as menuButton, so moreButton and menuButton are one view.
        // Hiding menuButton in setItem also hides the popup anchor.
        moreButton = (ImageButton) itemView.findViewById(R.id.menuButton);

        this.context = context;
        this.listener = listener;
    }

    /**
     * Static accessor so same-package listeners such as MenuItemClickListener can reach the
     * private Bluetooth permission flow.
     */
    static BluetoothPermissionFlow getListener(BarrierViewHolder viewHolder) {
        return viewHolder.listener;
    }

    /**
     * Wraps text in an unquoted font tag for Html.fromHtml, e.g. colorText("x", "#1C709F") gives
     * <font color=#1C709F>x</font>.
     */
    private String colorText(String message, String color) {
        return "<font color=" + color + ">" + message + "</font>";
    }

    /**
     * Rebinds every view for this row. A null checkedIn behaves as not checked in. Any orgUnits
     * passed in may have their names edited in place.
     */
    public void setItem(AccessPoint accessPoint, BarrierViewHolder.BarrierActionListener barrierActionListener, Boolean checkedIn, String doorState, boolean isAccessControl, String doorStateDescription, List<OrgUnit> orgUnits) {
        this.accessPoint = accessPoint;
        this.orgUnits = orgUnits;
        Context context = this.context;

        // The two buttons are mutually exclusive: checkedIn true shows only check-out, false or
        // null shows only check-in.
        if (checkedIn != null) {
            setCheckInVisible(context, !checkedIn);
            setCheckOutVisible(context, checkedIn);
        } else {
            setCheckInVisible(context, true);
            setCheckOutVisible(context, false);
        }

        // The point counts as attendance-only only when the custom attribute exists and is true. A
        // missing attribute means the plain layout.
        boolean attendanceOnly = accessPoint.getCustomAttributeValue("attendanceOnly", boolean.class) != null && (boolean) accessPoint.getCustomAttributeValue("attendanceOnly", boolean.class);
        if (attendanceOnly) {
            statusLayout.setVisibility(View.VISIBLE);
            singleUnitLayout.setVisibility(View.VISIBLE);
            updateStatus(context, checkedIn != null && checkedIn);
            // Tapping the row sends EXIT when checked in and ENTRY otherwise. The action button
            // replays this same row click.
            barrierLayout.setOnClickListener(view -> onBarrierClick(barrierActionListener, accessPoint, checkedIn, view));
            actionButton.setOnClickListener(this::onButtonClick);
            checkInButton.setOnClickListener(view -> onCheckInClick(barrierActionListener, accessPoint, view));
            checkOutButton.setOnClickListener(view -> onCheckOutClick(barrierActionListener, accessPoint, view));
        } else {
            statusLayout.setVisibility(View.GONE);
            singleUnitLayout.setVisibility(View.GONE);
            // Outside attendance mode, the row sends CLOSEST and leaves the direction to the
            // listener.
            barrierLayout.setOnClickListener(view -> onClosestClick(barrierActionListener, accessPoint, view));
            actionButton.setOnClickListener(this::onActionClick);
        }

        barrierName.setText(accessPoint.getName());
        // A null site name clears the field, so a recycled row does not keep the previous item's
        // location.
        if (accessPoint.getSiteName() != null) {
            barrierLocation.setText(accessPoint.getSiteName());
        } else {
            barrierLocation.setText("");
        }
        barrierName.setTypeface(AppUtils.mediumTypeface);
        barrierLocation.setTypeface(AppUtils.mediumTypeface);
        activationRange.setTypeface(AppUtils.mediumTypeface);
        activationRange.setVisibility(View.GONE);

        if (doorState != null) {
            Log.d(TAG, "setItem: State: " + doorState);
            // Both spellings of access control show orange "Access Control". Any other non-null
            // value shows green "Unlocked State", and null clears the text.
            if (doorState.equals("access_control") || doorState.equals("Access Control")) {
                this.doorState.setText("Access Control");
                this.doorState.setTextColor(Color.rgb(255, 111, 0));
            } else {
                this.doorState.setText("Unlocked State");
                this.doorState.setTextColor(Color.rgb(33, 236, 0));
            }
        } else {
            this.doorState.setText("");
        }

        // A new listener is made on every bind so the popup acts on this row's current access
        // point and door state, not on an item from an earlier bind of the recycled holder.
        moreButton.setOnClickListener(new StateMenuClickListener(this, accessPoint, doorState, doorStateDescription));
        Log.d(TAG, "wwsetItem: AccessPointId: " + accessPoint.getAccessPointId() + " AccessPointDoorState: " + doorState);


        // A site_admin role sets both flags. A super_admin role sets only isAdmin.
        for (int i = 0; i < currentUser.getUserInfo().getRoles().size(); i++) {
            Item attribute = (currentUser.getUserInfo().getRoles()).get(i);
            String at = attribute.getName();
            Log.d(TAG, "setItem: Role: " + at);
            if (at.equals("site_admin")) {
                isSiteAdmin = true;
            }
            if (at.equals("super_admin") || at.equals("site_admin")) {
                isAdmin = true;

            }
        }

        // The expiry banner appears only when the user has an expiry date.
        if (currentUser.getUserInfo().getAccessExpiresAt() != null) {
            accessExpiryStatus.setVisibility(View.VISIBLE);
            Date today = new Date();
            // Counts calendar days between today's date and the expiry date. Rounding absorbs
            // daylight-saving shifts; 0 means the expiry date is today.
            float days = Math.round((AppUtils.startOfDay(currentUser.getUserInfo().getAccessExpiresAt()) - AppUtils.startOfDay(today)) / (24.0 * 60 * 60 * 1000));
            int intDays = (int) days;
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
            String expiryDate = dateFormat.format(currentUser.getUserInfo().getAccessExpiresAt());

            // Worked case: expiry at 18:00 today, now 09:00. intDays is 0 and the expiry is still
            // ahead, so the row shows "(Expires today)". Values 1 to 8 show a remaining-days
            // suffix. Further-off future dates show plain primary-coloured text. Already-passed
            // expiries set no text in this method.
            if (intDays == 0 && currentUser.getUserInfo().getAccessExpiresAt().after(today)) {
                String content1 = colorText("Access expires on: " + expiryDate, "#1C709F");
                String content2 = colorText(" (Expires today)", "#EF6A00");
                accessExpiryStatus.setText(Html.fromHtml(content1 + content2));
            } else if (intDays == 1) {
                String content1 = colorText("Access expires on: " + expiryDate, "#1C709F");
                String content2 = colorText(" (" + intDays + " day remaining)", "#EF6A00");
                accessExpiryStatus.setText(Html.fromHtml(content1 + content2));
            } else if (intDays <= 8 && intDays > 1) {
                String content1 = colorText("Access expires on: " + expiryDate, "#1C709F");
                String content2 = colorText(" (" + intDays + " days remaining)", "#EF6A00");
                accessExpiryStatus.setText(Html.fromHtml(content1 + content2));
            } else {
                if (currentUser.getUserInfo().getAccessExpiresAt().after(today)) {
                    String accessExpiry = "Access expires on: " + expiryDate;
                    accessExpiryStatus.setText(accessExpiry);
                    accessExpiryStatus.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                }
            }
        } else {
            accessExpiryStatus.setVisibility(View.GONE);
        }

        // The door-state text and menu need the access module to exist, be enabled, and have door
        // state enabled. Otherwise both are hidden.
        if (currentUser.getFeatures().getAccessModule() != null && currentUser.getFeatures().getAccessModule().getEnabledState() && currentUser.getFeatures().getAccessModule().getDoorStateEnabled()) {
            if (isAccessControl && isAdmin) {
                // A site admin with an org-unit list sees the menu only when the access point's
                // site id is among those units' ids. A super admin, or a site admin with a null
                // list, sees it whenever isAccessControl is true.
                if (isSiteAdmin && orgUnits != null) {
                    List<Integer> orgLocIds = new ArrayList<>();
                    for (int j = 0; j < orgUnits.size(); j++) {
                        // Names containing Homesite have the literal "(Homesite)" removed and are
                        // trimmed. This edits the OrgUnit objects the caller passed in.
                        if (orgUnits.get(j).getName().matches(".*(Homesite).*")) {
                            orgUnits.get(j).setName(orgUnits.get(j).getName().replace("(Homesite)", "").trim());
                        }
                        orgLocIds.add(orgUnits.get(j).getId());
                    }
                    if (!orgLocIds.contains(accessPoint.getSiteId())) {
                        menuButton.setVisibility(View.GONE);
                    } else {
                        menuButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    menuButton.setVisibility(View.VISIBLE);
                }
            } else {
                menuButton.setVisibility(View.GONE);
            }

            this.doorState.setVisibility(View.VISIBLE);
        } else {
            menuButton.setVisibility(View.GONE);
            this.doorState.setVisibility(View.GONE);
        }
        // Attendance-only points always hide the menu and door state, overriding the module checks
        // above.
        if (attendanceOnly) {
            menuButton.setVisibility(View.GONE);
            this.doorState.setVisibility(View.GONE);
        }
    }

    private void onBarrierClick(BarrierViewHolder.BarrierActionListener barrierActionListener, AccessPoint accessPoint, Boolean checkedIn, View view) {
        // Only an explicit true counts as checked in, so null sends ENTRY.
        ScanDirection direction = checkedIn != null && checkedIn ? ScanDirection.EXIT : ScanDirection.ENTRY;
        barrierActionListener.onBarrierAction(accessPoint, barrierName, direction);
    }

    private void onButtonClick(View view) {
        // callOnClick runs whichever row listener setItem installed, so the button and the row
        // behave identically.
        barrierLayout.callOnClick();
    }

    private void onCheckInClick(BarrierViewHolder.BarrierActionListener barrierActionListener, AccessPoint accessPoint, View view) {
        barrierActionListener.onBarrierAction(accessPoint, barrierName, ScanDirection.ENTRY);
    }

    private void onCheckOutClick(BarrierViewHolder.BarrierActionListener barrierActionListener, AccessPoint accessPoint, View view) {
        barrierActionListener.onBarrierAction(accessPoint, barrierName, ScanDirection.EXIT);
    }

    private void onClosestClick(BarrierViewHolder.BarrierActionListener barrierActionListener, AccessPoint accessPoint, View view) {
        barrierActionListener.onBarrierAction(accessPoint, barrierName, ScanDirection.CLOSEST);
    }

    private void onActionClick(View view) {
        barrierLayout.callOnClick();
    }

    /**
     * A hidden button is also disabled, so it cannot fire even if it were made visible elsewhere.
     */
    private void setCheckInVisible(Context context, boolean visible) {
        checkInButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        checkInButton.setEnabled(visible);
    }

    private void setCheckOutVisible(Context context, boolean visible) {
        checkOutButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        checkOutButton.setEnabled(visible);
    }

    /**
     * The icon shows the next action: a checked-in user sees the exit icon in the primary colour,
     * a checked-out user sees the entry icon in the accent colour, and the text colour matches.
     */
    private void updateStatus(Context context, boolean checkedIn) {
        int tintColorId;
        if (checkedIn) {
            statusText.setText(context.getString(R.string.status_checked_in));
            statusText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            tintColorId = R.color.colorPrimary;
            statusImage.setImageResource(R.drawable.ic_exit);
        } else {
            statusText.setText(context.getString(R.string.status_checked_out));
            statusText.setTextColor(context.getResources().getColor(R.color.colorAccent));
            tintColorId = R.color.colorAccent;
            statusImage.setImageResource(R.drawable.ic_entry);
        }
        statusImage.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(tintColorId)));
    }

    /**
     * Receives the row's name view along with the point and the requested direction.
     */
    public interface BarrierActionListener {
        void onBarrierAction(AccessPoint accessPoint, TextView barrierName, ScanDirection direction);
    }
}
