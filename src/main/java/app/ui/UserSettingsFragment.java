/*
 * Shows the user's profile, the proximity calibration state and the barriers (AccessPoint records)
 * of the session's organisation, with a site spinner that filters the barrier list. Realm queries
 * drive the screen: change listeners on the User, AccessPoint and Roster results re-run
 * showUserDetails, updateBarrierList and updateSiteList whenever stored data changes. onCreate
 * must run before onCreateView because it creates userResults and calibrationManager, which the
 * view setup reads. Picking a spinner item sets selectedSiteIdInternal, which updateBarrierList
 * uses as its filter. onDestroy removes the listeners and closes the Realm opened at construction.
 */
package app.ui;

import app.access.SmartAccessSession;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.pelnetro.smartaccess.R;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import api.AccessService;

import app.adapter.BarrierListAdapter;
import app.main.AppUtils;
import app.model.AccessPoint;
import app.model.OrgUnit;
import app.model.Roster;
import app.model.User;
import app.model.UserAccount;

import app.session.SessionManager;

public class UserSettingsFragment extends Fragment {

    Handler uiHandler;
    private boolean canClearCalibration;

    private TextView profileTitle;
    private TextView fullNameText;
    private TextView phoneText;
    private TextView emailText;
    private TextView workEmailText;
    private TextView barrierListText;

    private TextView calibrationSettingsText;
    private TextView calibrationNotDoneText;
    private TextView calibrationDoneText;

    private TextView noBarrierListText;

    private CoordinatorLayout mainLayout;
    private MaterialButton clearCalibrationButton;

    private RealmResults<User> userResults;
    RealmResults<AccessPoint> barrierResults;

    private View barrierListLayout;
    private RecyclerView barrierList;
    private ArrayList<AccessPoint> barrierItems;
    private BarrierListAdapter barrierAdapter;

    /**
     * Roster rows for the session organisation. The first row supplies the home site id and the
     * site list for the spinner.
     */
    private RealmResults<Roster> organisationResults;
    private List<OrgUnit> siteList;
    private List<OrgUnit> allSites;
    /**
     * Id of the site picked in the spinner. 0 means no filter, so updateBarrierList shows every
     * barrier.
     */
    private int selectedSiteIdInternal;
    private AppCompatSpinner siteSpinner;
    /**
     * Organisation id from the session account, used as the Roster "index" key when querying.
     */
    private int selectedSiteId;
    /**
     * Read from the first roster row's getTotal and compared with site ids. It is 0 when no roster
     * row exists.
     */
    private int homeSiteId;
    /**
     * Opened at construction and closed in onDestroy. Every result set and listener in this class
     * belongs to this instance.
     */
    Realm realm = Realm.getDefaultInstance();

    private AccessService calibrationManager;

    private boolean hasManagerRole = false;

    /**
     * Sites offered in the spinner, without duplicates. The home site comes first when the roster
     * contains it, followed by each roster site named by at least one barrier. Spinner positions
     * index straight into this list.
     */
    private List<OrgUnit> permittedSites = new ArrayList<>();

    /**
     * Asks the user to confirm clearing the calibration settings.
     */
    private void showClearCalibrationDialog() {
        // Yes runs onClearConfirmed. No closes the dialog and changes nothing.
        new AlertDialog.Builder(getContext())
                .setTitle("Clear calibration settings?")
                .setMessage("You will lose proximity access by clearing these settings until you calibrate again. Would you like to continue?")
                .setPositiveButton(android.R.string.yes, (dialog, i) -> onClearConfirmed(dialog, i))
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Also registered as the roster change listener. Each call resets the lists and both ids, so
     * the spinner is rebuilt from scratch. For example, home id 5, roster sites 5 "A", 7 "B" and 9
     * "C", and barriers at sites named "B" and "B" give [A (Homesite), B], with C left out.
     */
    private void updateSiteList(RealmResults<Roster> organisationResults) {

        Roster organisation = null;

        if(organisationResults.size() > 0) {
            organisation = organisationResults.first();
        }

        permittedSites.clear();
        allSites.clear();
        homeSiteId = 0;
        selectedSiteIdInternal = 0;

        // Populate the site spinner with the home site and the sites that have barriers
        if (organisation != null) {
            // Copying detaches the roster from Realm, so the setName below changes only in-memory
            // objects and not stored data.
            organisation = realm.copyFromRealm(organisation);
            homeSiteId  = organisation.getTotal();
            allSites.addAll(organisation.getPrimaryItems());

            for(int index = 0; index < organisation.getPrimaryItems().size(); index++) {
                Log.d("ContentValues","getSortedSiteList: tempAllSelectedSiteArray ~~~~~~~~~~" + organisation.getPrimaryItems().get(index).getName());
            }

            for (int i = 0; i < allSites.size(); i++) {
                if (homeSiteId == (allSites.get(i).getId())) {
                    if (permittedSites.contains(allSites.get(i)) == false) {
                        permittedSites.add(allSites.get(i));
                    }
                }
            }

            // Matches barriers to sites by name, not by id. This loop runs before the home-site
            // rename below, so the names still equal the barriers' raw site names. It needs
            // barrierResults loaded, which onCreateView does first.
            for(AccessPoint accessPoint: barrierResults) {
                for (int i = 0; i < allSites.size(); i++) {
                    if (accessPoint.getSiteName().equals(allSites.get(i).getName())) {
                        if (permittedSites.contains(allSites.get(i)) == false) {
                            permittedSites.add(allSites.get(i));
                        }
                    }
                }
            }


            for (int i = 0; i < permittedSites.size(); i++) {

                Log.i("ContentValues", "fetch form data: permissionAssignedSiteList fetchBarriers "
                        + permittedSites.get(i).getName());

                // The suffix is set on objects shared with allSites, so allSites also carries the
                // renamed home site.
                if (homeSiteId == (permittedSites.get(i).getId())) {
                    permittedSites.get(i).setName(permittedSites.get(i).getName() + " (Homesite)");
                }
            }

            ArrayAdapter<OrgUnit> arrayAdapter = new ArrayAdapter<>
                    (getContext(), android.R.layout.simple_spinner_item, permittedSites);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            siteSpinner.setVisibility(View.VISIBLE);
            siteSpinner.setAdapter(arrayAdapter);
            // Selects the first entry, which is the home site whenever the roster contains it.
            siteSpinner.setSelection(0);

        } else { // organisation is null
            // With no roster row the spinner is hidden. The list is refreshed directly with
            // selectedSiteIdInternal reset to 0, so every barrier is shown.
            siteSpinner.setVisibility(View.GONE);
            updateBarrierList(barrierResults);
        }

        Log.i("ContentValues", "HOME onCreateView  siteFilterAddChangeListener: allSite, adminOfSitesArray,  userHomeSiteId "
                + permittedSites.size() + " " + homeSiteId);
    }

    /**
     * After clearing, the calibration state is read again to update the status texts and the
     * button.
     */
    private void onClearConfirmed(DialogInterface dialog, int i) {
        calibrationManager.clearCalibration();
        updateCalibrationState();
    }

    /**
     * Change listener on all stored Users. It shows the first one, and showUserDetails ignores the
     * null it gets when none remain.
     */
    private void onCurrentUserLoaded(RealmResults<User> results) {
        showUserDetails(results.first(null));
    }

    private void onClearClicked(View v) {
        showClearCalibrationDialog();
    }

    /**
     * Toggles the three views together, so one status text is visible at a time and the clear
     * button appears only alongside the "done" text.
     */
    private void updateCalibrationState() {
        if (calibrationManager.isCalibrated()) {
            calibrationNotDoneText.setVisibility(View.GONE);
            calibrationDoneText.setVisibility(View.VISIBLE);
            clearCalibrationButton.setVisibility(View.VISIBLE);
        } else {
            calibrationNotDoneText.setVisibility(View.VISIBLE);
            calibrationDoneText.setVisibility(View.GONE);
            clearCalibrationButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        uiHandler = new Handler(getActivity().getMainLooper());

        userResults = realm.where(User.class).findAll();
        // The listener reacts only to later changes. The first display comes from the direct
        // showUserDetails call in onCreateView.
        userResults.addChangeListener(this::onCurrentUserLoaded);

        // Requires SmartAccessSession.smartAccessSdk to be set before this fragment is created.
        calibrationManager = SmartAccessSession.smartAccessSdk.getAccessService();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.user_settings_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_user_settings, container, false);

        setHasOptionsMenu(true);

        mainLayout = (CoordinatorLayout) rootView.findViewById(R.id.main);
        profileTitle = (TextView) rootView.findViewById(R.id.profileTitle);
        fullNameText = (TextView) rootView.findViewById(R.id.userFullname);
        phoneText = (TextView) rootView.findViewById(R.id.userPhone);
        emailText = (TextView) rootView.findViewById(R.id.userEmail);
        workEmailText = (TextView) rootView.findViewById(R.id.userWorkEmail);
        barrierListText = (TextView) rootView.findViewById(R.id.barrierListText);
        barrierList = (RecyclerView) rootView.findViewById(R.id.barrierList);
        barrierListLayout = rootView.findViewById(R.id.barrierListLayout);
        clearCalibrationButton = (MaterialButton) rootView.findViewById(R.id.clearCalibrationBtn);
        calibrationSettingsText = (TextView) rootView.findViewById(R.id.calibrationSettingsText);
        calibrationDoneText = (TextView) rootView.findViewById(R.id.calibrationDoneText);
        calibrationNotDoneText = (TextView) rootView.findViewById(R.id.calibrationNotDoneText);
        noBarrierListText = (TextView) rootView.findViewById(R.id.noBarrierListText);
        siteSpinner = rootView.findViewById(R.id.spSite);


        profileTitle.setTypeface(AppUtils.boldTypeface);
        fullNameText.setTypeface(AppUtils.mediumTypeface);
        phoneText.setTypeface(AppUtils.regularTypeface);
        emailText.setTypeface(AppUtils.regularTypeface);
        workEmailText.setTypeface(AppUtils.regularTypeface);
        barrierListText.setTypeface(AppUtils.mediumTypeface);
        clearCalibrationButton.setTypeface(AppUtils.boldTypeface);
        calibrationSettingsText.setTypeface(AppUtils.mediumTypeface);
        calibrationDoneText.setTypeface(AppUtils.mediumTypeface);
        calibrationNotDoneText.setTypeface(AppUtils.mediumTypeface);

        noBarrierListText.setVisibility(View.GONE);

        // The lists are recreated with each view so the adapter built next wraps the current
        // barrierItems. updateBarrierList mutates this same list in place and then notifies the
        // adapter.
        barrierItems = new ArrayList<>();
        siteList  = new ArrayList<>();
        allSites = new ArrayList<>();
        permittedSites = new ArrayList<>();
        barrierAdapter = new BarrierListAdapter(getContext(), barrierItems);

        barrierList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        barrierList.setItemAnimator(itemAnimator);
        barrierList.setAdapter(barrierAdapter);

        clearCalibrationButton.setOnClickListener(v -> onClearClicked(v));
        // Without an account the barrier section is hidden and no barrier or roster query runs,
        // leaving barrierResults and organisationResults null.
        UserAccount userAccount = SessionManager.getInstance().getUserAccount().getValue();
        if(userAccount!=null) {
            selectedSiteId = userAccount.getOrgId();

            // The work email line is hidden when it equals the stored user's email. Otherwise it
            // is shown with a label only when non-null, and a null value leaves the layout's own
            // visibility.
            if(userResults.first(null) != null && ((User)userResults.first(null)).getEmail().equals(userAccount.getUserInfo().getWorkEmail())){
                workEmailText.setVisibility(View.GONE);
            }else{
                if(userAccount.getUserInfo().getWorkEmail()!=null) {
                    workEmailText.setVisibility(View.VISIBLE);
                    String workEmailCopied = "Work email: " + userAccount.getUserInfo().getWorkEmail();
                    workEmailText.setText(workEmailCopied);
                }
            }

            barrierListLayout.setVisibility(View.VISIBLE);

            // Must run before the roster query below, because updateSiteList iterates
            // barrierResults.
            loadBarriers(userAccount.getOrgId());

            // hasManagerRole becomes true when any role name contains "manager", and the loop
            // stops at the first match. An empty role list leaves it false.
            for(int index = 0; index < userAccount.getUserInfo().getRoles().size(); index++) {
                if(userAccount.getUserInfo().getRoles().get(index).getName().contains("manager")) {
                    hasManagerRole = true;
                    break;
                } else {
                    hasManagerRole = false;
                }
            }



            // Drops the old roster results and their listeners before the query is replaced, so
            // only one listener remains attached.
            if (organisationResults != null) {
                organisationResults.removeAllChangeListeners();
                organisationResults = null;
            }

            // Selects roster rows whose "index" equals the organisation id. The listener handles
            // later changes, and the direct call below covers the data already stored.
            organisationResults = realm.where(Roster.class).equalTo("index", selectedSiteId)
                    .findAll();
            organisationResults.addChangeListener(this::updateSiteList);

            updateSiteList(organisationResults);

        } else {
            barrierListLayout.setVisibility(View.GONE);
        }

        updateCalibrationState();

        showUserDetails(userResults.first(null));

        // Spinner on item selected listener.
        siteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Child 0 is the view shown in the closed spinner. Its text size is set again on
                // every selection.
                TextView tvSpinner =
                        (TextView) adapterView.getChildAt(0);
                tvSpinner.setTextSize(13);

                // Looks up the picked permitted site in allSites by id. Because permittedSites is
                // drawn from allSites, the stored value is the picked site's id.
                for(OrgUnit orgUnit:allSites){
                    if(orgUnit.getId() ==(permittedSites.get(siteSpinner.getSelectedItemPosition())).getId()){
                        selectedSiteIdInternal = orgUnit.getId();
                    }
                }

                Log.i("ContentValues", "onItemSelected Spinner: selectedSiteName " + selectedSiteIdInternal);

                // Re-filters the current barrier results for the newly picked site.
                updateBarrierList(barrierResults);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Listeners are removed before the Realm is closed below, so none of them runs against a
        // closed instance.
        if (userResults != null) {
            userResults.removeAllChangeListeners();
        }

        if (barrierResults != null) {
            barrierResults.removeAllChangeListeners();
        }

        if (organisationResults != null) {
            organisationResults.removeAllChangeListeners();
        }

        realm.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Any other item returns false here. This item goes to the superclass handler.
        if (id == R.id.nav_clear_calibration) {
            return super.onOptionsItemSelected(item);
        }

        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem clearCalibrationItem = menu.findItem(R.id.nav_clear_calibration);
        clearCalibrationItem.setVisible(canClearCalibration);
    }

   /**
    * Also the change listener for barrierResults, so it always filters with the latest
    * selectedSiteIdInternal. For example, with site 7 picked and barriers at sites 7, 9 and 0, the
    * list keeps the 7 and 0 barriers. The "no barriers" text is shown only when the list ends up
    * empty.
    */
   public void updateBarrierList(RealmResults<AccessPoint> apresults){
       barrierItems.clear();
       if(selectedSiteIdInternal == 0){
           for (AccessPoint accessPoint : apresults) {
               barrierItems.add(accessPoint);
           }
       }else{
           for (AccessPoint accessPoint : apresults) {
               Log.i("ContentValues", "onItemSelected: fetchBarriers " + "");
               // Barriers without a site are shown for every site
               if (accessPoint.getSiteId() == selectedSiteIdInternal || accessPoint.getSiteId() == 0) {
                   barrierItems.add(accessPoint);
               }
           }
       }

        noBarrierListText.setVisibility(barrierItems.size() > 0 ? View.GONE : View.VISIBLE);
        barrierAdapter.notifyDataSetChanged();
    }

    /**
     * Loads the barriers of the given organisation and listens for changes.
     * @param selectedSiteId
     */
    public void loadBarriers(int selectedSiteId) {
        // Stop listening to the previous results
        if (barrierResults != null) {
            barrierResults.removeAllChangeListeners();
        }

        // Matches access points whose linked organisations include the given orgId. No list fill
        // happens here; the first fill comes from updateSiteList or a spinner selection, and the
        // listener refills the list on later changes.
        barrierResults = realm.where(AccessPoint.class).equalTo("organisations.orgId", selectedSiteId)
                .findAll();

        // Listen for changes to the new results
        barrierResults.addChangeListener(this::updateBarrierList);
    }

    /**
     * A null user leaves the previous texts unchanged. The phone is shown as formatted by
     * AppUtils.formatPhoneNumber, and the email gets an "Email: " label.
     */
    public void showUserDetails(User currentUser) {
        if(currentUser!=null) {
            fullNameText.setText(currentUser.getName());

            String phone = AppUtils.formatPhoneNumber(currentUser.getPhone());

            phoneText.setText(phone);

            String email = "Email: " + currentUser.getEmail();
            emailText.setText(email);
        }
    }
}
