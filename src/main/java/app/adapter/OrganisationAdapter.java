/*
 * Lists the user's organisation accounts and leaves row drawing and clicks to
 * OrganisationViewHolder. The adapter only inflates the item layout and gives each new holder the
 * shared click listener. It then asks the holder to bind the UserAccount at each position.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnetro.smartaccess.R;

import java.util.List;

import adapters.OrganisationViewHolder;
import app.model.UserAccount;

public class OrganisationAdapter extends RecyclerView.Adapter<OrganisationViewHolder> {

    public List<UserAccount> organisations;
    public Context context;
    /**
     * The same listener instance goes to every holder created, so all rows report to one receiver.
     */
    private OrganisationViewHolder.OrganisationClickListener listener;

    public OrganisationAdapter(Context context, List<UserAccount> organisations,
                               OrganisationViewHolder.OrganisationClickListener listener) {
        this.context = context;
        this.organisations = organisations;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return organisations.size();
    }

    @Override
    public void onBindViewHolder(@NonNull OrganisationViewHolder holder, int position) {
        // Which fields show, and how, is decided inside OrganisationViewHolder.bind.
        holder.bind(organisations.get(position));
    }

    @NonNull
    @Override
    public OrganisationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_organisation, parent, false);
        return new OrganisationViewHolder(view, listener);
    }

}
