/*
 * Owns the single shared WebSocketClientUsage and connects it off the UI thread, because
 * connecting blocks. A background thread builds or reuses the client, then posts the outcome to
 * the UI thread. There the callback gets onComplete, followed by onSuccess or onFailure. The
 * socket URL is the configured base plus the current access token. A wss address gets a TLS socket
 * with host name checking before connecting.
 */
package com.mivetix.iride.services;

import android.content.Context;
import android.os.Build;

import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.SessionManager;
import com.mivetix.iride.helper.UIThread;
import com.mivetix.iride.res.IRideResources;
import java.net.URI;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class WebSocketHelper {

    private static final String TAG = "WebSocketHelper";
    /**
     * Holds the newest client even when its connection attempt failed, so getmClient can return an
     * unconnected instance.
     */
    private static WebSocketClientUsage mClient;
    private static String connectedToConfNum;

    public static interface InitializeCallback {
        /**
         * Method invoked when the initialization is successfully completed with newly
         * initialized socket client
         *
         * @param reconnected - the newly initialized socket client
         * @return WSCU object returned - result is ignored
         */
        WebSocketClientUsage onSuccess(WebSocketClientUsage reconnected);
        void onFailure();
        void onComplete(boolean reconnect);
    }

    /**
     * Reports the shared client's state, false before any client exists.
     */
    public static boolean isSocketRunning() {
        if (mClient != null) {
            return mClient.isOpen();
        } else {
            return false;
        }
    }

    // intialize the client with the socket
    public static void initializeWebSocketClient(final Context context, final InitializeCallback onCompleteCallback) {
        // A plain thread keeps connectBlocking off the UI thread. Results are posted back, so
        // callbacks always run on the UI thread.
        new Thread() {
            @Override
            public void run() {
                final WebSocketClientUsage mReconnectedWebSocketClient = initializeClient(context);

                UIThread.postAction(new Runnable() {
                    @Override
                    public void run() {
                        // A null callback is allowed and the outcome is then dropped.
                        if (onCompleteCallback != null) {
                            if (mReconnectedWebSocketClient == null) {
                                //socket not running
                                onCompleteCallback.onComplete(true);
                                onCompleteCallback.onFailure();
                            } else {
                                onCompleteCallback.onComplete(true);
                                onCompleteCallback.onSuccess(mReconnectedWebSocketClient);
                            }
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Returns the existing client when it is open, a newly connected client, or null when the
     * context is null, the connection fails or anything throws.
     */
    private static WebSocketClientUsage initializeClient(final Context context) {
        Console.wtf(TAG, "trying to initialize client");
        try {
            // Reuse requires an open connection; an existing but closed client is replaced.
            if (mClient != null) {
                if (mClient.getConnection() != null && mClient.getConnection().isOpen()) {
                    Console.wtf(TAG, "return 1");
                    return mClient;
                }
            }

            if (context != null) {

                String strWebSocketBaseURL = "";
                SessionManager session = new SessionManager(context);

                strWebSocketBaseURL = IRideResources.getSocketURL(context);

                // The access token is sent as the id query parameter. A missing authorize model
                // throws here and results in null.
                final URI webSocketUrl = URI.create(strWebSocketBaseURL
                        + "?id="
                        + TransportationJsonClient.getmAuthorizeModel().getAccessToken());

                // the access token is left out of the log
                Console.wtf(TAG, "connecting to url " + strWebSocketBaseURL);

                WebSocketClientUsage transportWebSocketClientUsage;
                transportWebSocketClientUsage = new WebSocketClientUsage(webSocketUrl);
                // Stored before connecting, so a failed attempt still replaces the previous
                // client.
                mClient = transportWebSocketClientUsage;

                // A wss URL needs a TLS socket from the default SSLSocketFactory, set to check the
                // server's host name against its certificate, to be set before connecting. Any
                // error here is rethrown, then swallowed by the outer catch.
                if (webSocketUrl.toString().startsWith("wss://")) {
                    try {
                        SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
                        // The host name check is there from Android 7 (API 24) on.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            SSLParameters parameters = socket.getSSLParameters();
                            parameters.setEndpointIdentificationAlgorithm("HTTPS");
                            socket.setSSLParameters(parameters);
                        }
                        transportWebSocketClientUsage.setSocket(socket);
                    } catch(Exception e) {
                        throw new RuntimeException(e.getMessage());
                    }
                }

                boolean connectFinished = false;
                // connectBlocking waits for the handshake and returns true only when the
                // connection opened.
                if (transportWebSocketClientUsage.connectBlocking()) {
                    connectFinished = true;
                }

                if (connectFinished) {
                    Console.wtf(TAG, "client initialized: " + strWebSocketBaseURL);
                    return transportWebSocketClientUsage;
                }
            }
        } catch (Exception e) {

        }

        // Reached on a null context, a failed connect or a swallowed exception.
        return null;
    }

    public static WebSocketClientUsage getmClient() {
        return mClient;
    }
}
