/*
 * Handles taps in the door-state popup. For the item with id door, it builds a DoorStateController
 * dialog using state from the StateMenuClickListener and its holder: the activity, the access
 * point, the user's org id, the door state and its description, and the Bluetooth permission flow.
 */
package adapters;

import android.app.Dialog;
import android.util.Log;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.pelnetro.smartaccess.R;

import app.doorstate.DoorStateController;

class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    final StateMenuClickListener listener;

    MenuItemClickListener(StateMenuClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.door) {
            Log.d(BarrierViewHolder.TAG, "onClick: " + listener.accessPoint.getName());
            Log.d(BarrierViewHolder.TAG, "onMenuItemClick: OrganisationId: " + listener.viewHolder.currentUser.getOrgId());
            DoorStateController accessControlController = new DoorStateController();
            Dialog dialog = accessControlController.showDoorStateDialog(listener.viewHolder.activity, listener.accessPoint, listener.viewHolder.currentUser.getOrgId(), listener.doorState, listener.doorStateDescription, BarrierViewHolder.getListener(listener.viewHolder));
            // A non-cancelable dialog cannot be dismissed by back or an outside tap, so only its
            // own controls close it.
            dialog.setCancelable(false);
            dialog.show();
        }
        // Returns false for every item, so the popup treats the tap as not consumed.
        return false;
    }
}
