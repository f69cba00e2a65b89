package com.mivetix.iride.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.mivetix.iride.Phone;
import com.mivetix.iride.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Launches the app on the welcome screen. Its login button starts invisible; after two seconds of
 * run time the header, login and register buttons must be visible. Tapping login must start
 * LoginActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void launcherShowsLoginThatOpensTheLoginScreen() throws Exception {
        Activity welcome = Phone.launch();
        assertTrue(welcome instanceof WelcomeActivity);
        View login = welcome.findViewById(R.id.button_login);
        assertEquals(View.INVISIBLE, login.getVisibility());

        Phone.run(2000);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.header).getVisibility());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.button_register).getVisibility());

        // Only the intent the tap started is checked; the login screen itself is not created.
        login.performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }
}
