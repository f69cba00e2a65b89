/*
 * Owns one lazily created AsyncHttpClient and a static list of registered response handlers.
 * Callers pass an HttpRequestContainer to sendHttpRequest, which hands it the shared wrapper. Each
 * wrapper method starts the library request, then registers the handler, lets it start its own
 * timing and returns a RequestAction that can interrupt it. destroy interrupts every unfinished
 * handler, clears the list and drops the client, and the next sendHttpRequest builds a fresh one.
 */
package com.mivetix.iride.services.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.mivetix.iride.helper.Console;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpEntity;


public class HttpClientProvider {
    private static final String TAG = "HttpClientProvider";
    /**
     * Threshold above which finished handlers are pruned; pruning never removes unfinished
     * handlers, so the list can stay larger than this.
     */
    private static final int MAX_REQUESTS = 25;
    private static AsyncHttpClientWrapper mClientWrapper;
    /**
     * Static, so it is shared by every wrapper instance, including one created after destroy.
     */
    private static ArrayList<InterruptResponseHandler> mRequests = new ArrayList<>();
    /**
     * Library timeout in milliseconds, separate from the handler-level response timeout started in
     * onRequestSent.
     */
    private static final int CONNECTION_TIMEOUT_DURATION = 60000;
    /**
     * When true, each registered handler gets onRequestSent; handlers built by
     * InternalJsonResponseHandler start their response timer there.
     */
    public static final boolean USED_REQUEST_TIMEOUT_HANDLER = true;


    private HttpClientProvider() {
    }

    public static RequestAction sendHttpRequest(HttpRequestContainer requestContainer) {
        // The wrapper is created on first use and again after each destroy.
        if (mClientWrapper == null) {
            mClientWrapper = new AsyncHttpClientWrapper();
            mClientWrapper.mClient.setTimeout(CONNECTION_TIMEOUT_DURATION);
        }
        return requestContainer.sendRequest(mClientWrapper);
    }

    public static void destroy() {
        if (mClientWrapper != null) {
            mClientWrapper.destroy();
            mClientWrapper = null;
        }
    }

    public static class AsyncHttpClientWrapper {
        private AsyncHttpClient mClient = new AsyncHttpClient();

        private AsyncHttpClientWrapper() {
            // Redirect responses are not followed automatically by the client.
            mClient.setEnableRedirects(false);
        }

        /**
         * Runs after the library call has already been made with the handler, so the handler's
         * timer starts just after dispatch and a null handler is rejected only at this point.
         */
        private static RequestAction getRequestAction(String url, final InterruptResponseHandler responseHandler) {
            if (responseHandler == null)
                throw new IllegalStateException("responseHandler == null");
            Console.e(TAG, "69 Sending getRequestAction[" + url + "]...");
            if (USED_REQUEST_TIMEOUT_HANDLER)
                responseHandler.onRequestSent();
            // drop finished requests once the list grows past the limit
            if (mRequests.size() > MAX_REQUESTS) {
                // Example: with 26 entries of which 20 are finished, those 20 are removed, and
                // adding the new handler leaves 7.
                Iterator<InterruptResponseHandler> iterator = mRequests.iterator();
                while (iterator.hasNext()) {
                    InterruptResponseHandler request = iterator.next();
                    if (request.isFinished()) {
                        iterator.remove();
                    }
                }
            }
            mRequests.add(responseHandler);
            return new RequestAction() {
                @Override
                public void interruptRequest() {
                    // The handler leaves the list in both cases; interruptRequest is called on it
                    // only if it has not already finished.
                    mRequests.remove(responseHandler);
                    if (!responseHandler.isFinished())
                        responseHandler.interruptRequest();
                }

                @Override
                public boolean isRequestFinished() {
                    // Reflects the handler's own state, which also becomes finished on timeout or
                    // interruption.
                    return responseHandler.isFinished();
                }
            };
        }

        public RequestAction get(String url, RequestParams params, InterruptResponseHandler responseHandler) {
            // Every verb method follows this order: the library call with the handler first, then
            // registration through getRequestAction.
            mClient.get(url, params, responseHandler);
            return getRequestAction(url, responseHandler);
        }

        public RequestAction get(String url, InterruptResponseHandler responseHandler) {
            mClient.get(url, responseHandler);
            return getRequestAction(url, responseHandler);
        }

        public RequestAction post(Context context, String url, HttpEntity entity, String contentType, InterruptResponseHandler responseHandler) {
            mClient.post(context, url, entity, contentType, responseHandler);
            return getRequestAction(url, responseHandler);
        }

        public RequestAction post(String url, RequestParams params, InterruptResponseHandler responseHandler) {
            mClient.post(url, params, responseHandler);
            return getRequestAction(url, responseHandler);
        }

        public RequestAction post(String url, InterruptResponseHandler responseHandler) {
            mClient.post(url, responseHandler);
            return getRequestAction(url, responseHandler);
        }

        public RequestAction put(Context context, String url, HttpEntity entity, String contentType, InterruptResponseHandler responseHandler) {
            mClient.put(context, url, entity, contentType, responseHandler);
            return getRequestAction(url, responseHandler);
        }

        public RequestAction put(String url, RequestParams params, InterruptResponseHandler responseHandler) {
            mClient.put(url, params, responseHandler);
            return getRequestAction(url, responseHandler);
        }

        public RequestAction put(String url, InterruptResponseHandler responseHandler) {
            mClient.put(url, responseHandler);
            return getRequestAction(url, responseHandler);
        }

        public RequestAction delete(String url, InterruptResponseHandler responseHandler) {
            mClient.delete(url, responseHandler);
            return getRequestAction(url, responseHandler);
        }

        private void destroy() {
            // Null entries are tolerated; only unfinished handlers are interrupted before the list
            // is emptied.
            for (InterruptResponseHandler request : mRequests) {
                if (request != null && !request.isFinished())
                    request.interruptRequest();
            }
            mRequests.clear();
            // The wrapper is unusable after this; the outer destroy also drops the wrapper
            // reference, so a new one gets built.
            mClient = null;
        }
    }
}
