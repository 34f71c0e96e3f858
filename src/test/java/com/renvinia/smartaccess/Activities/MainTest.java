package com.renvinia.smartaccess.Activities;

import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnetro.smartaccess.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.access.ApiClient;
import app.access.ConfigStore;
import app.model.UserAccount;
import app.session.SessionManager;
import app.ui.NoOrganisationFragment;
import io.realm.Realm;

import static com.renvinia.smartaccess.Activities.AppRun.enterPhone;
import static com.renvinia.smartaccess.Activities.AppRun.shown;
import static com.renvinia.smartaccess.Activities.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs A8 and B1: the end of a session, and Main's organisations. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.FreshApp.class)
public class MainTest {
    private final AppRun run = new AppRun();

    @After
    public void stop() {
        run.close();
    }

    private Main signIn(String nationalNumber, String password) {
        Login login = run.launch(Login.class);
        enterPhone(login, nationalNumber);
        run.until("the password step", () -> shown(login, R.id.input_layout_password));
        type(login, R.id.input_password, password);
        login.loginButtonLayout.performClick();
        run.next(Splash.class);
        return run.next(Main.class);
    }

    /** The session dialog on screen, found by its message; other screens' dialogs may open after it. */
    private static Dialog sessionDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            android.widget.TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null && message.getText().toString().contains("session")) return dialog;
        }
        return null;
    }

    /** Waits for the session dialog, dismisses it and checks that Splash opens on wiped data. */
    private void endsOnSplashWiped() {
        run.until("the session dialog", () -> sessionDialog() != null);
        sessionDialog().dismiss();
        run.next(Splash.class);
        run.until("the wipe", () -> Realm.getDefaultInstance().where(UserAccount.class).findAll().isEmpty());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(run.app).getAll().isEmpty());
        assertTrue(run.app.getSharedPreferences("userConfigurationData", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    private void request() {
        ApiClient.getInstance(run.app).getUrl(ConfigStore.getInstance(run.app).getBaseApiUrl() + "/v2/organisationManagement/users/profile", r -> { });
    }

    /** A8: a forced sign-out (the backend refuses the session) ends on Splash, Realm and settings wiped. */
    @Test
    public void forcedSignOut() {
        signIn("9876500005", "User@12345");
        run.backend.refuse("/v2/organisationManagement/users/profile", 401);
        request();
        endsOnSplashWiped();
        assertTrue(run.calls("/userManagement/v1/app/activity") > 0);
    }

    /** A8: a request with an expired session ends on Splash the same way, once; Login then looks the number up again. */
    @Test
    public void expiredSession() {
        signIn("9876500005", "User@12345");
        String key = "CognitoIdentityProvider." + run.app.userPool.getClientId() + ".+919876500005.idToken";
        String expired = "eyJhbGciOiJub25lIn0." + android.util.Base64.encodeToString(
                "{\"sub\":\"sub-0005\",\"exp\":1}".getBytes(), android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP) + ".";
        run.app.getSharedPreferences("CognitoIdentityProviderCache", Context.MODE_PRIVATE).edit().putString(key, expired).commit();
        request();
        endsOnSplashWiped();
        Login login = run.next(Login.class);
        enterPhone(login, "9876500005");
        run.until("the password step", () -> shown(login, R.id.input_layout_password));
        assertNull(sessionDialog());
    }

    /** B1: the switcher changes the organisation that SessionManager gives. */
    @Test
    public void switcherChangesTheOrganisation() {
        run.addMembership("+919876500005", 2, "Riverside Campus");
        Main main = signIn("9876500005", "User@12345");
        RecyclerView list = main.findViewById(R.id.organisationList);
        list.measure(0, 0);
        list.layout(0, 0, 800, 800);
        assertEquals(2, list.getAdapter().getItemCount());
        UserAccount before = SessionManager.getInstance().getUserAccount().getValue();
        int other = before.getOrgId() == 1 ? 1 : 0;
        list.findViewHolderForAdapterPosition(other).itemView.performClick();
        UserAccount after = SessionManager.getInstance().getUserAccount().getValue();
        assertTrue(before.getOrgId() != after.getOrgId());
        assertEquals(after.getName(), main.getTitle().toString());
        assertEquals(String.valueOf(after.getOrgId()), ConfigStore.getInstance(run.app).getCurrentOrgId());
    }

    /** B1: with no organisation Main shows NoOrganisationFragment. */
    @Test
    public void noOrganisation() {
        run.removeMemberships("+919876500005");
        Main main = signIn("9876500005", "User@12345");
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof NoOrganisationFragment);
        assertNull(SessionManager.getInstance().getUserAccount().getValue());
    }
}
