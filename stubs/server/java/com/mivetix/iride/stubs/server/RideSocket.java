/*
 * Part of the replacement of the ride backend written for this project (stubs/server): the ride
 * websocket (Java-WebSocket's server side). The app connects with ?id=<access token> and sends
 * consumersubscribejob / consumersubscribedriver; it gets the ride object, status updates
 * (dispatchupdatestatus), driver positions and heartbeats, each {"Command":..,"Data":{..}}.
 */
package com.mivetix.iride.stubs.server;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class RideSocket extends WebSocketServer {

    static final long HEARTBEAT_MILLIS = 15000;

    private final Backend b;
    private final Map<WebSocket, JSONObject> accounts = new HashMap<WebSocket, JSONObject>();
    private final Map<WebSocket, Set<String>> subscriptions = new HashMap<WebSocket, Set<String>>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final Timer heartbeat = new Timer("backend-heartbeat", true);
    private volatile Exception failure;

    RideSocket(Backend b, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.b = b;
    }

    /** Starts listening and returns once the port is bound. */
    void open() throws IOException {
        start();
        try {
            if (!started.await(10, TimeUnit.SECONDS)) failure = new IOException("no start in 10 s");
        } catch (InterruptedException e) {
            failure = e;
        }
        if (failure != null) throw new IOException("websocket on port " + getPort() + ": " + failure, failure);
        heartbeat.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (b) {
                    for (WebSocket conn : accounts.keySet())
                        send(conn, "heartbeat", timeData());
                }
            }
        }, HEARTBEAT_MILLIS, HEARTBEAT_MILLIS);
    }

    void close() {
        heartbeat.cancel();
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    private JSONObject account(ClientHandshake handshake) {
        String id = Call.decode(handshake.getResourceDescriptor().replaceFirst("^[^?]*\\??(.*&)?id=([^&]*).*$", "$2"));
        return b.tokens.get(id);
    }

    /** The id is the access token; an unknown one is closed with 1008 ("Unauthorized Access"). */
    @Override
    public void onOpen(final WebSocket conn, ClientHandshake handshake) {
        synchronized (b) {
            JSONObject account = account(handshake);
            if (account != null) {
                accounts.put(conn, account);
                subscriptions.put(conn, new HashSet<String>());
                return;
            }
        }
        // Closed a moment later: Java-WebSocket 1.3.4 fails on a close from within onOpen, and its
        // client never returns from connectBlocking when the handshake itself is refused.
        heartbeat.schedule(new TimerTask() {
            @Override
            public void run() {
                conn.close(CloseFrame.POLICY_VALIDATION, "Unauthorized Access");
            }
        }, 100);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        synchronized (b) {
            try {
                JSONObject in = new JSONObject(message);
                String command = in.optString("command").toLowerCase(Locale.US);
                Job job = b.jobs.get(in.optString("confirmation"));
                if (job == null || job.account != accounts.get(conn)) {
                    send(conn, "error", new JSONObject().put("Message", "No ride " + in.optString("confirmation")));
                    return;
                }
                subscriptions.get(conn).add(job.conf);
                if ("consumersubscribejob".equals(command)) send(conn, command, job.toSocket());
                if (job.car != null) send(conn, "consumersubscribedriver".equals(command) ? command : "position", position(job));
            } catch (JSONException e) {
                send(conn, "error", timeData());
            }
        }
    }

    /** Sends the ride's status, and its car's position, to the sockets subscribed to it (caller holds the Backend's lock). */
    void push(Job job) throws JSONException {
        for (Map.Entry<WebSocket, Set<String>> e : subscriptions.entrySet()) {
            if (!e.getValue().contains(job.conf)) continue;
            send(e.getKey(), "dispatchupdatestatus", job.toSocket());
            if (job.car != null && !job.ended()) send(e.getKey(), "position", position(job)); // the app drops its ride at the end
        }
    }

    private static JSONObject position(Job job) throws JSONException {
        return new JSONObject().put("latitude", job.car.getDouble("Latitude")).put("longitude", job.car.getDouble("Longitude"));
    }

    private static JSONObject timeData() {
        try {
            return new JSONObject().put("Time", System.currentTimeMillis());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private void send(WebSocket conn, String command, JSONObject data) {
        try {
            if (conn.isOpen()) conn.send(new JSONObject().put("Command", command).put("Data", data).toString());
        } catch (JSONException | RuntimeException e) {
            // closed meanwhile
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (b) {
            accounts.remove(conn);
            subscriptions.remove(conn);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            failure = ex;
            started.countDown();
        }
    }
}
