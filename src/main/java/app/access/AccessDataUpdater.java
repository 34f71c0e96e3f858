/*
 * Keeps the default Realm database in step with server data: organisations and the user, access
 * points grouped per organisation, door states, site filters and the local wipe that precedes a
 * fresh login sync. Each public method opens its own default instance, does all its writes inside
 * one transaction and closes the instance before returning. clearRealmData can also run inside a
 * transaction that a caller on the same thread already holds, and saveUserOrganisations relies on
 * this. Most methods log and swallow failures after cancelling. saveUserOrganisations and
 * clearRealmData rethrow, and syncAccessPoints ends by asking the session to poll access.
 */
package app.access;

import android.content.Context;
import android.util.Log;

import model.AccessPointState;
import com.google.gson.internal.bind.DateTypeAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.model.AccessPoint;
import app.model.BarrierAccess;
import app.model.DailyStatus;
import app.model.DoorState;
import app.model.IdNamePair;
import app.model.Notification2;
import app.model.OrgUnit;
import app.model.PendingEvent;
import app.model.Roster;
import app.model.User;
import app.model.UserAccount;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessDataUpdater {
    private static final String TAG = "i0";

    /**
     * Replaces every stored AccessPoint and reattaches fresh lists to each UserAccount by
     * organisation id, all in one transaction. Any exception, including a non-numeric orgId
     * reaching Integer.parseInt, cancels everything, so the earlier delete is rolled back too.
     */
    public static void addAccessPoints(List<AccessPointState> accessPoints) {
        Realm myRealm = getRealm();
        myRealm.beginTransaction();
        RealmList<AccessPoint> accessPointList;
        Log.d(TAG, "addAccessPoints : size : " + accessPoints.size());
        try {
            // Wipes all access points up front so that points no longer in the response do not
            // survive. The grouped lists below rebuild the full set.
            myRealm.delete(AccessPoint.class);
            // Groups by organisation id as a string. An access point listing orgIds "3" and "7"
            // becomes two separate AccessPoint objects, one in each org's list.
            HashMap<String, RealmList<AccessPoint>> accessPointMap = new HashMap<>();
            for (AccessPointState accessPointAdventor : accessPoints) {
                Log.d(TAG, "accessPoint : " + accessPointAdventor.accessPointId + " : " + accessPointAdventor.name);
                for (String orgId : accessPointAdventor.orgIds) {
                    Log.d(TAG, "orgId : " + orgId);
                    if (accessPointMap.get(orgId) == null) {
                        accessPointMap.put(orgId, new RealmList<AccessPoint>());
                    }
                    accessPointMap.get(orgId).add(new AccessPoint(accessPointAdventor));
                }
            }
            // Gives every stored account an entry, empty if the response named none of its access
            // points, so updateAccessPoints below also clears organisations that lost all their
            // points.
            for (UserAccount userAccount : myRealm.where(UserAccount.class).findAll()) {
                accessPointList = accessPointMap.get(String.valueOf(userAccount.getOrgId()));
                if (accessPointList == null) {
                    accessPointMap.put(String.valueOf(userAccount.getOrgId()), new RealmList<AccessPoint>());
                }
            }
            for (String orgId : accessPointMap.keySet()) {
                UserAccount userAccount = myRealm.where(UserAccount.class).equalTo("orgId", Integer.parseInt(orgId)).findFirst();
                // Organisation ids in the response with no matching local account are skipped.
                if (userAccount == null) continue;
                accessPointList = accessPointMap.get(orgId);
                userAccount.updateAccessPoints(accessPointList);
                myRealm.copyToRealmOrUpdate(userAccount);
            }
            myRealm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            myRealm.cancelTransaction();
        } finally {
            myRealm.close();
        }
    }

    /**
     * Rebuilds local state from a login-style payload holding "user" and "organisations". It wipes
     * most tables, stores the user and each account, and seeds a DailyStatus from each account's
     * latestAttendanceRecord. Any failure cancels the transaction and is rethrown to the caller.
     */
    public static void saveUserOrganisations(Context context, JSONObject jsonUserAccountsData) throws JSONException {
        DateTypeAdapter dateTypeAdapter = new DateTypeAdapter();
        // The adapter is registered for java.sql.Date, as imported here. Other Date fields use the
        // pattern, whose trailing Z expects a numeric zone such as +0000.
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, dateTypeAdapter).setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
        // Both JSON lookups happen before the transaction opens, so a payload missing
        // "organisations" or "user" throws without touching the database.
        JSONArray userAccounts = jsonUserAccountsData.getJSONArray("organisations");
        User user = gson.fromJson(jsonUserAccountsData.get("user").toString(), User.class);
        Realm myRealm = getRealm();
        myRealm.beginTransaction();
        try {
            // Runs inside this method's open transaction: on the same thread the default instance
            // is shared, so clearRealmData sees the transaction and leaves committing to this
            // method.
            clearRealmData();
            myRealm.copyToRealm(user);
            for(int i=0; i<userAccounts.length(); i++) {
                JSONObject jsonAccountData = userAccounts.getJSONObject(i);
                Log.i(TAG, jsonAccountData.getString("name") + " : " + jsonAccountData.toString());
                UserAccount userAccount = gson.fromJson(jsonAccountData.toString(), UserAccount.class);
                myRealm.copyToRealm(userAccount);
                if (!jsonAccountData.isNull("latestAttendanceRecord")) {
                    JSONObject latestAttendanceRecord = jsonAccountData.getJSONObject("latestAttendanceRecord");
                    if (latestAttendanceRecord.has("forDate")) {
                        // Rewrites a trailing "Z" to "+0000" so the value fits the Z zone pattern:
                        // "...T10:00:00.000Z" becomes "...T10:00:00.000+0000".
                        latestAttendanceRecord.put("forDate", latestAttendanceRecord.getString("forDate").replaceAll("Z$", "+0000"));
                    }
                    DailyStatus dailyStatus = gson.fromJson(latestAttendanceRecord.toString(), DailyStatus.class);
                    dailyStatus.setOrganisationId(userAccount.getOrgId());
                    DailyStatus dailyStatusPrevious = myRealm.where(DailyStatus.class).equalTo("organisationId", userAccount.getOrgId()).findFirst();
                    // clearRealmData keeps DailyStatus rows, so an existing record for this
                    // organisation wins and the incoming one is dropped.
                    if (dailyStatusPrevious == null) {
                        myRealm.copyToRealmOrUpdate(dailyStatus);
                    }
                }
                Log.i(TAG, "Organisation:" + gson.toJson(userAccount));
            }
            myRealm.commitTransaction();
        } catch (Exception e) {
            // The check guards against the transaction having already ended before the failure.
            if (myRealm.isInTransaction()) {
                myRealm.cancelTransaction();
            } else {
                Log.w(TAG, "Could not cancel transaction, not currently in a transaction.");
            }

            // bubble up the exception
            throw e;
        } finally {
            myRealm.close();
        }
    }

    /**
     * Deletes every model class in the default configuration except the five kept below:
     * PendingEvent, BarrierAccess, DailyStatus, Notification2 and IdNamePair. It joins a caller's
     * open transaction if one exists and otherwise opens and commits its own.
     */
    public static void clearRealmData() {
        Realm realm = getRealm();
        boolean existingTransaction = realm.isInTransaction();

        if (!existingTransaction) {
            realm.beginTransaction();
        }

        try {
            RealmConfiguration configuration = realm.getConfiguration();
            for (Class _class : configuration.getRealmObjectClasses()) {
                if (_class != PendingEvent.class 
                        && _class != BarrierAccess.class 
                        && _class != DailyStatus.class 
                        && _class != Notification2.class
                        && _class != IdNamePair.class) {
                    realm.delete(_class);
                }
            }

            if (!existingTransaction) {
                realm.commitTransaction();
            }
        } catch (Exception e) {
            // Only a transaction this method opened is cancelled here. A caller's transaction is
            // left for the caller to cancel when it catches the rethrown exception.
            if (!existingTransaction) {
                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                } else {
                    Log.w(TAG, "Could not cancel transaction, not currently in a transaction.");
                }
            }

            // bubble up the exception
            throw e;
        } finally {
            realm.close();
        }
    }

    /**
     * Every caller closes the instance it gets from here in its own cleanup.
     */
    private static Realm getRealm() {
        return Realm.getDefaultInstance();
    }

    /**
     * Treats each response item as a UserAccount. It first deletes stored accounts whose orgId
     * appears in no item, then upserts every item. Once it has committed and closed, it triggers
     * an access poll, so the poll reads the new data.
     */
    public static void syncAccessPoints(Context context, JSONArray accessPointsResponse) {
        Realm myRealm = getRealm();
        Gson gson = new Gson();
        myRealm.beginTransaction();
        List<UserAccount> orgs = new ArrayList<>();
        for (UserAccount accountListItem : myRealm.where(UserAccount.class).findAll()) {
            int orgPresentInAccessPointResponse = 0;
            for (int i = 0; i < accessPointsResponse.length(); i++) {
                JSONObject accessPoint;
                try {
                    // An item that is not an object or lacks "orgId" is logged and skipped, so it
                    // can never count as a match.
                    accessPoint = accessPointsResponse.getJSONObject(i);
                    if (accountListItem.getOrgId() == accessPoint.getInt("orgId")) {
                        orgPresentInAccessPointResponse = 1;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (orgPresentInAccessPointResponse == 0) {
                accountListItem.deleteFromRealm();
            }
        }

        for (int i = 0; i < accessPointsResponse.length(); i++) {
            JSONObject accessPointListItem;
            try {
                accessPointListItem = accessPointsResponse.getJSONObject(i);
                String accessPointJson = accessPointListItem.toString();
                // Upserts by the UserAccount primary key. An item Gson cannot parse is logged and
                // skipped while the rest still apply.
                UserAccount updatedAccessPoint = gson.fromJson(accessPointJson, UserAccount.class);
                myRealm.copyToRealmOrUpdate(updatedAccessPoint);
            } catch (JSONException | JsonParseException e) {
                e.printStackTrace();
            }
        }
        myRealm.commitTransaction();
        myRealm.close();

        SmartAccessSession.getInstance(context).pollAccess();
    }

    /**
     * Upserts one DoorState per response item and, when the user counts as suspended, stamps
     * lastUpdate on the accounts of organisation userInfoId. A non-zero reqID replaces the
     * isSusended argument with a check against the stored user.
     */
    public static void updateDoorStates(JSONArray accessPointDoorState, int userInfoId, boolean isSusended, int reqID) {
        Realm realm = getRealm();
        // The query runs before the transaction opens, but its results stay live, so the
        // setLastUpdate calls below are written in the transaction.
        List<UserAccount> currentUserAccess = realm.where(UserAccount.class).findAll();
        realm.beginTransaction();
        try {
            for (int i = 0; i < accessPointDoorState.length(); i++) {
                try {
                    // accessPointId arrives as a string, for example "12", which becomes 12. A
                    // non-numeric value is not a JSONException, so it reaches the outer catch and
                    // cancels every door state in this call.
                    int accessPointId = Integer.parseInt(accessPointDoorState.getJSONObject(i).getString("accessPointId"));
                    String doorStates = accessPointDoorState.getJSONObject(i).getString("doorState");
                    // Boolean.parseBoolean yields true only for "true" in any letter case, so any
                    // other text counts as false.
                    boolean showDoorStates = Boolean.parseBoolean(accessPointDoorState.getJSONObject(i).getString("showDoorState"));
                    String doorStatesWarningText = accessPointDoorState.getJSONObject(i).getString("doorStatesWarningText");
                    DoorState doorState = new DoorState(accessPointId, doorStates, showDoorStates, doorStatesWarningText);
                    realm.copyToRealmOrUpdate(doorState);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (reqID != 0) {
                // first(null) returns null when no User is stored. The call on it then throws, and
                // the outer catch cancels the whole transaction.
                User u = realm.where(User.class).findAll().first(null);
                // With reqID 5 and a stored user id of 5, the user is not suspended. With any
                // other stored id, the user is.
                if (u.getId() != reqID) {
                    isSusended = true;
                } else {
                    isSusended = false;
                }
            }
            if (isSusended) {
                for (int i = 0; i < currentUserAccess.size(); i++) {
                    if (currentUserAccess.get(i).getOrgId() == userInfoId) {
                        currentUserAccess.get(i).setLastUpdate(new java.util.Date());
                    }
                }
            }
            realm.commitTransaction();
        } catch (Exception e) {
            Log.d(TAG, "updateDoorStates: Exception: " + e.getMessage());
            e.printStackTrace();
            realm.cancelTransaction();
        } finally {
            realm.close();
        }
    }

    /**
     * Rebuilds the Roster and OrgUnit rows for one organisation from the site and admin-of-site
     * arrays. The old rows are deleted first, inside the same transaction, so a failure in the try
     * block restores them.
     */
    public static void updateSiteFilterData(int userInfoId, int homeSite, JSONArray siteList, JSONArray adminOfSiteList) {
        Log.d(TAG, "updateSiteFilterData:: TOP");
        Realm realm = getRealm();
        realm.beginTransaction();

        // The Roster's "index" field holds the organisation id here, the same value the OrgUnit
        // query matches on orgId.
        RealmResults<Roster> siteFilterData = realm.where(Roster.class).equalTo("index", userInfoId).findAll();
        siteFilterData.deleteAllFromRealm();

        RealmResults<OrgUnit> siteInfos = realm.where(OrgUnit.class).equalTo("orgId", userInfoId).findAll();
        siteInfos.deleteAllFromRealm();

        try {
            Log.d(TAG, "updateSiteFilterData:: ");

            int id;
            String name = "";
            RealmList<OrgUnit> siteListData = new RealmList<>();
            RealmList<OrgUnit> adminOfSiteListData = new RealmList<>();

            for (int i = 0; i < siteList.length(); i++) {
                try {
                    id = siteList.getJSONObject(i).getInt("id");
                    name = siteList.getJSONObject(i).getString("name");

                    siteListData.add(new OrgUnit(userInfoId, id, name));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            for (int i = 0; i < adminOfSiteList.length(); i++) {
                try {
                    id = adminOfSiteList.getJSONObject(i).getInt("id");
                    name = adminOfSiteList.getJSONObject(i).getString("name");

                    adminOfSiteListData.add(new OrgUnit(userInfoId, id, name));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Saving the Roster also stores the OrgUnit objects held in its two lists.
            Roster siteFilterData2 = new Roster(userInfoId, homeSite, siteListData, adminOfSiteListData);
            realm.copyToRealmOrUpdate(siteFilterData2);

            realm.commitTransaction();
        } catch (Exception e) {
            Log.d(TAG, "updateSiteFilterData: Exception: " + e.getMessage());
            e.printStackTrace();
            realm.cancelTransaction();
        } finally {
            realm.close();
        }
    }

    /**
     * Sets only the doorState text on an existing DoorState. An unknown accessPointId changes
     * nothing, and the empty transaction is still committed.
     */
    public static void updateAccessPointDoorState(int accessPointId, String accessPointDoorState, int userInfoId) {
        Realm realm = getRealm();
        List<UserAccount> currentUserAccess = realm.where(UserAccount.class).findAll();
        realm.beginTransaction();
        try {
            Log.d(TAG, "updateDoorStates: AccessPointDoorState: " + accessPointDoorState);
            DoorState doorState = realm.where(DoorState.class).equalTo("accessPointId", accessPointId).findFirst();
            if (doorState != null) {
                doorState.setDoorState(accessPointDoorState);
                realm.copyToRealmOrUpdate(doorState);
            }
            realm.commitTransaction();
        } catch (Exception e) {
            Log.d(TAG, "updateDoorStates: Exception: " + e.getMessage());
            e.printStackTrace();
            realm.cancelTransaction();
        } finally {
            realm.close();
        }
    }
}
