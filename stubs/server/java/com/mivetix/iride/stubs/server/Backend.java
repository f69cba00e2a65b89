/*
 * The replacement of the ride backend written for this project (stubs/server): a small in-memory
 * server for the app's HTTP calls (com.sun.net.httpserver, on 127.0.0.1:port) and its websocket
 * (RideSocket, on port + 1). Its data is backend-data.json; everything else is computed from what is
 * sent. Dispatch is not rebuilt: advanceJob(conf) moves a ride to its next status and pushes it.
 *
 * Start: Backend.start(8089) from a test or run, or `java ... com.mivetix.iride.stubs.server.Backend [port]`.
 */
package com.mivetix.iride.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class Backend {

    /** The HTTP port the app's server.xml names; the websocket listens on the next port. */
    public static final int PORT = 8089;

    static final String TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String[] TIME_FORMATS = {TIME, "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm:ss",
            "MM/dd/yyyy hh:mm a", "MM/dd/yyyy HH:mm"};
    private static final double EARTH_MILES = 3958.8;
    private static final double METRES_PER_MILE = 1609.344;

    final JSONObject data;
    final int port;
    final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>(); // by lower-case email
    final Map<String, JSONObject> tokens = new HashMap<String, JSONObject>();
    final Map<String, Job> jobs = new LinkedHashMap<String, Job>();
    RideSocket socket;
    private HttpServer http;
    private final Random random = new Random();
    private int lastId = 2000;

    private Backend(int port) throws IOException, JSONException {
        this.port = port;
        data = load();
        JSONArray seed = data.getJSONArray("accounts");
        for (int i = 0; i < seed.length(); i++)
            addAccount(seed.getJSONObject(i));
    }

    /** Starts HTTP on 127.0.0.1:port and the websocket on port + 1, with fresh state from the data file. */
    public static Backend start(int port) throws IOException {
        return start(port, port + 1);
    }

    public static Backend start(int httpPort, int socketPort) throws IOException {
        final Backend b;
        try {
            b = new Backend(httpPort);
        } catch (JSONException e) {
            throw new IOException("backend-data.json: " + e.getMessage(), e);
        }
        b.http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        b.http.createContext("/", ex -> b.handle(ex));
        b.http.start();
        b.socket = new RideSocket(b, socketPort);
        try {
            b.socket.open();
        } catch (IOException e) {
            b.http.stop(0);
            throw e;
        }
        return b;
    }

    public void stop() {
        http.stop(0);
        socket.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("backend: http://127.0.0.1:" + port + "/API/  ws://127.0.0.1:" + (port + 1)
                + "/consumerService  advance a ride: GET /control/advance/<confirmation>");
    }

    // ---- control calls (dispatch's part, for runs and tests) ----

    /**
     * Moves a ride to its next status (NEW → CARASSIGN → ENROUTE → ONLOCATION → LOADED → DROPPEDOFF),
     * assigning the nearest free fleet car on the first step and moving it, and pushes the status and
     * the car's position to the sockets subscribed to the ride. Returns the new status.
     */
    public synchronized String advanceJob(String confirmationNumber) {
        Job job = jobs.get(confirmationNumber);
        if (job == null)
            throw new IllegalArgumentException("no ride " + confirmationNumber);
        if (job.ended())
            throw new IllegalStateException("ride " + confirmationNumber + " has ended: " + Job.CODE[job.status]);
        try {
            if (job.status == Job.NEW) {
                job.car = freeCar(job);
                if (job.car == null)
                    throw new IllegalStateException("no free car for ride " + confirmationNumber);
            }
            job.status++;
            double[] pickup = Job.point(job.address(0));
            double[] car = {job.car.getDouble("Latitude"), job.car.getDouble("Longitude")};
            if (job.status == Job.ENROUTE)
                moveCar(job.car, (car[0] + pickup[0]) / 2, (car[1] + pickup[1]) / 2);
            else if (job.status == Job.ONLOCATION)
                moveCar(job.car, pickup[0], pickup[1]);
            else if (job.status == Job.DROPPEDOFF && job.destination() != null)
                moveCar(job.car, job.destination()[0], job.destination()[1]);
            socket.push(job);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return Job.CODE[job.status];
    }

    /** Forgets every token: the next call answers "Unauthorized Access" and the app logs in again. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    /** The account's current password (password recovery sets a new one instead of mailing it). */
    public synchronized String passwordOf(String email) {
        JSONObject account = accounts.get(email.toLowerCase(Locale.US));
        return account == null ? null : account.optString("Password", null);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        boolean api = path.startsWith("/API/");
        Call c = null;
        try {
            c = new Call(this, ex, api ? path.substring(5) : path.substring(1));
            System.out.println("[backend] " + c.method + " " + path);
            synchronized (this) {
                if (api)
                    api(c);
                else
                    root(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (c != null) c.envelope(500, false, e.toString(), null);
            } catch (IOException ignored) {
                // the answer had begun already
            }
        } finally {
            ex.close();
        }
    }

    private void root(Call c) throws Exception {
        String name = c.arg(0);
        if ("v2".equals(name) && "udfs".equals(c.arg(2))) {
            if (signIn(c)) {
                if (c.arg(3) == null) AccountApi.udfs(c);
                else AccountApi.udfValues(c);
            }
        } else if ("airline".equals(name)) {
            GeoApi.airlines(c);
        } else if ("maps".equals(name)) {
            GeoApi.directions(c);
        } else if ("DriverImages".equals(name)) {
            GeoApi.driverImage(c);
        } else if ("legal".equals(name)) {
            c.send(200, "text/html", data.getString("legal"));
        } else if ("control".equals(name)) {
            control(c);
        } else {
            c.envelope(404, false, "Unknown call", null);
        }
    }

    private void api(Call c) throws Exception {
        String name = c.arg(0);
        boolean post = "POST".equals(c.method);
        if ("login".equals(name)) AccountApi.login(c);
        else if (post && "multilogin".equals(name)) AccountApi.multiLogin(c);
        else if ("revgeo".equals(name)) GeoApi.revgeo(c);
        else if ("geo".equals(name)) GeoApi.geo(c);
        else if (post && "profile".equals(name)) AccountApi.register(c);
        else if (post && "password".equals(name) && "recovery".equals(c.arg(1))) AccountApi.recover(c);
        else if (signIn(c)) {
            switch (name) {
                case "config": AccountApi.config(c); break;
                case "profile": AccountApi.profile(c); break;
                case "password": AccountApi.password(c); break;
                case "creditcard": AccountApi.creditCard(c); break;
                case "reservation": RideApi.reservation(c); break;
                case "rides": RideApi.rides(c); break;
                case "frequentaddresses": RideApi.frequentAddresses(c); break;
                case "activejob": RideApi.activeJob(c); break;
                case "jobstatus": RideApi.jobStatus(c); break;
                case "charges": RideApi.charges(c); break;
                case "rating": RideApi.rating(c); break;
                case "setdestination": RideApi.setDestination(c); break;
                case "validatepromocode": RideApi.promo(c); break;
                case "pricebreakdown": RideApi.price(c); break;
                case "checkavailability": RideApi.availability(c); break;
                case "nearbycars": RideApi.nearbyCars(c); break;
                case "pickuppoints": RideApi.pickupPoints(c); break;
                case "gethours": RideApi.hours(c); break;
                default: c.envelope(404, false, "Unknown call", null);
            }
        }
    }

    private boolean signIn(Call c) throws IOException {
        String token = c.q("access_token");
        c.account = token == null ? null : tokens.get(token);
        if (c.account == null) c.fail("Unauthorized Access");
        return c.account != null;
    }

    private void control(Call c) throws Exception {
        if ("advance".equals(c.arg(1))) {
            try {
                String status = advanceJob(c.arg(2));
                c.ok(new JSONObject().put("confirmationNumber", c.arg(2)).put("status", status));
            } catch (RuntimeException e) {
                c.envelope(409, false, e.getMessage(), null);
            }
        } else if ("expiretokens".equals(c.arg(1))) {
            expireTokens();
            c.ok(null);
        } else {
            c.envelope(404, false, "Unknown control call", null);
        }
    }

    // ---- state ----

    private static JSONObject load() throws IOException, JSONException {
        InputStream in = Backend.class.getResourceAsStream("/backend-data.json");
        if (in == null) throw new IOException("backend-data.json is not on the classpath");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        in.close();
        return new JSONObject(new String(out.toByteArray(), "UTF-8"));
    }

    JSONObject company() throws JSONException {
        return data.getJSONObject("company");
    }

    JSONObject rules() throws JSONException {
        return data.getJSONObject("rules");
    }

    void addAccount(JSONObject account) throws JSONException {
        if (!account.has("Cards")) account.put("Cards", new JSONArray());
        if (!account.has("UDFValues")) account.put("UDFValues", new JSONObject());
        if (!account.has("Accounts")) account.put("Accounts", new JSONArray().put(new JSONObject()
                .put("AccountID", company().getString("AccountID")).put("Name", company().getString("CompanyName"))));
        accounts.put(account.getString("Email").toLowerCase(Locale.US), account);
    }

    String nextId() {
        return String.valueOf(++lastId);
    }

    /** Hex only: URL-safe, and it can never hold the text "state" that the client searches for. */
    String newToken(JSONObject account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        if (account != null) tokens.put(token, account);
        return token;
    }

    String newConfirmation() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        String conf;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++)
                sb.append(letters.charAt(random.nextInt(letters.length())));
            conf = sb.toString();
        } while (jobs.containsKey(conf));
        return conf;
    }

    /** The caller's ride, or null after answering that there is none. */
    Job job(Call c, String conf) throws IOException {
        Job job = conf == null ? null : jobs.get(conf);
        if (job == null || job.account != c.account) {
            c.fail("No ride " + conf);
            return null;
        }
        return job;
    }

    // ---- fleet, services, places ----

    JSONObject vehicleType(String serviceId, String vehicleTypeId) throws JSONException {
        JSONArray services = data.getJSONArray("services");
        for (int i = 0; i < services.length(); i++) {
            JSONObject s = services.getJSONObject(i);
            if (serviceId != null && !serviceId.equals(s.getString("ID"))) continue;
            JSONArray types = s.getJSONArray("VehicleTypes");
            for (int j = 0; j < types.length(); j++)
                if (types.getJSONObject(j).getString("ID").equals(vehicleTypeId)) return types.getJSONObject(j);
        }
        return null;
    }

    String defaultVehicleTypeId() throws JSONException {
        JSONObject company = company();
        JSONArray services = data.getJSONArray("services");
        for (int i = 0; i < services.length(); i++) {
            JSONObject s = services.getJSONObject(i);
            JSONArray types = s.getJSONArray("VehicleTypes");
            for (int j = 0; s.getString("ID").equals(company.getString("DefaultServiceType")) && j < types.length(); j++)
                if (types.getJSONObject(j).optString("VehicleClass").equals(company.getString("DefaultVehicleClass")))
                    return types.getJSONObject(j).getString("ID");
        }
        return services.getJSONObject(0).getJSONArray("VehicleTypes").getJSONObject(0).getString("ID");
    }

    boolean busy(JSONObject car) {
        for (Job j : jobs.values())
            if (j.car == car && j.status > Job.NEW && !j.ended()) return true;
        return false;
    }

    static boolean serves(JSONObject car, String serviceId) throws JSONException {
        JSONArray types = car.getJSONArray("ServiceTypes");
        for (int i = 0; i < types.length(); i++)
            if (types.getString(i).equals(serviceId)) return true;
        return false;
    }

    private JSONObject freeCar(Job job) throws JSONException {
        double[] p = Job.point(job.address(0));
        JSONObject best = null, any = null;
        double bestMiles = Double.MAX_VALUE, anyMiles = Double.MAX_VALUE;
        JSONArray fleet = data.getJSONArray("fleet");
        for (int i = 0; i < fleet.length(); i++) {
            JSONObject car = fleet.getJSONObject(i);
            if (busy(car)) continue;
            double d = miles(p[0], p[1], car.getDouble("Latitude"), car.getDouble("Longitude"));
            if (d < anyMiles) { any = car; anyMiles = d; }
            if (d < bestMiles && car.getString("VehicleTypeID").equals(job.vehicleTypeId())
                    && serves(car, job.request.optString("ServiceTypeID"))) { best = car; bestMiles = d; }
        }
        return best != null ? best : any;
    }

    private static void moveCar(JSONObject car, double lat, double lng) throws JSONException {
        double lat0 = Math.toRadians(car.getDouble("Latitude")), lat1 = Math.toRadians(lat);
        double dLng = Math.toRadians(lng - car.getDouble("Longitude"));
        if (lat0 != lat1 || dLng != 0) {
            double y = Math.sin(dLng) * Math.cos(lat1);
            double x = Math.cos(lat0) * Math.sin(lat1) - Math.sin(lat0) * Math.cos(lat1) * Math.cos(dLng);
            car.put("Bearing", Math.round((Math.toDegrees(Math.atan2(y, x)) + 360) % 360));
        }
        car.put("Latitude", lat).put("Longitude", lng);
    }

    /** The driver object of the socket's ride (read by the app's IRideDriver). */
    JSONObject driver(JSONObject car) throws JSONException {
        JSONObject d = car.getJSONObject("Driver");
        JSONObject type = vehicleType(null, car.getString("VehicleTypeID"));
        return new JSONObject().put("driver_id", d.getString("ID")).put("driver_first", d.getString("FirstName"))
                .put("driver_last", d.getString("LastName")).put("phone_number", d.getString("Phone"))
                .put("car_id", car.getString("ID")).put("car_num", car.getString("CarNumber"))
                .put("car_color", car.getString("Color")).put("car_year", car.getString("Year"))
                .put("car_make", car.getString("Make")).put("car_model", car.getString("Model"))
                .put("vehicle_type", type == null ? "" : type.getString("Description"))
                .put("license_plate", car.getString("LicensePlate")).put("company", company().getString("CompanyName"))
                .put("image_path", "http://127.0.0.1:" + port + "/DriverImages/" + d.getString("ID") + ".png")
                .put("latitude", car.getDouble("Latitude")).put("longitude", car.getDouble("Longitude"));
    }

    boolean inServiceArea(double lat, double lng) throws JSONException {
        JSONObject area = rules().getJSONObject("ServiceArea");
        return miles(lat, lng, area.getDouble("Latitude"), area.getDouble("Longitude")) <= area.getDouble("RadiusMiles");
    }

    /** The nearest place within its radius of the point, or null. */
    JSONObject nearestPlace(double lat, double lng) throws JSONException {
        JSONArray places = data.getJSONArray("places");
        JSONObject best = null;
        double bestMiles = Double.MAX_VALUE;
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            double d = miles(lat, lng, p.getDouble("Latitude"), p.getDouble("Longitude"));
            if (d <= p.optDouble("RadiusMiles", rules().getDouble("PlaceRadiusMiles")) && d < bestMiles) {
                best = p;
                bestMiles = d;
            }
        }
        return best;
    }

    JSONObject promo(String idOrCode) throws JSONException {
        JSONArray codes = data.getJSONArray("promoCodes");
        for (int i = 0; idOrCode != null && i < codes.length(); i++) {
            JSONObject p = codes.getJSONObject(i);
            if ((p.getString("ID").equalsIgnoreCase(idOrCode) || p.getString("Code").equalsIgnoreCase(idOrCode))
                    && parseTime(p.getString("Expires") + " 23:59:59") >= System.currentTimeMillis())
                return p;
        }
        return null;
    }

    // ---- distance, time and fares ----

    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_MILES * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static long metres(double miles) {
        return Math.round(miles * METRES_PER_MILE);
    }

    /** Road miles: the great-circle distance times the road factor. */
    double roadMiles(double lat1, double lng1, double lat2, double lng2) throws JSONException {
        return miles(lat1, lng1, lat2, lng2) * rules().getDouble("RoadFactor");
    }

    double driveMinutes(double roadMiles) throws JSONException {
        return roadMiles / rules().getDouble("AverageSpeedMph") * 60;
    }

    /** The fare's lines, as pricebreakdown's VariablePricing; the last one is EstimatedTotal. */
    JSONArray fareLines(String vehicleTypeId, double miles, double minutes, JSONObject promo) throws JSONException {
        JSONObject rates = data.getJSONObject("rates");
        JSONObject rate = rates.optJSONObject(vehicleTypeId);
        if (rate == null) rate = rates.getJSONObject(defaultVehicleTypeId());
        double base = rate.getDouble("BaseFare");
        double distance = round(miles * rate.getDouble("PerMile"));
        double time = round(minutes * rate.getDouble("PerMinute"));
        JSONArray lines = new JSONArray().put(line("BaseFare", base, 1)).put(line("DistanceCharge", distance, 2))
                .put(line("TimeCharge", time, 3));
        double total = base + distance + time;
        if (total < rate.getDouble("Minimum")) {
            lines.put(line("MinimumFareAdjustment", round(rate.getDouble("Minimum") - total), 4));
            total = rate.getDouble("Minimum");
        }
        if (promo != null) {
            double off = round(total * promo.getDouble("Percent") / 100);
            lines.put(line("PromoDiscount", -off, 5));
            total -= off;
        }
        return lines.put(line("EstimatedTotal", round(total), 9));
    }

    private static JSONObject line(String name, double amount, int priority) throws JSONException {
        return new JSONObject().put("ChargeName", name).put("Amount", amount).put("Priority", priority);
    }

    static double round(double money) {
        return Math.round(money * 100) / 100.0;
    }

    static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    static String format(long time) {
        return new SimpleDateFormat(TIME, Locale.US).format(time);
    }

    /** The pickup time sent; empty or "ASAP" means now; null when it can't be read. */
    static Long parseTime(String text) {
        if (text == null || text.trim().isEmpty() || text.trim().equalsIgnoreCase("ASAP"))
            return System.currentTimeMillis();
        for (String f : TIME_FORMATS) {
            SimpleDateFormat sdf = new SimpleDateFormat(f, Locale.US);
            sdf.setLenient(false);
            try {
                return sdf.parse(text.trim()).getTime();
            } catch (ParseException ignored) {
                // next format
            }
        }
        return null;
    }

    /** Why a pickup time can't be booked, or null. */
    String timeProblem(Long time) throws JSONException {
        if (time == null) return "Invalid pickup time";
        if (time < System.currentTimeMillis() - 15 * 60000L) return "The pickup time has passed";
        JSONArray blackouts = company().getJSONArray("BlackoutDates");
        for (int i = 0; i < blackouts.length(); i++) {
            JSONObject b = blackouts.getJSONObject(i);
            if (time / 1000 >= b.getLong("Start") && time / 1000 <= b.getLong("End")) return b.getString("Message");
        }
        return null;
    }
}
