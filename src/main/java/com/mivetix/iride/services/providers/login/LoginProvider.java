/*
 * Performs the password login against the API's "login" endpoint and turns the HTTP outcome into
 * either an AuthorizeModel or a LoginException for the caller's Callback. login sends the
 * credentials, client id, account id and a fresh random state. Success is only a 302 redirect
 * whose Location fragment carries an access token and that same state. The anonymous response
 * handler keeps one request state field, shared by the response callbacks, a one-minute timeout
 * runnable and interruptRequest, so once one of them marks the request finished the others report
 * nothing.
 */
package com.mivetix.iride.services.providers.login;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.mivetix.iride.R;
import com.mivetix.iride.helper.ConsumerIDs;
import com.mivetix.iride.helper.UIThread;
import com.mivetix.iride.res.IRideResources;
import com.mivetix.iride.services.http.HttpClientProvider;
import com.mivetix.iride.services.http.HttpRequestContainer;
import com.mivetix.iride.services.http.InterruptResponseHandler;
import com.mivetix.iride.services.http.RequestAction;

import java.net.SocketTimeoutException;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public class LoginProvider
{
    /**
     * One minute in milliseconds (1 × 60 × 1000 = 60,000); onRequestSent waits this long before
     * reporting CONNECT_TIMEOUT.
     */
    private static final int LOGIN_REQUEST_TIMEOUT = 1 * 60 * 1000;
    /**
     * Sent as client_id when the R.string.client_id resource is empty.
     */
    private static final String DEFAULT_CLIENT_ID = "iridemobile";
    private static final String DEFAULT_RESPONSE_TYPE = "token";
    private static final String DEFAULT_GRANT_TYPE = "client_credentials";
    private static final String CLIENT_ID = "client_id";
    private static final String USER_NAME = "Username";
    private static final String PASSWORD = "Password";
    private static final String RESPONSE_TYPE = "response_type";
    private static final String GRANT_TYPE = "grant_type";
    private static final String ACCOUNT_ID = "AccountID";
    private static final String STATE = "state";

    /**
     * Only these three status codes get their own mapping in onFailure; any other positive code
     * becomes AUTHORIZATION_PROCESS_CAN_NOT_BE_PERFORMED.
     */
    private static final int CODE_BAD_GATEWAY = 502;
    private static final int CODE_MOVED_TEMPORARILY = 302;
    private static final int CODE_UNAUTHORIZED = 401;

    private static final char HASH = '#';
    private static final String INVALID_REQUEST = "invalid_request";
    private static final String LOCATION = "Location";

    private static final String TAG = "Login Provider";
    private static final String UNKNOWN_HOST_EXCEPTION = "UnknownHostException";

    private LoginProvider()
    {}

    /**
     * Recognises a failed host lookup by the text "UnknownHostException" in the error message
     * rather than by its type; a null or empty message gives false.
     */
    private static boolean isUnknownHostException(Throwable exception)
    {
        String msg = exception.getMessage();
        if (msg != null && msg.length() > 0)
            if (msg.contains(LoginProvider.UNKNOWN_HOST_EXCEPTION))
                return true;
        return false;
    }

    /**
     * Parses what follows the first '#' of the Location value, so a location ending in
     * "#access_token=abc&state=12345678" yields token "abc" and state "12345678". With no '#', a
     * URL containing "invalid_request" becomes INVALID_REQUEST and any other becomes
     * INVALID_REDIRECT_URL.
     */
    private static AuthorizeModel fromRedirectURL(String url) throws LoginException
    {
        int index = url.indexOf(HASH);
        if (index != -1)
            return AuthorizeModel.fromLine(url.substring(index + 1));
        else
        {
            if (url.contains(INVALID_REQUEST))
                throw new LoginException(LoginException.INVALID_REQUEST);
            else
                throw new LoginException(LoginException.INVALID_REDIRECT_URL);
        }
    }

    /**
     * Receives the outcome of login: the parsed token and state on success, or a LoginException
     * whose code says why it failed.
     */
    public interface Callback
    {
        void onLoginSuccess(AuthorizeModel model);
        void onLoginFailure(LoginException exception);
    }

    /**
     * Returns the RequestAction produced by HttpClientProvider.sendHttpRequest for this container,
     * and callers keep it to interrupt the login.
     */
    public static RequestAction login(final Context context, final String email, final String password, final Callback callback)
    {
        return HttpClientProvider.sendHttpRequest(new HttpRequestContainer()
        {
            @Override
            public RequestAction sendRequest(HttpClientProvider.AsyncHttpClientWrapper client)
            {
                String accountID = ConsumerIDs.getAccountID(context);
                // The state is generated for each request and captured by the handler, so a
                // redirect carrying any other state is rejected below.
                final String state = StateGenerator.generateRandomState();

                RequestParams params = new RequestParams();
                params.put(USER_NAME, email);
                params.put(PASSWORD, password);

                // matches("") is true only for the empty string, so an empty resource falls back
                // to DEFAULT_CLIENT_ID.
                String clientId = context.getResources().getString(R.string.client_id);
                if (clientId != null && !clientId.matches(""))
                    params.put(CLIENT_ID, clientId);
                else
                    params.put(CLIENT_ID, DEFAULT_CLIENT_ID);

                params.put(RESPONSE_TYPE, DEFAULT_RESPONSE_TYPE);
                params.put(GRANT_TYPE, DEFAULT_GRANT_TYPE);
                params.put(ACCOUNT_ID, accountID);
                params.put(STATE, state);

                // Every path in the handler that reports to the callback first sets
                // STATE_FINISHED, so a later response or the timer is ignored.
                return client.get(IRideResources.getApiURL(context) + "login", params, new InterruptResponseHandler()
                {
                    // 0 = waiting for a response, 1 = finished (answered, timed out or interrupted)
                    private int mRequestState;

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                    {
                        // A 2xx answer carries no redirect and therefore no token, so it is
                        // reported as a failure.
                        if (this.mRequestState != RequestAction.STATE_FINISHED)
                        {
                            this.mRequestState = RequestAction.STATE_FINISHED;
                            LoginException exception = new LoginException(LoginException.AUTHORIZATION_PROCESS_CAN_NOT_BE_PERFORMED);
                            callback.onLoginFailure(exception);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                    {
                        if (this.mRequestState != RequestAction.STATE_FINISHED)
                        {
                            this.mRequestState = RequestAction.STATE_FINISHED;
                            LoginException loginException;
                            try
                            {
                                // Transport errors are mapped before the status code is looked at.
                                if (error instanceof ConnectTimeoutException || error instanceof SocketTimeoutException)
                                    throw new LoginException(LoginException.CONNECT_TIMEOUT);
                                else if (LoginProvider.isUnknownHostException(error))
                                    throw new LoginException(LoginException.CONNECTION_PROBLEM);
                                else if (error instanceof HttpHostConnectException)
                                    throw new LoginException(LoginException.CONNECTION_PROBLEM);
                                else
                                {
                                    // The inner catches let the specific LoginExceptions thrown
                                    // below pass through unchanged. Any other exception becomes
                                    // UNHANDLED_EXCEPTION, including the RuntimeException for a
                                    // non-positive status and one raised by a missing headers
                                    // array.
                                    try
                                    {
                                        if (statusCode > 0)
                                        {
                                            String location = null;
                                            switch (statusCode)
                                            {
                                            case CODE_MOVED_TEMPORARILY:
                                                // The access token comes back in the fragment of the redirect location
                                                for (Header header : headers)
                                                    if (header.getName().equals(LOCATION))
                                                    {
                                                        // Only the first header named Location is used,
                                                        // since the branch returns or throws from inside the
                                                        // loop.
                                                        location = header.getValue();
                                                        if (location == null)
                                                            throw new LoginException(LoginException.REDIRECT_URL_NOT_FOUND);

                                                        AuthorizeModel model = LoginProvider.fromRedirectURL(location);
                                                        // The redirect is rejected unless it returns the
                                                        // exact state sent with this request, and a token.
                                                        if (!state.equals(model.getState()) || model.getAccessToken() == null)
                                                            throw new LoginException(LoginException.INVALID_REDIRECT_URL);
                                                        callback.onLoginSuccess(model);

                                                        // Returning here skips the onLoginFailure call at
                                                        // the end of the method.
                                                        return;
                                                    }

                                                // Reached when no header is named exactly
                                                // "Location"; the name comparison is case-sensitive.
                                                throw new LoginException(LoginException.REDIRECT_URL_NOT_FOUND);
                                            case CODE_UNAUTHORIZED:
                                                throw new LoginException(LoginException.INVALID_EMAIL_OR_PASSWORD);
                                            case CODE_BAD_GATEWAY:
                                                throw new LoginException(LoginException.SERVER_NOT_AVAILABLE);
                                            }
                                            throw new LoginException(LoginException.AUTHORIZATION_PROCESS_CAN_NOT_BE_PERFORMED);
                                        }
                                        // A status of zero or below gets no code-based mapping,
                                        // and this RuntimeException is turned into
                                        // UNHANDLED_EXCEPTION by the catch below.
                                        throw new RuntimeException();
                                    }
                                    catch (LoginException exception)
                                    {
                                        throw exception;
                                    }
                                    catch (Exception exception)
                                    {
                                        throw new LoginException(LoginException.UNHANDLED_EXCEPTION);
                                    }
                                }
                            }
                            catch (LoginException exception)
                            {
                                loginException = exception;
                            }

                            callback.onLoginFailure(loginException);
                        }
                    }

                    @Override
                    public void onRequestSent()
                    {
                        // Sending marks the request in process and starts the timeout. If neither
                        // a response callback nor interruptRequest has finished it within 60,000
                        // ms, the runnable reports CONNECT_TIMEOUT.
                        this.mRequestState = RequestAction.STATE_IN_PROCESS;
                        UIThread.postActionDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (mRequestState != RequestAction.STATE_FINISHED)
                                {
                                    mRequestState = RequestAction.STATE_FINISHED;
                                    LoginException exception = new LoginException(LoginException.CONNECT_TIMEOUT);
                                    callback.onLoginFailure(exception);
                                }
                            }
                        }, LOGIN_REQUEST_TIMEOUT);
                    }

                    @Override
                    public void interruptRequest()
                    {
                        // Marks the request finished without reporting anything, so a response or
                        // timeout that arrives afterwards produces no callback.
                        this.mRequestState = RequestAction.STATE_FINISHED;
                    }

                    @Override
                    public boolean isFinished()
                    {
                        // A reported response, a timeout and an interruption all count as
                        // finished.
                        return this.mRequestState == RequestAction.STATE_FINISHED;
                    }
                });
            }
        });
    }
}
