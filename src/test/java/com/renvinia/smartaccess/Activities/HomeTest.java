package com.renvinia.smartaccess.Activities;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelnetro.smartaccess.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.ui.SiteFilterFragment;

import static com.renvinia.smartaccess.Activities.AppRun.enterPhone;
import static com.renvinia.smartaccess.Activities.AppRun.shown;
import static com.renvinia.smartaccess.Activities.AppRun.type;
import static org.junit.Assert.assertEquals;

/** Jobs C1 to C10: the home (sites, doors, dashboard), Settings and Help, run from the start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.FreshApp.class)
public class HomeTest {
    static final String ADMIN = "9876500001", ADMIN_PASSWORD = "Super@1234";
    static final String END_USER = "9876500005", END_USER_PASSWORD = "User@12345";

    private final AppRun run = new AppRun();

    @After
    public void stop() {
        run.close();
    }

    Main signIn(String nationalNumber, String password) {
        Login login = run.launch(Login.class);
        enterPhone(login, nationalNumber);
        run.until("the password step", () -> shown(login, R.id.input_layout_password));
        type(login, R.id.input_password, password);
        login.loginButtonLayout.performClick();
        run.next(Splash.class);
        return run.next(Main.class);
    }

    static Fragment home(Main main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static List<String> tabs(Main main) {
        TabLayout tabs = home(main).getView().findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    /** The names on the access point list now shown. */
    static List<String> doors(Main main) {
        RecyclerView list = main.findViewById(R.id.barrierList);
        List<String> names = new ArrayList<>();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.barrierName)).getText().toString());
        }
        return names;
    }

    /** C1: the site picker changes the access points shown; the Dashboard tab is there for an admin. */
    @Test
    public void sitePickerAndDashboardTab() {
        Main main = signIn(ADMIN, ADMIN_PASSWORD);
        run.until("the home", () -> home(main) instanceof SiteFilterFragment && home(main).getView() != null);
        run.until("the site picker", () -> shown(main, R.id.llSiteSection) && doors(main).size() == 2);
        assertEquals(List.of("Access Points", "Dashboard"), tabs(main));
        assertEquals(List.of("North Main Entrance", "North Server Room"), doors(main));
        Spinner sites = main.findViewById(R.id.spSite);
        assertEquals("North Tower (Homesite)", sites.getSelectedItem().toString());
        run.until("the other site offered", () -> sites.getAdapter().getCount() == 2);
        sites.setSelection(1);
        run.until("the other site's doors", () -> doors(main).equals(List.of("South Lobby Gate")));
    }
}
