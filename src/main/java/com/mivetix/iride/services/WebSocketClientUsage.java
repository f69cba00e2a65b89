/*
 * Keeps a consumer's live link to the dispatch WebSocket and turns its text frames into app
 * events. On open, it builds the status and command lookup tables and sends a job subscription
 * plus, when a ride with a driver is known, a driver subscription. Incoming messages are parsed on
 * the UI thread. Each is mapped through the command table to a status update or a location update,
 * which rebuild the shared current ride or carry coordinates. These are posted on the main-thread
 * event bus and also handed directly to the last seen ride status fragment. An abnormal close
 * schedules a reconnect through WebSocketHelper.
 */
package com.mivetix.iride.services;

import com.google.android.gms.maps.model.LatLng;
import com.mivetix.iride.application.IRideApplication;
import com.mivetix.iride.events.GlobalEventBus;
import com.mivetix.iride.events.MainThreadEventBus;
import com.mivetix.iride.events.ottoevents.ConsumerSubscribeJobReceived;
import com.mivetix.iride.events.ottoevents.LocationUpdateReceived;
import com.mivetix.iride.events.ottoevents.SocketHeartbeatReceived;
import com.mivetix.iride.events.ottoevents.StatusUpdateReceived;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.Global;
import com.mivetix.iride.helper.UIThread;
import com.mivetix.iride.model.IRideRide;
import com.mivetix.iride.runtime.ConsumerSession;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketClientUsage extends WebSocketClient {

    private static final String TAG = "WebSocketClientUsage";

    public WebSocketClientUsage(URI webSocketUrl) {
        super( webSocketUrl );
    }

    /**
     * Both tables are static and stay null until initialize runs, so getStatusID and getCommandID
     * need onOpen to have happened first.
     */
    private static HashMap<String, Integer> mStatusTable;
    private static HashMap<String, Integer> mCommandTable;

    private static final String DISPATCH_UPDATE_STATUS = "dispatchupdatestatus";
    private static final String CONSUMER_SUBSCRIBE_JOB = "consumersubscribejob";
    private static final String CONSUMER_SUBSCRIBE_DRIVER = "consumersubscribedriver";
    private static final String DRIVER_UPDATE_STATUS = "driverupdatestatus";
    private static final String CONFIRMATION = "confirmation";
    private static final String COMMAND = "command";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String DRIVER = "driver";
    private static final String POSITION = "position";

    /**
     * Shared by all instances; written by status updates and read by onOpen to decide whether to
     * resubscribe to the driver.
     */
    private static IRideRide mCurrentRide;

    //status
    private static final int STATUS_NEW            = 0;
    private static final int STATUS_CAR_ASSIGN     = 1;
    private static final int STATUS_EN_ROUTE       = 2;
    private static final int STATUS_ON_LOCATION    = 3;
    private static final int STATUS_LOADED         = 4;
    private static final int STATUS_DROPPED_OFF    = 5;
    private static final int STATUS_CANCELLED      = 6;

    //commands
    private static final int COMMAND_UPDATE_STATUS = 0;
    private static final int COMMAND_UPDATE_LOCATION = 1;


    /**
     * Each group lists the server spellings that map to one status number, e.g. both "ENROUTE" and
     * "INROUTE" give 2.
     */
    private static final String[] SET_STATUS_NEW           = {"NEW", "OFFERED"};
    private static final String[] SET_STATUS_CAR_ASSIGN    = {"CARASSIGN", "CAR ASSIGN"};
    private static final String[] SET_STATUS_EN_ROUTE      = {"ENROUTE", "INROUTE"};
    private static final String[] SET_STATUS_ON_LOCATION   = {"ONLOCATION"};
    private static final String[] SET_STATUS_LOADED        = {"LOADED", "MADEPICKUP"};
    private static final String[] SET_STATUS_DROPPED_OFF   = {"DROPPEDOFF", "COMPLETED", "CLOSED"};
    private static final String[] SET_STATUS_CANCELLED     = {"CANCELLED"};

    /**
     * A label repeated across groups ends up with the id of the later call, since put overwrites.
     */
    private static void addStatusEntry(String statusLabels[], int statusID) {
        for (int i=0; i<statusLabels.length; i++) {
            mStatusTable.put(statusLabels[i], statusID);
        }
    }

    /**
     * Unlike addStatusEntry, the first id stored for a name wins and later duplicates are ignored.
     */
    private static void addCommandEntry(String commandStrings[], int commandID) {
        for (int i=0; i<commandStrings.length; i++) {
            if (mCommandTable.get(commandStrings[i]) == null) {
                mCommandTable.put(commandStrings[i], commandID);
            }
        }
    }

    /**
     * Upper-cases the ride's status before lookup, so "Car Assign" gives 1. An unknown label gives
     * -1.
     */
    public static int getStatusID(IRideRide ride) {
        final String key = ride.getStatus().toUpperCase();
        Integer i = mStatusTable.get(key);
        if (i == null) {
            return -1;
        } else {
            return i;
        }
    }

    /**
     * Lower-cases the name, so "DispatchUpdateStatus" and "dispatchupdatestatus" both give 0.
     * Unknown names give -1, which callers treat as "no command".
     */
    public static int getCommandID(String commandName) {
        commandName = commandName.toLowerCase();
        Integer i = mCommandTable.get(commandName);
        if (i == null) {
            return -1;
        } else {
            return i;
        }
    }

    private MainThreadEventBus mainThreadEventBus;

    /**
     * Rebuilt on every open, replacing both tables with new maps.
     */
    public static void initialize() {
        mStatusTable = new HashMap<String, Integer>();
        addStatusEntry(SET_STATUS_NEW, STATUS_NEW);
        addStatusEntry(SET_STATUS_CAR_ASSIGN, STATUS_CAR_ASSIGN);
        addStatusEntry(SET_STATUS_EN_ROUTE, STATUS_EN_ROUTE);
        addStatusEntry(SET_STATUS_ON_LOCATION, STATUS_ON_LOCATION);
        addStatusEntry(SET_STATUS_LOADED, STATUS_LOADED);
        addStatusEntry(SET_STATUS_DROPPED_OFF, STATUS_DROPPED_OFF);
        addStatusEntry(SET_STATUS_CANCELLED, STATUS_CANCELLED);

        mCommandTable = new HashMap<String, Integer>();

        addCommandEntry(new String[]{CONSUMER_SUBSCRIBE_JOB, DISPATCH_UPDATE_STATUS, DRIVER_UPDATE_STATUS}, COMMAND_UPDATE_STATUS);
        addCommandEntry(new String[]{CONSUMER_SUBSCRIBE_DRIVER, POSITION}, COMMAND_UPDATE_LOCATION);
    }

    public static String getLastConsumerSubscribeConfNum() {
        return lastConsumerSubscribeConfNum;
    }
    public static void setLastConsumerSubscribeConfNum(String val) {
        lastConsumerSubscribeConfNum = val;
    }
    /**
     * Returns false when nothing has been stored or the stored value is empty. Otherwise
     * String.matches is used, so confNum acts as a regular expression that must match the whole
     * stored number.
     */
    public static boolean doesActiveJobMatchLastSubscribed(String confNum) {
        String lastSeenConfNum = getLastConsumerSubscribeConfNum();
        if (lastSeenConfNum != null) {
            if (!lastSeenConfNum.matches("")) {
                return (lastSeenConfNum.matches(confNum));
            }
        }

        return false;
    }

    private static String lastConsumerSubscribeConfNum = null;

    private void sendMessage(JSONObject jsonObject) {

        final String message = jsonObject.toString();
        // When the socket is down, the message is retried once on the UI thread after 2000 ms,
        // then only logged if still unsent.
        if (isConnected()) {
            send(message);
        } else {

            // retry once after a short delay
            UIThread.postActionDelayed(new Runnable() {

                @Override
                public void run() {
                    if (isConnected()) {
                        send(message);
                    } else {
                        Console.wtf(TAG, "failed to send message [" + message + "] twice...socket not connected");
                    }
                }
            }, 2000);
        }
    }

    /**
     * The tracked number is read back from ConsumerSession after sending, not taken from the
     * confNum argument.
     */
    public void subscribeToConfNum(String confNum) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(COMMAND, CONSUMER_SUBSCRIBE_JOB);
            jsonObject.put(CONFIRMATION, confNum);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendMessage(jsonObject);
        lastConsumerSubscribeConfNum = ConsumerSession.getConfirmationNumber();
    }

    /**
     * Reads the ride from Global, not the static mCurrentRide, and any exception here is swallowed
     * without logging.
     */
    public void subscribeToDriver() {
        try {
            JSONObject jsonObject = new JSONObject();

            // Without a current ride or driver, nothing is sent.
            if (Global.getmCurrentRide() != null && Global.getmCurrentRide().getDriver() != null) {

                jsonObject.put(COMMAND, CONSUMER_SUBSCRIBE_DRIVER);
                jsonObject.put(DRIVER, Global.getmCurrentRide().getDriver().getDriverID());
                jsonObject.put(CONFIRMATION, ConsumerSession.getConfirmationNumber());
                Console.wtf(TAG , "sending consumer subscribe driver " + Global.getmCurrentRide().getDriver().getDriverID());
                sendMessage(jsonObject);
            } else {
                Console.wtf(TAG , "mCurrentRide or driver was null");
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onOpen(ServerHandshake handshakeData) {
        // Rebuilds the lookup tables before any incoming message can be decoded.
        initialize();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(COMMAND, CONSUMER_SUBSCRIBE_JOB);
            jsonObject.put(CONFIRMATION, ConsumerSession.getConfirmationNumber());

            sendMessage(jsonObject);
            lastConsumerSubscribeConfNum = ConsumerSession.getConfirmationNumber();

            if (mCurrentRide != null && mCurrentRide.getDriver() != null) {

                // Reuses the job message object, so the driver subscription also carries the
                // confirmation number added above, with command overwritten.
                jsonObject.put(COMMAND, CONSUMER_SUBSCRIBE_DRIVER);
                jsonObject.put(DRIVER, mCurrentRide.getDriver().getDriverID());
                Console.wtf(TAG , "sending consumer subscribe driver " + mCurrentRide.getDriver().getDriverID());
                sendMessage(jsonObject);
            } else {
                Console.wtf(TAG , "mCurrentRide or driver was null");
            }
        } catch (Exception e) {

        }

    }

    /**
     * Called on the UI thread from onMessage. Any exception, such as a missing latitude, is logged
     * and the update is dropped.
     */
    private void onCommandReceived(int commandID, JSONObject jsonData) {
        Console.e(TAG, "onCommandReceived[" + jsonData.toString());
        try {

            // Created lazily here as well, since onMessage may not have run on this instance yet.
            if (mainThreadEventBus == null) {
                mainThreadEventBus =
                        new MainThreadEventBus(
                                GlobalEventBus.getInstance());
            }

            switch (commandID) {
                case COMMAND_UPDATE_STATUS:

                    Console.wtf(TAG, "filling in " + jsonData.toString());
                    // The same payload is parsed into a fresh IRideRide for the static field, the
                    // log and Global, so each holds its own object.
                    mCurrentRide = new IRideRide(jsonData);
                    Console.wtf(TAG, "using " + new IRideRide(jsonData));
                    Console.wtf(TAG , "Updating global ride 4");
                    Global.setmCurrentRide(new IRideRide(jsonData), "WSCU 272");
                    StatusUpdateReceived event = new StatusUpdateReceived(jsonData);
                    mainThreadEventBus.post(event);

                    // The direct fragment call is made in addition to the bus post, so a fragment
                    // that also subscribes to the bus receives the update twice.
                    if (Global.getInstance().getLastSeenCurrentRideStatusFragment() != null) {
                        Global.getInstance().getLastSeenCurrentRideStatusFragment().processStatusUpdate(event);
                    }
                    break;
                case COMMAND_UPDATE_LOCATION:
                    Console.e(TAG, "received update location " + jsonData.toString());
                    // getDouble throws when either coordinate is missing or not numeric, so no
                    // partial position is posted.
                    double lat = jsonData.getDouble(LATITUDE);
                    double lng = jsonData.getDouble(LONGITUDE);
                    LatLng position = new LatLng(lat, lng);
                    LocationUpdateReceived lEvent = new LocationUpdateReceived(position, jsonData.toString());
                    mainThreadEventBus.post(lEvent);

                    if (Global.getInstance().getLastSeenCurrentRideStatusFragment() != null) {
                        Global.getInstance().getLastSeenCurrentRideStatusFragment().processLocationUpdate(new LocationUpdateReceived(position, jsonData.toString()));
                    }
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Console.wtf(TAG,  "NEW EXCEPTION 6666666666666666666");
        }
    }

    @Override
    public void onMessage(final String message) {

        // The bus is created on the socket's thread before any work is handed to the UI thread.
        if (mainThreadEventBus == null) {
            mainThreadEventBus =
                    new MainThreadEventBus(
                            GlobalEventBus.getInstance());
        }
        Console.wtf(TAG, "Socket onMessage: " + message);

        // Parsing and dispatch run on the UI thread, so events and fragment calls happen there, in
        // arrival order.
        UIThread.postAction(new Runnable() {
            // These shadow the outer constants with capitalized keys, so incoming frames use
            // "Command" and "Data" while outgoing ones use lowercase "command".
            private static final String COMMAND = "Command";
            private static final String DATA = "Data";

            @Override
            public void run() {

                try {
                    JSONObject jo = new JSONObject(message);
                    String cmd = jo.getString(COMMAND);
                    // A known command whose Data is missing or not an object throws here and is
                    // silently dropped, together with the heartbeat and subscribe checks below.
                    final int commandID = getCommandID(cmd);

                    if (commandID != -1) {
                        JSONObject jsonData = jo.getJSONObject(DATA);
                        onCommandReceived(commandID, jsonData);
                    }

                    // Checked after the table lookup and independent of it. A whole-string,
                    // case-sensitive regex match means only exactly "heartbeat" counts.
                    if(cmd.matches("heartbeat")) {
                        mainThreadEventBus.post(new SocketHeartbeatReceived());

                        if (Global.getInstance().getLastSeenCurrentRideStatusFragment() != null) {
                            Global.getInstance().getLastSeenCurrentRideStatusFragment().processHeartbeat(new SocketHeartbeatReceived());
                        }
                    }

                    // A lowercase "consumersubscribejob" both updates status through
                    // onCommandReceived and raises this event. "ConsumerSubscribeJob" gets the
                    // status update only, because this match is case-sensitive.
                    if(cmd.matches(CONSUMER_SUBSCRIBE_JOB)) {
                          mainThreadEventBus.post(new ConsumerSubscribeJobReceived(message));
                        if (Global.getInstance().getLastSeenCurrentRideStatusFragment() != null) {
                            Global.getInstance().getLastSeenCurrentRideStatusFragment().consumerSubscribeJobCameIn(new ConsumerSubscribeJobReceived(message));
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        super.onMessage(bytes);
    }

    @Override
    public void onClosing(int code, String reason, boolean remote) {
        super.onClosing(code, reason, remote);
    }

    @Override
    public void onCloseInitiated(int code, String reason) {
        super.onCloseInitiated(code, reason);
    }

    @Override
    public void onWebsocketClosing(WebSocket conn, int code, String reason,
            boolean remote) {
        super.onWebsocketClosing(conn, code, reason, remote);
    }

    @Override
    public void onWebsocketCloseInitiated(WebSocket conn, int code,
            String reason) {
        super.onWebsocketCloseInitiated(conn, code, reason);
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(
            WebSocket conn, Draft draft, ClientHandshake request)
            throws InvalidDataException {
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
    }

    @Override
    public void onWebsocketHandshakeReceivedAsClient(WebSocket conn,
            ClientHandshake request, ServerHandshake response)
            throws InvalidDataException {
        super.onWebsocketHandshakeReceivedAsClient(conn, request, response);
    }

    @Override
    public void onWebsocketHandshakeSentAsClient(WebSocket conn,
            ClientHandshake request) throws InvalidDataException {
        super.onWebsocketHandshakeSentAsClient(conn, request);
    }

    @Override
    public void onWebsocketPing(WebSocket conn, Framedata f) {
        super.onWebsocketPing(conn, f);
    }

    @Override
    public void onWebsocketPong(WebSocket conn, Framedata f) {
        super.onWebsocketPong(conn, f);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // Only an abnormal close reconnects. A normal close, such as from disconnectClient, leaves
        // the socket down.
        if (code == CloseFrame.ABNORMAL_CLOSE) {

            //retry connection (be sure ApplicationContext is available)
            UIThread.postActionDelayed(new Runnable() {
                @Override
                public void run() {
                    // The reconnect waits 5000 ms and is skipped entirely if no application
                    // context exists at that moment.
                    if (IRideApplication.getContext() != null) {
                        WebSocketHelper.initializeWebSocketClient(IRideApplication.getContext(), new WebSocketHelper.InitializeCallback() {
                            @Override
                            public void onComplete(boolean reconnected) {
                                Console.wtf(TAG, "onComplete reconnectionStatus=" + reconnected);
                            }

                            @Override
                            public WebSocketClientUsage onSuccess(WebSocketClientUsage reconnectedClient) {
                                // The reconnected client is ignored here; WebSocketHelper keeps
                                // its own reference to it.
                                return null;
                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                    }
                }
            }, 5000);
        }
    }

    /**
     * Closes only an open connection, and the close code that follows does not trigger onClose's
     * reconnect.
     */
    public void disconnectClient() {
        if (isConnected()) {
            close();
        }
    }

    /**
     * True only when a connection object exists and reports itself open.
     */
    private boolean isConnected() {
        WebSocket conn = getConnection();
        return ((conn != null) && conn.isOpen());
    }

    /**
     * Errors are ignored here; the close callback, if one follows, decides whether to reconnect.
     */
    @Override
    public void onError(Exception error) {
    }
}
