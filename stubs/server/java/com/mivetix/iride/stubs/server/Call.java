/*
 * Part of the replacement of the ride backend written for this project (stubs/server): one HTTP call,
 * with its query (and form fields), JSON body and signed-in account, and the ways to answer it.
 */
package com.mivetix.iride.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

class Call {

    final Backend b;
    final HttpExchange ex;
    final String method;
    /** Path segments after /API/ (or after the first "/" for root paths). */
    final String[] seg;
    final Map<String, String> query = new HashMap<String, String>();
    final String rawBody;
    /** The account of the token sent, or null. */
    JSONObject account;

    Call(Backend b, HttpExchange ex, String path) throws IOException {
        this.b = b;
        this.ex = ex;
        method = ex.getRequestMethod();
        seg = path.split("/");
        // The first value wins: setdestination sends access_token and state twice.
        parse(ex.getRequestURI().getRawQuery());
        rawBody = readBody();
        // A form's fields (multilogin's Password) are read as the query's.
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded"))
            parse(rawBody);
    }

    private void parse(String q) {
        if (q != null) {
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                if (!query.containsKey(k))
                    query.put(k, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    // A body that names no charset is read as ISO-8859-1, StringEntity's default; the client names UTF-8.
    private String readBody() throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String charset = "ISO-8859-1";
        if (type != null && type.contains("charset="))
            charset = type.substring(type.indexOf("charset=") + 8).trim();
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return new String(out.toByteArray(), Charset.forName(charset));
    }

    String arg(int i) {
        return seg.length > i ? seg[i] : null;
    }

    String q(String name) {
        return query.get(name);
    }

    double qd(String name, double def) {
        try {
            return Double.parseDouble(query.get(name));
        } catch (RuntimeException e) {
            return def;
        }
    }

    JSONObject body() {
        try {
            return new JSONObject(rawBody);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** 200 with Result.Status "true" and Data (left out when null). */
    void ok(Object data) throws IOException {
        envelope(200, true, "OK", data);
    }

    /** 200 with Result.Status "false": the client shows the message. */
    void fail(String message) throws IOException {
        envelope(200, false, message, null);
    }

    void envelope(int code, boolean status, String message, Object data) throws IOException {
        try {
            JSONObject result = new JSONObject().put("Status", String.valueOf(status)).put("Message", message);
            JSONObject reply = new JSONObject().put("Result", result);
            if (data != null) reply.put("Data", data);
            send(code, "application/json", reply.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    void send(int code, String type, String text) throws IOException {
        send(code, type + "; charset=utf-8", text.getBytes("UTF-8"));
    }

    void send(int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    void redirect(String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }
}
