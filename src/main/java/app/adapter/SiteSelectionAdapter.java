/*
 * Lists sites with checkboxes and keeps an editable selection. The constructor copies the given
 * selection into its own list. When a homesite is given, it also reorders the sites so that those
 * with the homesite's id come first. Binding marks a row as checked when a selected site has the
 * same name. The homesite row is greyed out, disabled and has no listeners, while other rows
 * toggle on a tap and update selectedSites through the checkbox callback. Callers read the public
 * selectedSites to get the result.
 */
package app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnetro.smartaccess.R;

import java.util.ArrayList;
import java.util.List;

import app.main.AppUtils;
import app.model.OrgUnit;

public class SiteSelectionAdapter  extends RecyclerView.Adapter<SiteSelectionAdapter.SiteViewHolder> {

    public List<OrgUnit> sites;
    public List<OrgUnit> homesiteSites;
    public List<OrgUnit> otherSites;
    public Context context;
    public List<OrgUnit> selectedSites;
    public OrgUnit homesite;

    private static final String TAG = "n0";

    public SiteSelectionAdapter(Context context, List<OrgUnit> sites, List<OrgUnit> selectedSites, OrgUnit homesite) {
        this.context = context;
        this.homesite = homesite;
        // A new list, so adding and removing here does not change the caller's list object,
        // although the OrgUnit elements, and the flags set on them, are shared.
        this.selectedSites = new ArrayList<>();

        // Without a homesite, the caller's list is used directly and keeps its order.
        if(this.homesite != null) {
            // Make homesite the first item of the list
            this.homesiteSites = new ArrayList<>();
            this.otherSites = new ArrayList<>();
            this.sites = new ArrayList<>();
            // This splits the sites by whether their id equals the homesite's, keeping the
            // relative order inside each part; for example [A, H, B] with homesite H becomes [H,
            // A, B].
            for(OrgUnit site : sites) {
                if(this.homesite.getId() == site.getId()) {
                    this.homesiteSites.add(site);
                }
                else {
                    this.otherSites.add(site);
                }
            }

            this.sites.addAll(this.homesiteSites);
            this.sites.addAll(this.otherSites);
        }
        else {
            this.sites = sites;
        }
        this.selectedSites.addAll(selectedSites);
    }

    @Override
    public int getItemCount() {
        return sites.size();
    }

    @Override
    public void onBindViewHolder(SiteViewHolder holder, int i) {
        OrgUnit site = sites.get(i);
        boolean siteAlreadySelected = false;
        // A row counts as selected when any selected site has the same name, not the same id.
        for (OrgUnit selectedSite : selectedSites) {
            siteAlreadySelected = site.getName().equals(selectedSite.getName());
            if (siteAlreadySelected) {
                break;
            }
        }

        if(homesite != null && homesite.getId() == site.getId()) {
            // This is the homesite
            holder.siteNameView.setText(site.getName() + " (Homesite)");
            holder.siteNameView.setTextColor(context.getResources().getColor(R.color.colorGrey));
            holder.checkBox.setEnabled(false);
            // Clearing the listener first means the setChecked below cannot fire a callback left
            // over from the row this holder showed before.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.siteLayout.setOnClickListener(null);
        }
        else {
            holder.siteNameView.setText(site.getName());
            holder.siteNameView.setTextColor(context.getResources().getColor(R.color.colorDarkBlue));
            holder.checkBox.setEnabled(true);

            holder.siteLayout.setOnClickListener(v -> toggleCheckBox(holder, v));
            final boolean finalSiteAlreadySelected = siteAlreadySelected;
            // Setting this listener before setChecked means that restoring a recycled checkbox
            // fires onSiteChecked for this site; the add path skips names already present, so
            // rebinding does not create duplicates.
            holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onSiteChecked(finalSiteAlreadySelected, site, buttonView, isChecked));
        }
        holder.checkBox.setChecked(siteAlreadySelected);
        holder.siteNameView.setTypeface(AppUtils.mediumTypeface);
    }

    @Override
    public SiteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_site_selection, parent, false);
        return new SiteViewHolder(view);
    }

    public class SiteViewHolder extends RecyclerView.ViewHolder {

        LinearLayout siteLayout;
        TextView siteNameView;
        CheckBox checkBox;

        public SiteViewHolder(View itemView) {
            super(itemView);
            siteLayout = itemView.findViewById(R.id.site);
            siteNameView = itemView.findViewById(R.id.siteName);
            checkBox = itemView.findViewById(R.id.checkBox);
        }
    }

    private static void toggleCheckBox(SiteViewHolder holder, View view) {
        // Flipping the checkbox fires its change listener, so a tap on the row goes through the
        // same selection logic as a tap on the box.
        holder.checkBox.setChecked(!holder.checkBox.isChecked());
    }

    /**
     * Unchecking removes the first entry with the same id and clears its flags. Checking adds the
     * site only if no entry with the same name is currently in the selection.
     */
    private void onSiteChecked(boolean siteAlreadySelected, OrgUnit site, CompoundButton buttonView, boolean isChecked) {
        if(!isChecked) {
            Log.i(TAG, "createSiteChips:  Unchecked " + site.getName());
            for (int i = 0; i < selectedSites.size(); i++) {
                Log.i(TAG, "createSiteChips @@@: " + site.getName() + " " + selectedSites.get(i).getName());
                if (site.getId() == selectedSites.get(i).getId()) {
                    selectedSites.get(i).setModified(false);
                    selectedSites.get(i).setSelected(false);
                    // Removing and then breaking at once avoids any index shift in the loop; the
                    // flags are cleared on the selection's own entry, which may be a different
                    // instance from the row's site.
                    selectedSites.remove(i);
                    break;
                }
            }
        }
        else {
            boolean present = false;
            for (OrgUnit selectedSite : selectedSites) {
                if (site.getName().equals(selectedSite.getName())) {
                    present = true;
                    break;
                }
            }
            if (!present) {
                Log.i(TAG, "createSiteChips:  Checked" + site.getName());
                // A newly checked site is marked selected but not modified before it is added to
                // the selection.
                site.setModified(false);
                site.setSelected(true);
                selectedSites.add(site);
            }
        }
    }
}
