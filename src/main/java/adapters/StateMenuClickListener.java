/*
 * Click handler for a row's overflow button. It inflates the door-state menu anchored on the
 * holder's moreButton and hands the selection to a MenuItemClickListener. The four fields are
 * captured at bind time and read by that listener when an item is picked.
 */
package adapters;

import android.view.View;
import android.widget.PopupMenu;

import com.pelnetro.smartaccess.R;

import app.model.AccessPoint;

class StateMenuClickListener implements View.OnClickListener {
    final AccessPoint accessPoint;
    final BarrierViewHolder viewHolder;
    final String doorState;
    final String doorStateDescription;

    StateMenuClickListener(BarrierViewHolder viewHolder, AccessPoint accessPoint, String doorState, String doorStateDescription) {
        this.viewHolder = viewHolder;
        this.accessPoint = accessPoint;
        this.doorState = doorState;
        this.doorStateDescription = doorStateDescription;
    }

    @Override
    public void onClick(View view) {
        // The popup is anchored on the holder's moreButton, which is the same view that was
        // clicked, because both fields use one view id.
        PopupMenu popupMenu = new PopupMenu(view.getContext(), viewHolder.moreButton);
        popupMenu.inflate(R.menu.door_state_change_menu);
        // Passing this gives the item handler the captured access point, door state and holder.
        popupMenu.setOnMenuItemClickListener(new MenuItemClickListener(this));
        popupMenu.show();
    }
}
