/*
 * Lists credential assignments as rows, each showing its credential id next to a remove button. A
 * tap hands the assignment to the OnVisitorRemoveListener. The adapter never alters the list it
 * was given, so removing entries and refreshing the view are left to the listener.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnetro.smartaccess.R;

import java.util.ArrayList;

import app.model.CredentialAssignment;

public class VisitorsAdapter extends RecyclerView.Adapter<VisitorsAdapter.VisitorViewHolder> {
    public Context context;
    /**
     * Held by reference, so changes the caller makes to this list show up once the adapter is
     * notified.
     */
    private ArrayList<CredentialAssignment> visitors;
    private OnVisitorRemoveListener listener;

    /**
     * Initializes the component and inject arguments
     */
    public VisitorsAdapter(Context context, ArrayList<CredentialAssignment> visitors, OnVisitorRemoveListener listener) {
        this.context = context;
        this.visitors = visitors;
        this.listener = listener;
    }

    private void onRemoveClicked(final CredentialAssignment credentialAssignment, View view) {
        listener.onRemove(credentialAssignment);
    }

    @Override
    public int getItemCount() {
        return this.visitors.size();
    }

    @Override
    public void onBindViewHolder(final VisitorViewHolder holder, int position) {
        final CredentialAssignment credentialAssignment = this.visitors.get(position);

        holder.cardNumberView.setText(String.valueOf(credentialAssignment.getCredentialId()));
        // The listener is reset on every bind because holders are recycled. The lambda captures
        // this row's assignment rather than its position, so a tap reports the entry that was
        // bound.
        holder.removeButton.setOnClickListener(view -> onRemoveClicked(credentialAssignment, view));
    }

    @Override
    public VisitorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_visitors_card, parent, false);
        return new VisitorViewHolder(item);
    }

    public class VisitorViewHolder extends RecyclerView.ViewHolder {
        private TextView cardNumberView;
        private Button removeButton;

        public VisitorViewHolder(View itemView) {
            super(itemView);
            cardNumberView = itemView.findViewById(R.id.cardNumber);
            removeButton = itemView.findViewById(R.id.removeBtn);
        }
    }

    /**
     * Container for all activity callback functions
     */
    public interface  OnVisitorRemoveListener {
        void onRemove(final CredentialAssignment credentialAssignment);
    }

}
