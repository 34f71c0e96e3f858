/*
 * Keeps an organisation's site filter data and organisation list in step with the server, running
 * at most one non-forced site sync per organisation per calendar day. syncSitesIfNeeded reads the
 * last sync date from a Realm TermEntry keyed by organisation id. It then either fetches site data
 * directly or first refreshes the organisation list through syncOrganisations, whose callback
 * triggers the site fetch. Requests go through ApiClient with result handlers that parse the JSON
 * "message" object and hand its arrays to AccessDataUpdater. Within syncSitesIfNeeded, the
 * organisation refresh is skipped once ConfigStore holds the version string written after a
 * successful refresh.
 */
package app.main;

import app.access.AccessDataUpdater;
import app.access.ApiClient;
import app.access.ApiResult;
import app.access.ConfigStore;
import app.access.SmartAccessSession;

import android.content.Context;
import android.util.Log;

import com.renvinia.smartaccess.Shared.CognitoConfig;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.TermEntry;
import app.model.UserAccount;

public class SiteSyncHelper {

    private static final String TAG = "y";

    /**
     * With forceSync set, the daily check is skipped. Otherwise, a TermEntry whose name equals
     * today's dd-MM-yyyy string means sites were already synced today, and nothing is sent.
     */
    public static void syncSitesIfNeeded(Context context, int orgId, boolean forceSync) {
        boolean syncNeeded = true;
        if (!forceSync) {
            Realm mrealm = Realm.getDefaultInstance();
            Date date = new Date();
            String nowDate = new SimpleDateFormat("dd-MM-yyyy").format(date);
            TermEntry termEntry = mrealm.where(TermEntry.class)
                    .equalTo("termId", orgId).findFirst();
            if (termEntry != null) {
                String lastDate = termEntry.getTermName();
                if (nowDate.equals(lastDate)) {
                    syncNeeded = false;
                }
            }
            // The Realm is closed before any network call, and each response handler opens its own
            // instance.
            mrealm.close();
        }
            if (syncNeeded) {
                String lastOrgSync = ConfigStore.getInstance(context).getLastOrgSyncAppVersion();
                // When the stored version differs from this string, an organisation refresh runs
                // first and the site fetch runs in its callback. That callback fires whether or
                // not the refresh succeeded.
                if (!lastOrgSync.equals("5.7.4-7ffd340")) {
                    syncOrganisations(
                            context,
                            ignored -> fetchSiteFilterDataAfterSync(context, orgId, ignored)
                    );
                } else {
                    fetchSiteFilterData(context, orgId);
                }
            }

    }

    /**
     * Derives role flags from the first UserAccount for this organisation, then posts a request
     * naming only the fields that role needs. With no account, every flag stays false and only the
     * "sites" field is requested.
     */
    private static void fetchSiteFilterData(Context context, int orgId) {
        Realm mRealm = Realm.getDefaultInstance();
        boolean isSuperAdmin = false;
        boolean isSiteAdmin = false;
        boolean isManager = false;

        List<String> roleList = new ArrayList<>();

        UserAccount userAccount = mRealm.where(UserAccount.class)
                .equalTo("orgId", orgId)
                .findFirst();

        if (userAccount != null) {
            for (int i = 0; i < userAccount.getUserInfo().getRoles().size(); i++) {
                roleList.add(userAccount.getUserInfo().getRoles().get(i).getName());
            }
            isSuperAdmin = roleList.contains("super_admin");
            isSiteAdmin = roleList.contains("site_admin");
            isManager = roleList.contains("manager");
        }
        mRealm.close();
        Log.d(TAG, "updateUserDoorStates: Called From User");

        JSONObject payload = new JSONObject();

        JSONArray jsonArray = new JSONArray();
        // Admins ask for adminOfSites plus sites, non-admin managers for allSites, and everyone
        // else for sites. For example, roles [manager] give fields ["allSites"], while roles
        // [site_admin, manager] give ["adminOfSites", "sites"].
        String key = isSuperAdmin || isSiteAdmin
                ? "sites"
                : isManager ? "allSites" : "sites";
        if(isSuperAdmin||isSiteAdmin) jsonArray.put("adminOfSites");
        jsonArray.put(key);
        try {
            payload.put("fields", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = ConfigStore.getInstance(context).getBaseApiUrl() +
                "/organisationManagement/v3/organisations/" +
                orgId + "/data";

        // These are effectively final copies so the lambda can capture the flags. The handler must
        // read response keys that match the fields requested here.
        boolean finalIsSuperAdmin = isSuperAdmin;
        boolean finalIsSiteAdmin = isSiteAdmin;
        boolean finalIsManager = isManager;
        ApiClient.getInstance(context).postJson(
                url, payload,
                result -> handleSiteFilterResponse(
                        finalIsSuperAdmin, finalIsSiteAdmin, finalIsManager,
                        orgId, result));
    }

    private static void fetchSiteFilterDataAfterSync(Context context, int orgId, Void ignored) {
        fetchSiteFilterData(context, orgId);
    }


    /**
     * Reads the same role-dependent keys that fetchSiteFilterData requested, each array wrapped in
     * an object of the same name, and takes homeSiteId from that object. adminOfSites stays an
     * empty array for non-admins. A failed result or a missing key records no date, so the next
     * non-forced call retries.
     */
    private static void handleSiteFilterResponse(
            boolean isSuperAdmin, boolean isSiteAdmin, boolean isManager,
            int orgId, ApiResult result) {
        if (result.isSuccess()) {
            Log.d(TAG, "updateSiteFilterData: Success Response: " + result.getJson().toString());
            try {
                JSONObject message = result.getJson().getJSONObject("message");
                JSONArray adminOfSites = new JSONArray();
                JSONArray allSites = new JSONArray();
                JSONObject role = null;
                if (isSuperAdmin || isSiteAdmin) {
                    adminOfSites = message.getJSONObject("adminOfSites").getJSONArray("adminOfSites");
                    allSites = message.getJSONObject("sites").getJSONArray("sites");
                    role = message.getJSONObject("sites");
                } else {
                    if (isManager) {
                        allSites = message.getJSONObject("allSites").getJSONArray("allSites");
                        role = message.getJSONObject("allSites");
                    } else {
                        allSites = message.getJSONObject("sites").getJSONArray("sites");
                        role = message.getJSONObject("sites");
                    }
                }
                AccessDataUpdater.updateSiteFilterData(
                        orgId,
                        role.getInt("homeSiteId"),
                        allSites,
                        adminOfSites
                );
                // Record today's date as the last site sync for this organisation
                Date date = new Date();
                String nowDate = new SimpleDateFormat("dd-MM-yyyy").format(date);
                // An existing entry is found before the transaction but modified only inside it,
                // as Realm requires for managed objects. A new entry is unmanaged and is inserted
                // by copyToRealmOrUpdate.
                Realm realm = Realm.getDefaultInstance();
                TermEntry termEntry = realm.where(TermEntry.class)
                        .equalTo("termId", orgId).findFirst();
                realm.beginTransaction();
                try {
                    if (termEntry == null) {
                        termEntry = new TermEntry();
                        termEntry.setTermId(orgId);
                    }
                    termEntry.setTermName(nowDate);
                    realm.copyToRealmOrUpdate(termEntry);
                    realm.commitTransaction();
                } catch (Exception e) {
                    Log.d(TAG, "updateSiteFilterData: Exception: " + e.getMessage());
                    e.printStackTrace();
                    // Rolling back keeps the Realm from being closed while a write transaction is
                    // open.
                    realm.cancelTransaction();
                } finally {
                    realm.close();
                }
            } catch (JSONException e) {
                Log.d(TAG, "updateSiteFilterData: Exception: " + e.getLocalizedMessage());
            }
        }
    }


    /**
     * The callback is invoked after both success and failure, so the chained site fetch always
     * runs. The version marker is saved only when the organisations array parsed without a
     * JSONException.
     */
    private static void handleOrganisationsResponse(Context context, ResultCallback<Void> callback, ApiResult result) {
        if (result.isSuccess()) {
            try {
                JSONArray organisations = result.getJson()
                        .getJSONObject("message")
                        .getJSONArray("organisations");
                // A non-empty list makes sure the SDK session is logged in. An empty list instead
                // logs out the SDK session and signs out the auth manager. In both cases the array
                // is then passed to syncAccessPoints.
                if (organisations.length() > 0) {
                    ensureSessionInitialized(context);
                } else {
                    SmartAccessSession.getInstance(context);
                    SmartAccessSession.smartAccessSdk.getSessionManager().logout();
                    SmartAccessSession.getInstance(context);
                    SmartAccessSession.authManager.signOut();
                }
                AccessDataUpdater.syncAccessPoints(context, organisations);
                ConfigStore.getInstance(context).setLastOrgSyncAppVersion("5.7.4-7ffd340");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        if (callback != null) {
            callback.onResult(null);
        }
    }

    /**
     * Passes the parsed accessPoints array, true and the site id to updateDoorStates. A failed
     * result is ignored and a parse error is only logged.
     */
    private static void handleAccessPointsResponse(int orgId, int siteId, ApiResult result) {
        if (result.isSuccess()) {
            Log.d(TAG, "updateUserDoorStates: Success Response: " + result.getJson().toString());
            try {
                JSONArray accessPoints = result.getJson()
                        .getJSONObject("message")
                        .getJSONArray("accessPoints");
                AccessDataUpdater.updateDoorStates(accessPoints, orgId, true, siteId);
            } catch (JSONException e) {
                Log.d(TAG, "updateUserDoorStates: Exception: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Logs in with the in-memory ID token only when the SDK reports no active session. The
     * application context must implement CognitoConfig, or the cast throws ClassCastException.
     */
    public static void ensureSessionInitialized(Context context) {
        SmartAccessSession.getInstance(context);
        boolean sdkSessionValid = SmartAccessSession.smartAccessSdk.getSessionManager().isLoggedIn();
        if (!sdkSessionValid) {
            SmartAccessSession.getInstance(context).loginWithOauth(
                    ((CognitoConfig) context.getApplicationContext()).getIdTokenFromMemory());
        }
    }





    /**
     * Fetches the organisation list with a GET; the callback may be null, which
     * handleOrganisationsResponse checks before calling it.
     */
    public static void syncOrganisations(Context context, ResultCallback<Void> callback) {
        String url = ConfigStore.getInstance(context).getBaseApiUrl() +
                "/organisationManagement/v3/organisations";
        JSONObject params = new JSONObject();
        Log.d(TAG, " updateApsAndStartBle syncForOrganisation : ");
        ApiClient.getInstance(context).getUrl(
                url,
                result -> handleOrganisationsResponse(context, callback, result)
        );
    }

    /**
     * Uses the v1 access point list endpoint, unlike the v3 endpoints above, and hands the
     * response to handleAccessPointsResponse with the given site id.
     */
    public static void fetchAccessPoints(Context context, int orgId, int siteId) {
        Log.d(TAG, "updateUserDoorStates: Called From User");
        String url = ConfigStore.getInstance(context).getBaseApiUrl() +
                "/organisationManagement/v1/organisations/" +
                orgId + "/accessPoints/getAccessPointList";

        ApiClient.getInstance(context).getUrl(
                url,
                result -> handleAccessPointsResponse(orgId, siteId, result)
        );
    }
}
