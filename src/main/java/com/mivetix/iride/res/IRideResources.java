/*
 * Chooses the backend endpoints: a static current server, defaulting to MY, supplies the API,
 * socket and driver image addresses. When the current server is null, each getter falls back to
 * the matching string resource read through ResourcesStorage. setCurrentServer switches the server
 * at run time, and later calls pick up the new choice.
 */
package com.mivetix.iride.res;

import android.content.Context;

import com.mivetix.iride.R;

public class IRideResources {

    private static final String TAG = "IRide Resources";

    public static final boolean DEVELOPMENT_MODE = false;

    /**
     * Only setting this to null enables the resource fallbacks below.
     */
    private static Server mCurrentServer = Server.MY;

    private IRideResources() {
    }

    public static Server getCurrentServer() {
        return mCurrentServer;
    }

    public static void setCurrentServer(Server server) {
        mCurrentServer = server;
    }

    public enum Server {

        DEV("https://dev.ridehub.example/API/",
                "wss://dev.ridehub.example:9443/consumerService",
                "https://dev.ridehub.example/DriverImages"),

        STAGING("https://staging-api.ridehub.example/API/",
                "wss://staging-api.ridehub.example:9443/consumerServiceSecure", ""),

        PHOTON("https://photon.ridehub.example/API/",
                "wss://photon.ridehub.example:9443/consumerServiceSecure",
                "https://photon.ridehub.example/DriverImages"),

        LOCAL("http://local.ridehub.example/API/",
                "ws://local.ridehub.example:9000/consumerService",
                "http://local.ridehub.example/DriverImages"),

        /**
         * STAGING and MY carry an empty driver image address, which getDriverImageURL returns as
         * is, because the resource fallback applies only to a null server.
         */
        MY("https://api.ridehub.example/API/",
                "wss://api.ridehub.example:9443/consumerServiceSecure", "");

        private String mApiURL;
        private String mSocketURL;
        private String mDriverImageURL;

        Server(String apiURL, String socketURL, String driverImageURL) {
            mApiURL = apiURL;
            mSocketURL = socketURL;
            mDriverImageURL = driverImageURL;
        }
    }

    @SuppressWarnings("unused")
    public static String getLegalPath(Context c) {
        return ResourcesStorage.getString(c, R.string.legal_path);
    }

    public static String getDriverImageURL(Context c) {
        return mCurrentServer != null ? mCurrentServer.mDriverImageURL : ResourcesStorage.getString(c,
                R.string.driver_image_url);
    }

    public static String getApiURL(Context c) {
        return mCurrentServer != null ? mCurrentServer.mApiURL : ResourcesStorage.getString(c,
                R.string.api_url);
    }

    public static String getServerURL(Context c) {
        // The server root is the API address with "API/" removed; replace drops every occurrence,
        // so a base ending in "/API/" loses just that suffix unless the text also appears earlier.
        return mCurrentServer != null ? mCurrentServer.mApiURL.replace("API/", "") :
                ResourcesStorage.getString(c, R.string.api_url)
                        .replace("API/", "");
    }

    public static String getSocketURL(Context c) {
        return mCurrentServer != null ? mCurrentServer.mSocketURL : ResourcesStorage.getString(c,
                R.string.socket_url);
    }
}
