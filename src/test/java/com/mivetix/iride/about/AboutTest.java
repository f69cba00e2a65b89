/*
 * Each test starts from the logged-in home screen with About opened by the setup method, clicks
 * one control, and checks either the intent the app asked the system to start or what the screen
 * shows. Phone.home resets the backend's data and the app's session for every new test
 * application, so the tests do not depend on each other's order.
 */
package com.mivetix.iride.about;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.mivetix.iride.Phone;
import com.mivetix.iride.R;
import com.mivetix.iride.activities.LegalActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J33-J35: About from the menu (call and e-mail the company, legal terms) and the menu's version. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /** The company's contacts in the backend's config (stubs/server/resources/backend-data.json). */
    private static final String PHONE = "2125550100", EMAIL = "dispatch@harborcitycars.example";

    private Activity home;

    @Before
    public void openAbout() throws Exception {
        home = Phone.home();
        click(R.id.menu_link_about);
    }

    /**
     * Looks the id up in the whole window, then gives the main thread 300 ms so the click's posted
     * work runs before the test reads its effect.
     */
    private void click(int id) throws Exception {
        home.getWindow().getDecorView().findViewById(id).performClick();
        Phone.run(300);
    }

    @Test
    public void callDispatchDialsCompanyPhone() throws Exception {
        click(R.id.buttonCallDispatch);
        // getNextStartedActivity hands over the oldest recorded intent and removes it; if none was
        // started this is null and the next line fails with a NullPointerException.
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + PHONE, dial.getDataString());
    }

    @Test
    public void emailSupportWritesToCompanyAddress() throws Exception {
        click(R.id.buttonEmailDispatch);
        // The started intent wraps the mail intent in its EXTRA_INTENT extra, as a chooser does,
        // so the checks read that inner intent.
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(EMAIL, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Customer Support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void withoutMailAppTheUserIsTold() throws Exception {
        // With activity checking on, starting an intent that no installed activity handles throws
        // ActivityNotFoundException; no mail app is installed here, so the app shows its alert
        // instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(R.id.buttonEmailDispatch);
        assertEquals("Can not find email client",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void menuShowsManifestVersion() {
        TextView version = (TextView) home.getWindow().getDecorView().findViewById(R.id.textVersion);
        assertEquals("V 1.0", version.getText().toString());
    }

    @Test
    public void legalLoadsTheLegalPath() throws Exception {
        click(R.id.buttonLegal);
        // The cast fails if the click started an activity other than LegalActivity.
        LegalActivity legal = (LegalActivity) Phone.follow(home);
        String url = shadowOf((WebView) legal.findViewById(R.id.web_view)).getLastLoadedUrl();
        // The loaded URL must equal the legal_path string exactly, with nothing put in front of
        // it.
        assertEquals(home.getString(R.string.legal_path), url);
    }
}
