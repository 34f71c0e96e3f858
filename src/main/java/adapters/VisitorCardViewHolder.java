package adapters;

import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnetro.smartaccess.R;

import app.model.VisitorRequest;

/**
 * Row for one visit in the visitor list (item_visitor_list): photo, name, the person met, the
 * visit time and status. The photo opens the image dialog, the row opens the visit's details,
 * and outside User view a visitor who is checked in and not yet out gets a check-out button.
 */
public class VisitorCardViewHolder extends RecyclerView.ViewHolder {

    private final ImageView photo;
    private final TextView name, toMeet, time, status;
    private final View checkOutButton;
    private VisitorRequest visitor;

    public VisitorCardViewHolder(View itemView, VisitorCardListener listener) {
        super(itemView);
        photo = itemView.findViewById(R.id.visitorPhoto);
        name = itemView.findViewById(R.id.visitorName);
        toMeet = itemView.findViewById(R.id.visitorToMeet);
        time = itemView.findViewById(R.id.visitorTime);
        status = itemView.findViewById(R.id.visitorStatus);
        checkOutButton = itemView.findViewById(R.id.checkOut);
        photo.setOnClickListener(v -> listener.showVisitorImage(visitor));
        itemView.setOnClickListener(v -> listener.openVisitorDetails(visitor));
        checkOutButton.setOnClickListener(v -> listener.showCheckOutDialog(visitor));
    }

    public void bind(VisitorRequest visitor, String currentView) {
        this.visitor = visitor;
        name.setText(visitor.getVisitorName());
        toMeet.setText(visitor.getToMeet() != null ? visitor.getToMeet().getName() : "");
        time.setText(visitor.getVisitDateTime() != null ? visitor.getVisitTime() : "");
        status.setText(visitor.getStatus());
        if (visitor.getVisitorPhoto() != null) {
            byte[] bytes = Base64.decode(visitor.getVisitorPhoto(), Base64.DEFAULT);
            photo.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        } else {
            photo.setImageResource(R.drawable.profile);
        }
        boolean inside = visitor.getCheckInTime() != null && visitor.getCheckOutTime() == null;
        checkOutButton.setVisibility(inside && !"User view".equals(currentView) ? View.VISIBLE : View.GONE);
    }

    public interface VisitorCardListener {
        void showVisitorImage(VisitorRequest visitor);

        void openVisitorDetails(VisitorRequest visitor);

        void showCheckOutDialog(VisitorRequest visitor);
    }
}
