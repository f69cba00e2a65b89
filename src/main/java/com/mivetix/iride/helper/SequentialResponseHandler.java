/*
 * Runs keyed HTTP requests so that only the most recent request for a task ID reaches its
 * callback. runTask drops any earlier entry for the ID, registers a new SearchTask in a static map
 * and schedules its request, either at once or after a delay, through UIThread. Before sending,
 * and before passing on every callback except onStart, the task checks that it is still the map's
 * entry for its ID, so a replaced task sends nothing or stays silent. The first success, failure
 * or finish callback that passes this check removes the entry, so only that one reaches the
 * caller.
 */
package com.mivetix.iride.helper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.mivetix.iride.services.TransportationJsonResponseHandler;
import com.mivetix.iride.services.http.HttpClientProvider;
import com.mivetix.iride.services.http.HttpRequestContainer;
import com.mivetix.iride.services.http.InternalJsonResponseHandler;
import com.mivetix.iride.services.http.RequestAction;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SequentialResponseHandler {
    /**
     * Maps each task ID to its newest SearchTask; a task may act only while it is the identical
     * object stored here for its ID.
     */
    private static HashMap<String, SearchTask> mTasks = new HashMap<String, SearchTask>();

    public static void runTask(TransportationJsonResponseHandler.TransportationCallback callback, String taskID, RequestContainer container) {
        runTask(callback, taskID, container, 0);
    }

    /**
     * The shorter overload passes delay 0, which UIThread runs at once on the main thread or posts
     * there. Example: with delay 300, if runTask is called again with the same ID within 300 ms,
     * the first runnable finds a different instance in the map and sends nothing.
     */
    public static void runTask(TransportationJsonResponseHandler.TransportationCallback callback, String taskID, RequestContainer container, int delay) {
        if (taskID == null) throw new IllegalStateException("taskID == null");
        if (container == null) throw new IllegalStateException("container == null");
        // Removing the old entry is what supersedes an earlier task: its instance no longer
        // matches, so it neither sends nor reports.
        finishTask(taskID);
        SearchTask task = new SearchTask(taskID);
        mTasks.put(taskID, task);
        task.sendRequest(callback, delay, container);
    }

    private static SearchTask findTask(String taskID) {
        return mTasks.get(taskID);
    }

    private static void finishTask(String taskID) {
        if (mTasks.get(taskID) != null) {
            mTasks.remove(taskID);
        }
    }

    private static class SearchTask {
        private static final String TAG = "Search Task";
        private String mTaskID;
        /**
         * Lets the anonymous handlers compare against the map entry, since inside them this names
         * the anonymous object, not the task.
         */
        private SearchTask mInstance;

        public SearchTask(String taskID) {
            mTaskID = taskID;
            mInstance = this;
        }

        public void sendRequest(final TransportationJsonResponseHandler.TransportationCallback callback, int delay, final RequestContainer container) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Checked when the runnable runs, not when it is scheduled, because the task
                    // may have been replaced during the delay.
                    if (findTask(mTaskID) == mInstance) {
                        HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {
                            @Override
                            public RequestAction sendRequest(HttpClientProvider.AsyncHttpClientWrapper clientWrapper) {
                                return container.sendRequest(clientWrapper, new InternalJsonResponseHandler() {
                                    @Override
                                    public void onStart() {
                                        // onStart is passed on without the check, so it is
                                        // reported even for a task replaced after its request went
                                        // out.
                                        callback.onStart();
                                    }

                                    @Override
                                    public void onSuccess(JSONObject response) {
                                        if (findTask(mTaskID) == mInstance) {
                                            // The entry is removed before calling back, so the
                                            // onFinish that follows a success or failure fails the
                                            // check and is not passed on.
                                            finishTask(mTaskID);
                                            callback.onSuccess(response);
                                        }
                                    }

                                    @Override
                                    public void onSuccess(JSONArray response) {
                                        if (findTask(mTaskID) == mInstance) {
                                            finishTask(mTaskID);
                                            callback.onSuccess(response);
                                        }
                                    }

                                    @Override
                                    public void onFailure(String message) {
                                        if (findTask(mTaskID) == mInstance) {
                                            finishTask(mTaskID);
                                            callback.onFailure(message);
                                        }
                                    }

                                    @Override
                                    public void onFinish() {
                                        if (findTask(mTaskID) == mInstance) {
                                            finishTask(mTaskID);
                                            callback.onFinish();
                                        }
                                    }
                                }.toAsyncHandler());
                            }
                        });
                    }
                }
            };

            // A negative delay runs the runnable on the calling thread right away; zero or more
            // goes through UIThread.
            if (delay >= 0) {
                UIThread.postActionDelayed(runnable, delay);
            } else {
                runnable.run();
            }
        }
    }

    /**
     * Builds and sends the actual request with the given client and handler; its RequestAction is
     * what the HttpRequestContainer returns to HttpClientProvider.
     */
    public interface RequestContainer {
        public RequestAction sendRequest(HttpClientProvider.AsyncHttpClientWrapper clientWrapper, JsonHttpResponseHandler responseHandler);
    }
}
