package com.mivetix.iride.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.res.Resources;

import com.mivetix.iride.Phone;
import com.mivetix.iride.R;
import com.mivetix.iride.activities.HomeActivity;
import com.mivetix.iride.helper.ConsumerIDs;
import com.mivetix.iride.res.ResourcesStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;

/** J2: with multi-account login on, a wrong password alerts; the right one offers the rider's accounts, and the one picked is used. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MultiAccountLoginTest.MultiAccountLoginOn.class)
public class MultiAccountLoginTest {

    /** This test's setting: the resources answer true for enableMultiAccountLogin (the app ships false). */
    @Implements(Resources.class)
    public static class MultiAccountLoginOn extends ShadowResources {
        /**
         * The Resources this shadow stands in for, so other ids can reach the real values.
         */
        @RealObject
        private Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            // Only the multi-account flag is forced to true. Every other id goes to the real
            // getBoolean through AppValues, so the shadow does not call itself.
            return id == R.bool.enableMultiAccountLogin || reflector(AppValues.class, real).getBoolean(id);
        }
    }

    @ForType(Resources.class)
    interface AppValues {
        @Direct
        boolean getBoolean(int id);
    }

    /** ResourcesStorage keeps what it read for the whole process: the flag is read anew here, and not kept for other tests. */
    @Before
    @After
    public void forgetResourceValues() {
        // The field is set by name at run time, so renaming mValues in ResourcesStorage breaks
        // this only when the test runs.
        ReflectionHelpers.setStaticField(ResourcesStorage.class, "mValues", new HashMap<>());
    }

    /** The account chosen here is not left for other tests. */
    @After
    public void restoreAccount() {
        // Puts back the app's default account, since the pick below is stored as the current
        // account ID.
        ConsumerIDs.updateAccountID(ConsumerIDs.getDefaultAccountID(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void wrongPasswordAlertsThenPickedAccountIsUsed() throws Exception {
        Activity login = Accounts.loginScreen();
        Accounts.type(login, R.id.log_email, Phone.EMAIL);
        Accounts.type(login, R.id.log_password, "wrong-password");
        Accounts.click(login, R.id.button_login);
        Accounts.awaitAlert("Invalid email or password.");

        Accounts.type(login, R.id.log_password, Phone.PASSWORD);
        Accounts.click(login, R.id.button_login);
        // The account picker is an alert with a list; wait until the latest alert has one.
        Accounts.until(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        ShadowAlertDialog accounts = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[]{"Harbor City Cars", "Midtown Corporate Travel"}, accounts.getItems());
        // Item 1 is "Midtown Corporate Travel", the account the test expects to be stored as "12".
        accounts.clickOnItem(1);
        Activity home = Phone.next(login, 15000);
        // Lets the home screen finish starting before the account ID is read.
        Phone.run(1000);
        assertTrue(home instanceof HomeActivity);
        assertEquals("12", ConsumerIDs.getAccountID(home));
    }
}
