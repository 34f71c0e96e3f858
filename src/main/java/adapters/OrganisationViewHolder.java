/*
 * One row in an organisation list. bind shows a user account's name, and a row tap passes that
 * account to an OrganisationClickListener. The click listener is attached once in the constructor
 * and reads the organisation field at tap time, so each tap reports whatever was last bound.
 */
package adapters;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnetro.smartaccess.R;

import app.main.AppUtils;

import app.model.UserAccount;

public class OrganisationViewHolder extends RecyclerView.ViewHolder {

    LinearLayout mainLayout;
    TextView organisationName;
    UserAccount organisation;

    public OrganisationViewHolder(View itemView, OrganisationClickListener organisationClickListener) {
        super(itemView);
        mainLayout = (LinearLayout) itemView.findViewById(R.id.main);
        organisationName = (TextView) itemView.findViewById(R.id.organisationName);
        // Before the first bind the organisation field is null, so a tap then reports null.
        mainLayout.setOnClickListener(view -> onRowClick(organisationClickListener, view));
    }

    private void onRowClick(OrganisationViewHolder.OrganisationClickListener organisationClickListener, View view) {
        organisationClickListener.onOrganisationSelected(organisation);
    }

    /**
     * Recycling only needs bind; the click path picks up the new account through the field.
     */
    public void bind(UserAccount organisation) {
        this.organisation = organisation;
        organisationName.setText(organisation.getName());
        organisationName.setTypeface(AppUtils.mediumTypeface);
    }

    public interface OrganisationClickListener {
        void onOrganisationSelected(UserAccount organisation);
    }
}
