package com.renvinia.smartaccess.Activities;

import com.pelnetro.smartaccess.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

/** Job A7: the terms screen shows the shipped terms. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.FreshApp.class)
public class TermsAndConditionsTest {
    @Test
    public void showsTheTerms() {
        TermsAndConditions terms = Robolectric.setupActivity(TermsAndConditions.class);
        assertTrue(AppRun.text(terms, R.id.tvTermsAndConditionsDoc).startsWith("Terms and Conditions\n"));
    }
}
