/*
 * Sends HTTP requests to the API through HttpClientProvider, adding an access token and state from
 * a process-wide authorization model as query parameters, and logs in on demand when no model is
 * held. Each public verb method wraps its request in a RequestContainer whose invokeRequest picks
 * the HTTP verb. It then hands the container to checkRequest or checkRequestNOAPI, which chooses
 * one of three paths: send at once when a model exists, queue a runnable while a login is under
 * way, or start a login from the saved session credentials and then send and drain the queue. The
 * static fields mAuthorizeModel, mQueue and mAuthorization hold that shared state across all
 * calls. postNoAuth and sendPostRequest skip this authorization path and send straight through
 * HttpClientProvider.
 */
package com.mivetix.iride.services;

import android.content.Context;
import android.text.format.Time;

import com.loopj.android.http.RequestParams;
import com.mivetix.iride.helper.ConsumerIDs;
import com.mivetix.iride.helper.DeviceInfo;
import com.mivetix.iride.helper.Global;
import com.mivetix.iride.helper.SessionManager;
import com.mivetix.iride.res.IRideResources;
import com.mivetix.iride.services.http.HttpClientProvider;
import com.mivetix.iride.services.http.HttpRequestContainer;
import com.mivetix.iride.services.http.InterruptResponseHandler;
import com.mivetix.iride.services.http.RequestAction;
import com.mivetix.iride.services.providers.ConfigProvider;
import com.mivetix.iride.services.providers.login.AuthorizeCallback;
import com.mivetix.iride.services.providers.login.AuthorizeModel;
import com.mivetix.iride.services.providers.login.LoginException;
import com.mivetix.iride.services.providers.login.LoginProvider;
import com.mivetix.iride.services.providers.logout.LogoutProvider;

import java.util.LinkedList;
import java.util.Queue;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class TransportationJsonClient
{
	private static final String		TAG						    = "Transportation JSON Client";
	/**
	 * Page name that sendPostRequest appends to the API base URL.
	 */
	private static final String		API_PAGE				    = "getPriceAPISubmit.php";

	/**
	 * Content type passed with every JSON body that the JSONObject overloads send.
	 */
	private static final String		JSON_CONTENT_TYPE	    = "application/json; charset=UTF-8";

    /**
     * Model from the last successful login; while it is null, checkRequest and checkRequestNOAPI
     * start or wait for a login instead of sending. It is set in login's success path and cleared
     * by logout and destroyAuthorizeModel.
     */
    private static AuthorizeModel   mAuthorizeModel         = null;
    /**
     * Requests made while a login is under way, stored as runnables; the login success path drains
     * them in FIFO order, and logout discards them.
     */
    private static Queue<Runnable>  mQueue                  = new LinkedList<Runnable>();
    /**
     * True from the moment checkRequest or checkRequestNOAPI starts a login until that login
     * succeeds, fails or is interrupted; while true, new requests are queued rather than starting
     * a second login.
     */
    private static boolean          mAuthorization          = false;

    /**
     * Returns null when no login has succeeded since the model was last cleared.
     */
    public static AuthorizeModel getmAuthorizeModel()
    {
        return mAuthorizeModel;
    }

    /**
     * Clears only the model, leaving mQueue and mAuthorization untouched, so the next authorized
     * request logs in again from the saved session.
     */
    public static void destroyAuthorizeModel()
    {
        mAuthorizeModel = null;
    }

    /**
	 * Perform the logout
	 */
	public static void logout()
	{
        // Queued runnables are dropped, so requests waiting on a login are never sent;
        // mAuthorization is not reset here.
        mAuthorizeModel = null;
        mQueue.clear();
	}

	/**
	 * Perform the login
	 * 
	 * @param context		the application context
	 * @param username		username
	 * @param password	    password
	 * @param callback		the authorization callback
	 */
	public static RequestAction login(final Context context, final String username, final String password, final AuthorizeCallback callback)
	{
		// Returns a composite action whose mCurrentAction first points at the login request and is
		// replaced by the config request once login succeeds, so interruptRequest and
		// isRequestFinished always act on the step currently running.
		return new RequestAction()
        {
            private RequestAction mCurrentAction;
            {
                // The instance initializer runs during construction, so the login request starts
                // as soon as login() is called, before the action is returned.
                mCurrentAction = LoginProvider.login(context, username, password, new LoginProvider.Callback()
                {
                    @Override
                    public void onLoginSuccess(AuthorizeModel model)
                    {
                        // The model is stored, and mirrored into Global, before the config
                        // request, so it stays set even if the config step later fails.
                        mAuthorizeModel = model;
                        Global.authorizeModel = mAuthorizeModel;
                        String accountID = ConsumerIDs.getAccountID(context);
                        // Records when the config was last requested.
                        Global.lastObtainConfig = new Time();
                        Global.lastObtainConfig.setToNow();
                        // The second step fetches the account's config; its result supplies the
                        // user ID saved with the session below.
                        mCurrentAction = ConfigProvider.obtainConfig(context, accountID, new ConfigProvider.Callback()
                        {
                            private static final String USER_ID = "UserID";
                            @Override
                            public void onSuccess(JSONObject config)
                            {
                                SessionManager sessionManager = new SessionManager(context);

                                try
                                {
                                    // getString throws when the UserID key is absent; that
                                    // exception, and any thrown by the three calls below including
                                    // callback.onSuccess, is passed to onFailure and reported as a
                                    // LoginException.
                                    String userID = config.getString(USER_ID);

                                    // Saving the username and password here is what lets
                                    // checkRequest log in again later from SessionManager without
                                    // asking the user.
                                    sessionManager.createLoginSession(username, password, userID);
                                    DeviceInfo.init(context);
                                    callback.onSuccess();
                                }
                                catch (Exception e)
                                {
                                    onFailure(e.getMessage());
                                }
                            }

                            @Override
                            public void onFailure(String reason)
                            {

                                // A config failure is reported to the caller as a LoginException,
                                // the same type used for a failed login.
                                LoginException e = new LoginException(reason);
                                callback.onFailure(e);
                            }
                        });
                    }

                    @Override
                    public void onLoginFailure(LoginException e)
                    {
                        // On login failure the config step never runs and mAuthorizeModel keeps
                        // its previous value.
                        callback.onFailure(e);
                    }
                });
            }

            @Override
            public void interruptRequest()
            {
                // Delegates to whichever of the login or config request is current.
                mCurrentAction.interruptRequest();
            }

            @Override
            public boolean isRequestFinished()
            {
                return mCurrentAction.isRequestFinished();
            }
        };
	}

	/**
	 * Perform the GET Http request
	 * 
	 * @param context				the application context
	 * @param relativeUrl			the relative url to the path
	 * @param callback				the response callback
	 */
	public static RequestAction get(final Context context, final String relativeUrl, final TransportationJsonResponseHandler.TransportationCallback callback)
	{
        // GET without parameters; the container builds the authorized URL and this override sends
        // it with the async handler.
        return checkRequest(context, new RequestContainer(relativeUrl, callback) {
            @Override
            public RequestAction invokeRequest(final String requestURL, final InterruptResponseHandler asyncHandler) {
                return HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {
                    @Override
                    public RequestAction sendRequest(HttpClientProvider.AsyncHttpClientWrapper httpClientWrapper) {
                        return httpClientWrapper.get(requestURL, asyncHandler);
                    }
                });
            }
        });
	}

    /**
     * GET with RequestParams, which are passed unchanged to the wrapper's get.
     */
    public static RequestAction get(final Context context, final String relativeUrl, final RequestParams params, final TransportationJsonResponseHandler.TransportationCallback callback)
    {
        return checkRequest(context, new RequestContainer(relativeUrl, callback) {
            @Override
            public RequestAction invokeRequest(final String requestURL, final InterruptResponseHandler asyncHandler) {
                return HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {
                    @Override
                    public RequestAction sendRequest(HttpClientProvider.AsyncHttpClientWrapper httpClientWrapper) {
                        return httpClientWrapper.get(requestURL, params, asyncHandler);
                    }
                });
            }
        });
    }
    /**
     * Same as the GET with params, but routed through checkRequestNOAPI, so the URL is built from
     * the server URL instead of the API URL.
     */
    public static RequestAction getNOAPI(final Context context, final String relativeUrl, final RequestParams params, final TransportationJsonResponseHandler.TransportationCallback callback)
    {
        return checkRequestNOAPI(context, new RequestContainer(relativeUrl, callback) {
            @Override
            public RequestAction invokeRequest(final String requestURL, final InterruptResponseHandler asyncHandler) {
                return HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {
                    @Override
                    public RequestAction sendRequest(HttpClientProvider.AsyncHttpClientWrapper httpClientWrapper) {
                        return httpClientWrapper.get(requestURL, params, asyncHandler);
                    }
                });
            }
        });
    }
	/**
	 * Perform the POST Http request
	 * 
	 * @param context				the application context
	 * @param relativeUrl			the relative url to the path
	 * @param callback				the response callback
	 */
	public static RequestAction post(final Context context, final String relativeUrl, final TransportationJsonResponseHandler.TransportationCallback callback)
	{
        // POST with no body; the token and state travel only in the query string.
        return checkRequest(context, new RequestContainer(relativeUrl, callback) {
            @Override
            public RequestAction invokeRequest(final String requestURL, final InterruptResponseHandler asyncHandler) {
                return HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {
                    @Override
                    public RequestAction sendRequest(HttpClientProvider.AsyncHttpClientWrapper httpClientWrapper) {
                        return httpClientWrapper.post(requestURL, asyncHandler);
                    }
                });
            }
        });
	}

    /**
     * Perform the POST Http request
     *
     * @param context				the application context
     * @param relativeUrl			the relative url to the path
     * @param params				the parameter to be sent
     * @param callback				the response callback
     */
    public static RequestAction post(final Context context, final String relativeUrl, final RequestParams params, final TransportationJsonResponseHandler.TransportationCallback callback)
	{

        // POST with RequestParams passed unchanged to the wrapper's post.
        return checkRequest(context, new RequestContainer(relativeUrl, callback) {
            @Override
            public RequestAction invokeRequest(final String requestURL, final InterruptResponseHandler asyncHandler) {
                return HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {
                    @Override
                    public RequestAction sendRequest(HttpClientProvider.AsyncHttpClientWrapper httpClientWrapper) {
                        return httpClientWrapper.post(requestURL, params, asyncHandler);
                    }
                });
            }
        });
	}

	/**
	 * Perform the POST Http request
	 * 
	 * @param context				the application context
	 * @param relativeUrl			the relative url to the path
	 * @param jsonParams			the JSON parameters to be sent
	 * @param callback				the response callback
	 */
	public static RequestAction post(final Context context, final String relativeUrl, final JSONObject jsonParams, final TransportationJsonResponseHandler.TransportationCallback callback)
	{
        // The JSON body is serialized inside invokeRequest, so it is rebuilt from jsonParams each
        // time the container is sent, including resends after access is denied or when a queued
        // request is drained.
        return checkRequest(context, new RequestContainer(relativeUrl, callback) {
            @Override
            public RequestAction invokeRequest(final String requestURL, final InterruptResponseHandler asyncHandler) {
                String body = jsonParams.toString();
                final StringEntity entity;

                try
                {
                    entity = new StringEntity(body, "UTF-8");
                }
                catch (Exception e)
                {
                    // An encoding failure is rethrown unchecked, keeping only the message of the
                    // original exception.
                    throw new RuntimeException(e.getMessage());
                }

                return HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {
                    @Override
                    public RequestAction sendRequest(HttpClientProvider.AsyncHttpClientWrapper httpClientWrapper) {
                        return httpClientWrapper.post(context, requestURL, entity, JSON_CONTENT_TYPE, asyncHandler);
                    }
                });
            }
        });
	}

    /**
     * Bypasses checkRequest entirely: no token or state is added, no login is started, and the
     * handler is built without an unauthorized-access callback, so a denial is not retried.
     */
    public static RequestAction postNoAuth(final Context context, final String relativeUrl, final JSONObject jsonParams, final TransportationJsonResponseHandler.TransportationCallback callback)
    {
        return HttpClientProvider.sendHttpRequest(new HttpRequestContainer()
        {
            @Override
            public RequestAction sendRequest(HttpClientProvider.AsyncHttpClientWrapper httpClientWrapper)
            {
                String body = jsonParams.toString();
                final StringEntity entity;

                try
                {
                    entity = new StringEntity(body, "UTF-8");
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e.getMessage());
                }

                // Plain concatenation of the API base and the relative path; for example, base
                // "A/" and relative "users" give "A/users".
                String requestURL = String.format("%s%s", IRideResources.getApiURL(context), relativeUrl);
                TransportationJsonResponseHandler responseHandler = new TransportationJsonResponseHandler(requestURL, callback);
                InterruptResponseHandler asyncHandler = responseHandler.toAsyncHandler();

                return httpClientWrapper.post(context, requestURL, entity, JSON_CONTENT_TYPE, asyncHandler);
            }
        });
    }

    /**
	 * Perform the PUT Http request
	 * 
	 * @param context				the application context
	 * @param relativeUrl			the relative url to the path
	 * @param callback				the response callback
	 */
	public static RequestAction put(final Context context, final String relativeUrl, final TransportationJsonResponseHandler.TransportationCallback callback)
	{
        // PUT with no body, sent through the authorized path.
        return checkRequest(context, new RequestContainer(relativeUrl, callback) {
            @Override
            public RequestAction invokeRequest(final String requestURL, final InterruptResponseHandler asyncHandler) {
                return HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {
                    @Override
                    public RequestAction sendRequest(HttpClientProvider.AsyncHttpClientWrapper httpClientWrapper) {
                        return httpClientWrapper.put(requestURL, asyncHandler);
                    }
                });
            }
        });
	}

    /**
     * Perform the PUT Http request
     *
     * @param context				the application context
     * @param relativeUrl			the relative url to the path
     * @param params				the parameters to be sent
     * @param callback				the response callback
     */
    public static RequestAction put(final Context context, final String relativeUrl, final RequestParams params, final TransportationJsonResponseHandler.TransportationCallback callback)
	{

        // PUT with RequestParams passed unchanged to the wrapper's put.
        return checkRequest(context, new RequestContainer(relativeUrl, callback) {
            @Override
            public RequestAction invokeRequest(final String requestURL, final InterruptResponseHandler asyncHandler) {
                return HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {
                    @Override
                    public RequestAction sendRequest(HttpClientProvider.AsyncHttpClientWrapper httpClientWrapper) {
                        return httpClientWrapper.put(requestURL, params, asyncHandler);
                    }
                });
            }
        });
	}

	/**
	 * Perform the PUT Http request
	 * 
	 * @param context				the application context
	 * @param relativeUrl			the relative url to the path
	 * @param jsonParams			the JSON parameters to be sent
	 * @param callback				the response callback
	 */
	public static RequestAction put(final Context context, final String relativeUrl, final JSONObject jsonParams, final TransportationJsonResponseHandler.TransportationCallback callback)
	{
        // PUT with a JSON body built the same way as the JSON POST, re-serialized on every send.
        return checkRequest(context, new RequestContainer(relativeUrl, callback) {
            @Override
            public RequestAction invokeRequest(final String requestURL, final InterruptResponseHandler asyncHandler) {
                String body = jsonParams.toString();
                final StringEntity entity;

                try
                {
                    entity = new StringEntity(body, "UTF-8");
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e.getMessage());
                }

                return HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {
                    @Override
                    public RequestAction sendRequest(HttpClientProvider.AsyncHttpClientWrapper httpClientWrapper) {
                        return httpClientWrapper.put(context, requestURL, entity, JSON_CONTENT_TYPE, asyncHandler);
                    }
                });
            }
        });
	}

    /**
     * JSON PUT routed through checkRequestNOAPI, so the URL starts with the server URL rather than
     * the API URL.
     */
    public static RequestAction putNOAPI(final Context context, final String relativeUrl, final JSONObject jsonParams, final TransportationJsonResponseHandler.TransportationCallback callback)
    {
        return checkRequestNOAPI(context, new RequestContainer(relativeUrl, callback) {
            @Override
            public RequestAction invokeRequest(final String requestURL, final InterruptResponseHandler asyncHandler) {
                String body = jsonParams.toString();
                final StringEntity entity;

                try
                {
                    entity = new StringEntity(body, "UTF-8");
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e.getMessage());
                }

                return HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {
                    @Override
                    public RequestAction sendRequest(HttpClientProvider.AsyncHttpClientWrapper httpClientWrapper) {
                        return httpClientWrapper.put(context, requestURL, entity, JSON_CONTENT_TYPE, asyncHandler);
                    }
                });
            }
        });
    }
	/**
	 * Perform the DELETE Http request
	 * 
	 * @param context				the application context
	 * @param relativeUrl			the relative url to the path
	 * @param callback				the response callback
	 */
	public static RequestAction delete(final Context context, final String relativeUrl, final TransportationJsonResponseHandler.TransportationCallback callback)
	{
        // DELETE with no body, sent through the authorized path.
        return checkRequest(context, new RequestContainer(relativeUrl, callback) {
            @Override
            public RequestAction invokeRequest(final String requestURL, final InterruptResponseHandler asyncHandler) {
                return HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {
                    @Override
                    public RequestAction sendRequest(HttpClientProvider.AsyncHttpClientWrapper httpClientWrapper) {
                        return httpClientWrapper.delete(requestURL, asyncHandler);
                    }
                });
            }
        });
	}

    /**
     * Chooses how to send a container from the shared state: send now if a model is held, queue if
     * mAuthorization shows a login under way, otherwise log in with the saved credentials first.
     * Each path returns a RequestAction that tracks whichever underlying request is current.
     */
    private static RequestAction checkRequest(final Context context, final RequestContainer container)
    {
        // Request with already being authorized.
        if(mAuthorizeModel != null)
        {
            // Authorized path: the request goes out immediately with the current model.
            return new RequestAction() {
                private RequestAction mCurrentAction
                        = container.sendRequest(context, mAuthorizeModel, new TransportationJsonResponseHandler.UnauthorizedAccessCallback() {
                    @Override
                    public void onAccessDenied(String requestUrl) {
                        // On access denied the container is passed back through checkRequest,
                        // which picks its branch from the shared state at that moment, and the
                        // returned action replaces mCurrentAction so interrupts reach the new
                        // request.
                        mCurrentAction = checkRequest(context, container);
                    }
                });

                @Override
                public void interruptRequest() {
                    mCurrentAction.interruptRequest();
                }

                @Override
                public boolean isRequestFinished() {
                    return mCurrentAction.isRequestFinished();
                }
            };
        }
        else if(mAuthorization) // The Authorization is in progress.
        {
            // Waiting path: nothing is sent now; a runnable is queued and only runs when the login
            // in progress succeeds, using the model that login stored.
            return new RequestAction()
            {
                private RequestAction  mCurrentAction = null;
                // Changes only when interruptRequest marks the request finished; the queued
                // runnable checks it before sending.
                private int mRequestState = RequestAction.STATE_IN_PROCESS;

                {
                    mQueue.add(new Runnable()
                    {
                        @Override
                        public void run() {
                            // A request interrupted while still queued is skipped when the queue
                            // is drained.
                            if(mRequestState != RequestAction.STATE_FINISHED){
                                mCurrentAction = container.sendRequest(context, mAuthorizeModel, new TransportationJsonResponseHandler.UnauthorizedAccessCallback() {
                                    @Override
                                    public void onAccessDenied(String requestUrl) {
                                        mCurrentAction = checkRequest(context, container);
                                    }
                                });
                            }
                        }
                    });
                }

                @Override
                public void interruptRequest() {
                    // The first interrupt marks the request finished and cancels the underlying
                    // request if one was already sent; later calls do nothing.
                    if(mRequestState != RequestAction.STATE_FINISHED){
                        mRequestState = RequestAction.STATE_FINISHED;
                        if(mCurrentAction != null){
                            mCurrentAction.interruptRequest();
                        }
                    }
                }

                @Override
                public boolean isRequestFinished() {
                    // An interrupted request reports finished whatever its underlying request is
                    // doing.
                    if(mRequestState == RequestAction.STATE_FINISHED){
                        return true;
                    }
                    if(mCurrentAction == null || mCurrentAction.isRequestFinished()){
                        return true;
                    }
                    return false;
                }
            };
        }
        else // The Authorization started.
        {
            // Login path: the credentials come from the session saved by an earlier successful
            // login.
            SessionManager manager = new SessionManager(context);
            final String userID = manager.getEmail();
            final String password = manager.getPassword();

            // If either credential is missing, the user is logged out with a reason and the
            // returned action is already finished and ignores interrupts; mAuthorization stays
            // false, so the next call takes this path again.
            if(userID == null || password == null)
            {
                return new RequestAction(){
                    {
                        LogoutProvider.logout(context, "Email or Password is not defined");
                    }

                    @Override
                    public void interruptRequest() {

                    }

                    @Override
                    public boolean isRequestFinished() {
                        return true;
                    }
                };
            }

            // Set before the login starts so that requests made meanwhile take the waiting path
            // instead of starting another login.
            mAuthorization = true;

            // mCurrentAction starts as the login action and is replaced by the container's request
            // after login succeeds.
            return new RequestAction() {
                private RequestAction mCurrentAction
                        = login(context, userID, password, new AuthorizeCallback() {
                    @Override
                    public void onSuccess() {
                        // Cleared first; from here on mAuthorizeModel is set, so new requests take
                        // the authorized path.
                        mAuthorization = false;

                        // A denial right after a fresh login logs the user out instead of calling
                        // checkRequest again, so a rejected token cannot trigger one login after
                        // another.
                        mCurrentAction = container.sendRequest(context, mAuthorizeModel, new TransportationJsonResponseHandler.UnauthorizedAccessCallback() {
                            @Override
                            public void onAccessDenied(String requestUrl) {
                                LogoutProvider.logout(context, "Impossible to pass the authorization");
                            }
                        });

                        // Drains the queue in FIFO order inside this callback; each runnable sends
                        // its request with the new model unless it was interrupted while waiting.
                        while(mQueue.size() > 0)
                        {
                            Runnable runnable = mQueue.poll();
                            runnable.run();
                        }
                    }

                    @Override
                    public void onFailure(LoginException e) {
                        // The flag is cleared before logging out, so a later request can start a
                        // new login.
                        mAuthorization = false;
                        LogoutProvider.logout(context, "Impossible to pass the authorization, reason: " + e.getMessage());
                    }
                });

                @Override
                public void interruptRequest() {
                    // Interrupting the login clears the flag, so the next request starts a fresh
                    // login rather than waiting in the queue.
                    mAuthorization = false;
                    mCurrentAction.interruptRequest();
                }

                @Override
                public boolean isRequestFinished() {
                    return mCurrentAction.isRequestFinished();
                }
            };

        }

    }

    /**
     * Same three-way choice as checkRequest, but sends through sendRequestNOAPI and retries
     * through itself. It shares mQueue and mAuthorization with checkRequest, so a request made
     * here while a checkRequest login is running waits in the same queue, and the reverse.
     */
    private static RequestAction checkRequestNOAPI(final Context context, final RequestContainer container)
    {
        // Request with already being authorized.
        if(mAuthorizeModel != null)
        {
            return new RequestAction() {
                private RequestAction mCurrentAction
                        = container.sendRequestNOAPI(context, mAuthorizeModel, new TransportationJsonResponseHandler.UnauthorizedAccessCallback() {
                    @Override
                    public void onAccessDenied(String requestUrl) {
                        // On access denied the container goes back through checkRequestNOAPI,
                        // keeping the server-URL form on resend.
                        mCurrentAction = checkRequestNOAPI(context, container);
                    }
                });

                @Override
                public void interruptRequest() {
                    mCurrentAction.interruptRequest();
                }

                @Override
                public boolean isRequestFinished() {
                    return mCurrentAction.isRequestFinished();
                }
            };
        }
        else if(mAuthorization) // The Authorization is in progress.
        {
            return new RequestAction()
            {
                private RequestAction  mCurrentAction = null;
                private int mRequestState = RequestAction.STATE_IN_PROCESS;

                {
                    // Queued runnable for the server-URL form, drained by whichever login in
                    // progress succeeds.
                    mQueue.add(new Runnable()
                    {
                        @Override
                        public void run() {
                            if(mRequestState != RequestAction.STATE_FINISHED){
                                mCurrentAction = container.sendRequestNOAPI(context, mAuthorizeModel, new TransportationJsonResponseHandler.UnauthorizedAccessCallback() {
                                    @Override
                                    public void onAccessDenied(String requestUrl) {
                                        mCurrentAction = checkRequestNOAPI(context, container);
                                    }
                                });
                            }
                        }
                    });
                }

                @Override
                public void interruptRequest() {
                    // Same one-time interrupt handling as in checkRequest's waiting path.
                    if(mRequestState != RequestAction.STATE_FINISHED){
                        mRequestState = RequestAction.STATE_FINISHED;
                        if(mCurrentAction != null){
                            mCurrentAction.interruptRequest();
                        }
                    }
                }

                @Override
                public boolean isRequestFinished() {
                    if(mRequestState == RequestAction.STATE_FINISHED){
                        return true;
                    }
                    if(mCurrentAction == null || mCurrentAction.isRequestFinished()){
                        return true;
                    }
                    return false;
                }
            };
        }
        else // The Authorization started.
        {
            SessionManager manager = new SessionManager(context);
            final String userID = manager.getEmail();
            final String password = manager.getPassword();

            // Missing credentials log the user out and return an action that is already finished.
            if(userID == null || password == null)
            {
                return new RequestAction(){
                    {
                        LogoutProvider.logout(context, "Email or Password is not defined");
                    }

                    @Override
                    public void interruptRequest() {

                    }

                    @Override
                    public boolean isRequestFinished() {
                        return true;
                    }
                };
            }

            // Blocks other logins, from either check method, while this one runs.
            mAuthorization = true;

            return new RequestAction() {
                private RequestAction mCurrentAction
                        = login(context, userID, password, new AuthorizeCallback() {
                    @Override
                    public void onSuccess() {
                        mAuthorization = false;

                        mCurrentAction = container.sendRequestNOAPI(context, mAuthorizeModel, new TransportationJsonResponseHandler.UnauthorizedAccessCallback() {
                            @Override
                            public void onAccessDenied(String requestUrl) {
                                // After a fresh login, a denial logs out instead of retrying.
                                LogoutProvider.logout(context, "Impossible to pass the authorization");
                            }
                        });

                        // Drains every queued runnable, including those queued by checkRequest,
                        // which send their own URL forms.
                        while(mQueue.size() > 0)
                        {
                            Runnable runnable = mQueue.poll();
                            runnable.run();
                        }
                    }

                    @Override
                    public void onFailure(LoginException e) {
                        mAuthorization = false;
                        LogoutProvider.logout(context, "Impossible to pass the authorization, reason: " + e.getMessage());
                    }
                });

                @Override
                public void interruptRequest() {
                    mAuthorization = false;
                    mCurrentAction.interruptRequest();
                }

                @Override
                public boolean isRequestFinished() {
                    return mCurrentAction.isRequestFinished();
                }
            };

        }

    }

    /**
     * Posts form parameters to the fixed page under the API URL with no token, state or login
     * handling; the handler has no unauthorized-access callback.
     */
    public static RequestAction sendPostRequest(final Context context, final RequestParams requestParams, final TransportationJsonResponseHandler.TransportationCallback callback)
    {
        return HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {
            @Override
            public RequestAction sendRequest(HttpClientProvider.AsyncHttpClientWrapper httpClientWrapper) {
                String requestURL = IRideResources.getApiURL(context) + API_PAGE;
                TransportationJsonResponseHandler responseHandler = new TransportationJsonResponseHandler(requestURL, callback);
                InterruptResponseHandler asyncHandler = responseHandler.toAsyncHandler();
                return httpClientWrapper.post(requestURL, requestParams, asyncHandler);
            }
        });
    }

    /**
     * Holds one request's relative URL and response callback and builds its authorized URL;
     * subclasses choose the HTTP verb in invokeRequest. One container can be sent more than once,
     * on retry or when a queued request is drained.
     */
    private static abstract class RequestContainer
    {
        /**
         * For example, base "B/", relative "rides", token "t" and state "s" give
         * "B/rides?access_token=t&state=s"; String.format inserts the values unencoded.
         */
        private static final String URL_PATTERN = "%s%s?access_token=%s&state=%s";
        private String mRelativeURL = null;
        private TransportationJsonResponseHandler.TransportationCallback mCallback = null;

        public RequestContainer(final String relativeURL, final TransportationJsonResponseHandler.TransportationCallback callback)
        {
            mRelativeURL = relativeURL;
            mCallback = callback;
        }

        public RequestAction sendRequest(Context context, AuthorizeModel model, TransportationJsonResponseHandler.UnauthorizedAccessCallback callback)
        {
            // The model must be non-null; every caller passes mAuthorizeModel only after it has
            // been set.
            String token = model.getAccessToken();
            String state = model.getState();

            String requestURL = String.format(URL_PATTERN, IRideResources.getApiURL(context), mRelativeURL, token, state);

            // Relative URLs containing "creditcard" get an extra parameter, for example
            // "B/creditcard?access_token=t&state=s&Version=2".
            if(mRelativeURL.contains("creditcard")){
                requestURL = requestURL + "&Version=2";
            }

            // The handler receives both the caller's response callback and the unauthorized-access
            // callback that decides whether to retry or log out.
            TransportationJsonResponseHandler responseHandler = new TransportationJsonResponseHandler(requestURL, mCallback, callback);
            InterruptResponseHandler asyncHandler = responseHandler.toAsyncHandler();

            return invokeRequest(requestURL, asyncHandler);
        }

        /**
         * Identical to sendRequest except that the base comes from the server URL instead of the
         * API URL.
         */
        public RequestAction sendRequestNOAPI(Context context,AuthorizeModel model,TransportationJsonResponseHandler.UnauthorizedAccessCallback callback)
        {
            String token = model.getAccessToken();
            String state = model.getState();

            String requestURL = String.format(URL_PATTERN, IRideResources.getServerURL(context), mRelativeURL, token, state);

            if(mRelativeURL.contains("creditcard")){
                requestURL = requestURL + "&Version=2";
            }

            TransportationJsonResponseHandler responseHandler = new TransportationJsonResponseHandler(requestURL, mCallback, callback);
            InterruptResponseHandler asyncHandler = responseHandler.toAsyncHandler();

            return invokeRequest(requestURL, asyncHandler);
        }
        /**
         * Called once per send with the finished URL and a fresh handler; it must start the
         * request and return its action.
         */
        public abstract RequestAction invokeRequest(final String requestURL, final InterruptResponseHandler asyncHandler);
    }
}
