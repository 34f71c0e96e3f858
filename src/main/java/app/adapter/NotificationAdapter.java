/*
 * Shows notifications with an HTML-formatted message, a sent time and a read or unread background,
 * plus an overflow menu on each row. A tap on the row goes to
 * NotificationListener.onNotificationSelected. The menu button opens a popup whose choices call
 * setReadStatus or onNotificationDelete. The adapter never changes its own list or a
 * notification's read flag; the listener does. A row only looks different once it is bound again.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnetro.smartaccess.R;

import java.util.List;

import app.main.AppUtils;
import app.model.Notification2;
import androidx.core.text.HtmlCompat;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter
        .NotificationViewHolder> {
    private List<Notification2> notifications;
    private NotificationListener listener;

    public NotificationAdapter(List<Notification2> notifications, NotificationListener listener)
    {
        this.notifications = notifications;
        this.listener=listener;
    }

    /**
     * Only the option that flips the current state is offered: a read item gets id 2 and an unread
     * item gets id 1. Delete, with id 3, is always added. onPopupItemSelected switches on these
     * ids.
     */
    private void showPopupMenu(View view, Notification2 notification) {
        PopupMenu popup=new PopupMenu(view.getContext(), view);
        if (notification.isRead())
        {
            popup.getMenu().add(Menu.NONE, 2, Menu.NONE, "Mark as unread");
        }
        else
        {
            popup.getMenu().add(Menu.NONE, 1, Menu.NONE, "Mark as read");
        }
        popup.getMenu().add(Menu.NONE, 3, Menu.NONE, "Delete");
        // The notification is captured when the menu is built, so the choice applies to the item
        // shown when the menu opened.
        popup.setOnMenuItemClickListener(item -> onPopupItemSelected(notification, item));
        popup.show();
    }

    private void onNotificationClick(Notification2 notification, View v) {
        listener.onNotificationSelected(notification);
    }

    private void onMenuClick(Notification2 notification, View v) {
        showPopupMenu(v, notification);
    }

    /**
     * Returning true tells the popup the click was handled; an unknown id returns false. For
     * example, choosing "Mark as read" gives id 1, which calls setReadStatus(notification, true).
     */
    private boolean onPopupItemSelected(Notification2 notification, MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                listener.setReadStatus(notification, true);
                return true;
            case 2:
                listener.setReadStatus(notification, false);
                return true;
            case 3:
                listener.onNotificationDelete(notification);
                return true;
            default:
                return false;
        }
    }
    @Override
    public int getItemCount() {
        return notifications.size();
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationViewHolder holder, int position) {
        Notification2 notification = notifications.get(position);
        HtmlCompat.fromHtml(notification.getTitle(), 0);
        // Flag 0 is HtmlCompat.FROM_HTML_MODE_LEGACY, so tags in the message render as styled
        // text.
        holder.message.setText(HtmlCompat.fromHtml(notification.getMessage(), 0));
        // The pattern gives the day, a short month name, the word "at", then a 12-hour time with
        // AM or PM.
        holder.time.setText(AppUtils.formatDate(notification.getSentAt(), "dd MMM 'at' hh:mm a"));

        holder.layout.setOnClickListener(v-> onNotificationClick(notification, v));
        holder.menuButton.setOnClickListener(v -> onMenuClick(notification, v));
        // Read items get a white background and unread items light grey. This is set on every bind
        // so a recycled row does not keep another item's colour.
        int color = (notification.isRead()) ? holder.layout.getContext().getResources()
                .getColor(R.color.colorWhite) : holder.layout.getContext().getResources()
                .getColor(R.color.colorGreyLight);
        holder.layout.setBackgroundColor(color);
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NotificationViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification, parent, false));
    }

    public class NotificationViewHolder extends RecyclerView.ViewHolder {
        private TextView message;
        private TextView time;
        private ImageButton menuButton;
        private View layout;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.layout_notification);
            message = (TextView) itemView.findViewById(R.id.notification_message);
            time = (TextView) itemView.findViewById(R.id.time);
            menuButton = (ImageButton) itemView.findViewById(R.id.button_menu);
            // Typefaces are set once at creation because they do not depend on the bound item.
            message.setTypeface(AppUtils.regularTypeface);
            time.setTypeface(AppUtils.regularTypeface);
        }
    }

    public interface NotificationListener {
        void onNotificationSelected(Notification2 notification);
        void onNotificationDelete(Notification2 notification);
        void setReadStatus(Notification2 notification, boolean v);
    }
}
