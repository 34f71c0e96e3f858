package app.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.model.DailyStatus;
import app.model.User;
import app.model.UserAccount;
import io.realm.Realm;
import io.realm.RealmResults;

@RunWith(RobolectricTestRunner.class)
// The job needs no Application of its own (the manifest's CognitoConfig starts the whole app).
@Config(application = android.app.Application.class)
public class AccessDataUpdaterTest {

    // The organisations reply as Splash hands it on: the signed-in user plus message.organisations.
    private static final String REPLY = "{\"user\":{\"id\":7,\"name\":\"Asha Rao\",\"phone\":\"+910000000000\"},"
            + "\"organisations\":["
            + "{\"orgId\":11,\"name\":\"North Office\",\"type\":\"company\",\"userRole\":\"super_admin\","
            + "\"privileges\":[\"visitor\"],"
            + "\"accessPoints\":[{\"id\":501,\"name\":\"Main Door\",\"deviceTags\":[\"1001\"],"
            + "\"organisationIds\":[\"11\"],\"siteId\":3,\"siteName\":\"HQ\"}],"
            + "\"latestAttendanceRecord\":{\"forDate\":\"2024-05-02T09:15:00.000Z\",\"currentStatus\":\"in\"}},"
            + "{\"orgId\":12,\"name\":\"South Office\",\"type\":\"company\",\"userRole\":\"end_user\","
            + "\"accessPoints\":[],\"latestAttendanceRecord\":null}]}";

    @Test
    public void savedOrganisationsAreReadBackAsTheScreensReadThem() throws Exception {
        AccessDataUpdater.saveUserOrganisations(RuntimeEnvironment.getApplication(), new JSONObject(REPLY));
        // A second reply replaces the first instead of adding to it.
        AccessDataUpdater.saveUserOrganisations(RuntimeEnvironment.getApplication(), new JSONObject(REPLY));

        Realm realm = Realm.getDefaultInstance();
        RealmResults<UserAccount> accounts = realm.where(UserAccount.class).findAll();
        assertEquals(2, accounts.size());
        UserAccount north = realm.where(UserAccount.class).equalTo("orgId", 11).findFirst();
        assertEquals("North Office", north.getName());
        assertEquals(1, north.getAccessPoints().size());
        assertEquals("Main Door", north.getAccessPoints().get(0).getName());
        assertEquals(3, north.getAccessPoints().get(0).getSiteId());
        assertTrue(realm.where(UserAccount.class).equalTo("orgId", 12).findFirst().getAccessPoints().isEmpty());

        assertEquals("Asha Rao", realm.where(User.class).findFirst().getName());
        DailyStatus status = realm.where(DailyStatus.class).equalTo("organisationId", 11).findFirst();
        assertNotNull(status.getForDate());
        assertEquals(1, realm.where(DailyStatus.class).findAll().size());
    }
}
