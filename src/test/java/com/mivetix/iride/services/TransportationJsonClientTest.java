/*
 * Tests the app's HTTP client against the backend's replacement: logging in, logging in again
 * after the backend expires its tokens, sending names in other scripts, parsing an error redirect,
 * and handling a reply that is not JSON. Callbacks run on the main looper, so each test captures
 * results in a one-slot array or a list and advances phone time with Phone.run in bounded loops
 * until a result arrives. login clears Global.authorizeModel first, so a failed login can be told
 * apart by the model staying null.
 */
package com.mivetix.iride.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.mivetix.iride.Phone;
import com.mivetix.iride.helper.Global;
import com.mivetix.iride.res.IRideResources;
import com.mivetix.iride.services.TransportationJsonResponseHandler.TransportationCallback;
import com.mivetix.iride.services.http.HttpClientProvider;
import com.mivetix.iride.services.http.HttpRequestContainer;
import com.mivetix.iride.services.http.InternalJsonResponseHandler;
import com.mivetix.iride.services.http.RequestAction;
import com.mivetix.iride.services.providers.login.AuthorizeCallback;
import com.mivetix.iride.services.providers.login.AuthorizeModel;
import com.mivetix.iride.services.providers.login.LoginException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The login against the backend's replacement, and the login again on "Unauthorized Access", through the app's own client. */
@RunWith(RobolectricTestRunner.class)
public class TransportationJsonClientTest {

    /**
     * outcome holds "ok" or the LoginException from the login callback. It is a one-slot array so
     * the anonymous callback can write to it, and it stays null until a callback runs.
     */
    private final Object[] outcome = new Object[1];

    private void login(String password) throws Exception {
        Phone.backend();
        // The model is cleared so the null check in wrongPasswordFails proves that the failed
        // login set no model, and not that an earlier one was kept.
        Global.authorizeModel = null;
        TransportationJsonClient.login(RuntimeEnvironment.getApplication(), Phone.EMAIL, password,
                new AuthorizeCallback() {
                    @Override
                    public void onFailure(LoginException exception) {
                        outcome[0] = exception;
                    }

                    @Override
                    public void onSuccess() {
                        outcome[0] = "ok";
                    }
                });
        // The loop waits at most 100 rounds of 100 ms, about 10 s, and stops as soon as a callback
        // has run. On timeout outcome stays null.
        for (int i = 0; i < 100 && outcome[0] == null; i++) {
            Phone.run(100);
        }
    }

    @Test
    public void aCallWithAnExpiredTokenLogsInAgainAndSucceeds() throws Exception {
        login(Phone.PASSWORD);
        // The old token is kept so the test can later show that a new one replaced it.
        String expired = Global.authorizeModel.getAccessToken();
        // Once the tokens are expired, the profile call is refused first and the client has to log
        // in again before it succeeds.
        Phone.backend().expireTokens();
        final JSONObject[] profile = new JSONObject[1];
        TransportationJsonClientUsage.getProfile(RuntimeEnvironment.getApplication(), new TransportationCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                profile[0] = data;
            }
        });
        // If no reply arrives within the bound, profile[0] stays null and the getString below
        // throws.
        for (int i = 0; i < 100 && profile[0] == null; i++) {
            Phone.run(100);
        }
        assertEquals(Phone.EMAIL, profile[0].getString("Email"));
        // A different token proves the client logged in again and didn't reuse the expired one.
        assertNotEquals(expired, Global.authorizeModel.getAccessToken());
    }

    @Test
    public void wrongPasswordFails() throws Exception {
        login("wrong-password");
        assertNotNull(outcome[0]);
        // The exact class is checked, not a subclass.
        assertEquals(LoginException.class, outcome[0].getClass());
        assertNull(Global.authorizeModel);
    }

    /** A name in another script arrives at the backend as typed. */
    @Test
    public void aNonLatinNameArrivesAsTyped() throws Exception {
        login(Phone.PASSWORD);
        final JSONObject[] profile = new JSONObject[1];
        // The names use non-ASCII letters, so any step of the round trip that drops or replaces
        // them makes the check below fail.
        TransportationJsonClientUsage.updateProfile(RuntimeEnvironment.getApplication(), "Дмитрий", "Łukasz",
                "2125550100", Phone.EMAIL, new TransportationCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        profile[0] = data;
                    }
                });
        for (int i = 0; i < 100 && profile[0] == null; i++) {
            Phone.run(100);
        }
        assertEquals("Дмитрий", profile[0].getString("FirstName"));
        assertEquals("Łukasz", profile[0].getString("LastName"));
    }

    /** A redirect that carries the state but no token (an error redirect) gives no token. */
    @Test
    public void aRedirectWithoutATokenGivesNone() {
        // fromLine reads a query-style line of key=value pairs joined by '&'.
        AuthorizeModel model = AuthorizeModel.fromLine("error=access_denied&state=12345678");
        assertNull(model.getAccessToken());
        assertEquals("12345678", model.getState());
    }

    /** A reply that is not JSON is one success, with no timeout failure after it. */
    @Test
    public void aReplyThatIsNotJsonIsOneSuccess() throws Exception {
        Phone.backend();
        final List<String> results = new ArrayList<String>();
        // This is a raw GET to the server's "legal" path, bypassing TransportationJsonClientUsage,
        // so the handler itself is what gets tested.
        HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {
            @Override
            public RequestAction sendRequest(HttpClientProvider.AsyncHttpClientWrapper client) {
                return client.get(IRideResources.getServerURL(RuntimeEnvironment.getApplication()) + "legal",
                        new InternalJsonResponseHandler() {
                            @Override
                            public void onSuccess(String response) {
                                results.add("success");
                            }

                            @Override
                            public void onFailure(String message) {
                                results.add(message);
                            }
                        }.toAsyncHandler(2000));
            }
        });
        // 4000 ms of phone time is twice the 2000 the handler is built with, so any late failure
        // has time to arrive.
        Phone.run(4000);
        // Exactly one entry is required, so a success followed by a failure message also fails the
        // test.
        assertEquals(Arrays.asList("success"), results);
    }
}
