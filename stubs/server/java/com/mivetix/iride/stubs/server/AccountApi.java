/*
 * Part of the replacement of the ride backend written for this project (stubs/server): the account
 * calls - login (302 with the token in the Location fragment), multilogin, register, config, profile, password
 * change and recovery, credit cards, UDFs and their validation.
 */
package com.mivetix.iride.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

final class AccountApi {

    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

    private AccountApi() {
    }

    static void login(Call c) throws Exception {
        String user = c.q("Username"), password = c.q("Password"), state = c.q("state");
        if (user == null || password == null || state == null || !"token".equals(c.q("response_type"))) {
            c.redirect("iride://oauth?error=invalid_request");
            return;
        }
        JSONObject account = c.b.accounts.get(user.trim().toLowerCase(Locale.US));
        if (account == null || !password.equals(account.getString("Password"))) {
            c.envelope(401, false, "Invalid email or password.", null);
            return;
        }
        c.redirect("iride://oauth#access_token=" + c.b.newToken(account) + "&state=" + state);
    }

    /** POST multilogin?Username=&AccountID=, form Password: the company accounts ({AccountID, Name}) the e-mail can log in to. */
    static void multiLogin(Call c) throws Exception {
        String user = c.q("Username"), password = c.q("Password");
        JSONObject account = user == null ? null : c.b.accounts.get(user.trim().toLowerCase(Locale.US));
        if (account == null || !account.getString("Password").equals(password)) {
            c.envelope(401, false, "Invalid email or password.", null);
            return;
        }
        c.ok(account.getJSONArray("Accounts"));
    }

    /** POST profile without a token: creates the account. */
    static void register(Call c) throws Exception {
        JSONObject in = c.body();
        String email = in.optString("Email").trim();
        String problem = email.matches(EMAIL) ? passwordProblem(c.b, in.optString("Password"))
                : "Please enter a valid email address";
        if (problem == null && (in.optString("FirstName").trim().isEmpty() || in.optString("LastName").trim().isEmpty()))
            problem = "Please enter your first and last name";
        if (problem == null && c.b.accounts.containsKey(email.toLowerCase(Locale.US)))
            problem = "An account with this email address already exists";
        if (problem != null) {
            c.fail(problem);
            return;
        }
        JSONObject account = new JSONObject().put("UserID", c.b.nextId()).put("Email", email)
                .put("Password", in.getString("Password")).put("FirstName", in.getString("FirstName").trim())
                .put("LastName", in.getString("LastName").trim()).put("CellPhone", in.optString("CellPhone"));
        c.b.addAccount(account);
        c.ok(new JSONObject().put("UserId", account.getString("UserID")).put("Existing", 0));
    }

    /** The config of the company account the app sent (AccountID), or of the user's first when it is not one of the user's. */
    static void config(Call c) throws Exception {
        JSONObject a = c.account;
        JSONObject d = new JSONObject(c.b.company().toString());
        JSONArray accounts = a.getJSONArray("Accounts");
        d.put("AccountID", accounts.getJSONObject(0).getString("AccountID"));
        for (int i = 0; i < accounts.length(); i++)
            if (accounts.getJSONObject(i).getString("AccountID").equals(c.q("AccountID"))) d.put("AccountID", c.q("AccountID"));
        d.put("UserID", a.getString("UserID")).put("FirstName", a.getString("FirstName"))
                .put("LastName", a.getString("LastName")).put("Email", a.getString("Email"))
                .put("Phone", a.optString("CellPhone")).put("CellPhone", a.optString("CellPhone"))
                .put("CCID", a.optString("DefaultCCID"));
        c.ok(d);
    }

    static void profile(Call c) throws Exception {
        JSONObject a = c.account;
        if ("PUT".equals(c.method)) {
            JSONObject in = c.body();
            String email = in.optString("Email", a.getString("Email")).trim();
            JSONObject other = c.b.accounts.get(email.toLowerCase(Locale.US));
            if (!email.matches(EMAIL) || in.optString("FirstName", "x").trim().isEmpty()
                    || in.optString("LastName", "x").trim().isEmpty()) {
                c.fail("Please enter your name and a valid email address");
                return;
            }
            if (other != null && other != a) {
                c.fail("An account with this email address already exists");
                return;
            }
            c.b.accounts.remove(a.getString("Email").toLowerCase(Locale.US));
            for (String k : new String[]{"FirstName", "LastName", "CellPhone"})
                if (in.has(k)) a.put(k, in.getString(k).trim());
            a.put("Email", email);
            c.b.accounts.put(email.toLowerCase(Locale.US), a);
        }
        c.ok(new JSONObject().put("FirstName", a.getString("FirstName")).put("LastName", a.getString("LastName"))
                .put("Email", a.getString("Email")).put("CellPhone", a.optString("CellPhone")));
    }

    /** PUT password; Data is left out, so no second (UpdatePasswordResponse) event fires. */
    static void password(Call c) throws Exception {
        String password = c.body().optString("Password");
        String problem = passwordProblem(c.b, password);
        if (problem != null) {
            c.fail(problem);
            return;
        }
        c.account.put("Password", password);
        c.ok(null);
    }

    /** POST password/recovery: sets a new random password (Backend.passwordOf reads it; no mail is sent). */
    static void recover(Call c) throws Exception {
        String email = c.body().optString("Email").trim();
        JSONObject a = c.b.accounts.get(email.toLowerCase(Locale.US));
        if (a == null) {
            c.fail("No account uses this email address");
            return;
        }
        a.put("Password", c.b.newToken(null).substring(0, 10));
        c.envelope(200, true, "A new password has been sent to " + email, null);
    }

    private static String passwordProblem(Backend b, String password) throws JSONException {
        int min = b.rules().getInt("MinimumPasswordLength");
        return password.length() < min ? "The password must have at least " + min + " characters" : null;
    }

    // ---- credit cards: GET/POST creditcard, PUT/DELETE creditcard/{CCID}; the default card is listed first ----

    static void creditCard(Call c) throws Exception {
        JSONObject a = c.account;
        JSONArray cards = a.getJSONArray("Cards");
        String id = c.arg(1);
        if (id == null && "GET".equals(c.method)) {
            JSONArray out = new JSONArray();
            for (int i = 0; i < cards.length(); i++)
                if (cards.getJSONObject(i).getString("CCID").equals(a.optString("DefaultCCID"))) out.put(cards.get(i));
            for (int i = 0; i < cards.length(); i++)
                if (!cards.getJSONObject(i).getString("CCID").equals(a.optString("DefaultCCID"))) out.put(cards.get(i));
            c.ok(out);
        } else if (id == null && "POST".equals(c.method)) {
            // Data is left out: a Data object on "creditcard" crashes the app.
            JSONObject in = c.body();
            String number = in.optString("CardNumber").replaceAll("[\\s-]", "");
            String problem = luhn(number) ? expiryProblem(in.optString("ExpDate")) : "Invalid card number";
            if (problem == null && !in.optString("CVC").matches("[0-9]{3,4}")) problem = "Invalid security code";
            if (problem == null && cardType(number) == null) problem = "This card type is not accepted";
            if (problem != null) {
                c.fail(problem);
                return;
            }
            String ccid = c.b.nextId();
            cards.put(new JSONObject().put("CCID", ccid).put("MaskCCNumber", "XXXX-XXXX-XXXX-" + number.substring(number.length() - 4))
                    .put("Type", cardType(number)).put("ExpDate", in.getString("ExpDate"))
                    .put("CCZip", in.optString("ZipCode")).put("CardHolder", in.optString("CardHolder")));
            if (a.optString("DefaultCCID").isEmpty()) a.put("DefaultCCID", ccid);
            c.ok(null);
        } else {
            int i = 0;
            while (i < cards.length() && !cards.getJSONObject(i).getString("CCID").equals(id)) i++;
            if (i == cards.length()) {
                c.fail("No credit card " + id);
            } else if ("DELETE".equals(c.method)) {
                cards.remove(i);
                if (id.equals(a.optString("DefaultCCID")))
                    a.put("DefaultCCID", cards.length() > 0 ? cards.getJSONObject(0).getString("CCID") : "");
                c.ok(null);
            } else if ("PUT".equals(c.method)) {
                JSONObject in = c.body();
                String problem = expiryProblem(in.optString("ExpDate"));
                if (problem == null && !in.optString("CVC").matches("[0-9]{3,4}|")) problem = "Invalid security code";
                if (problem != null) {
                    c.fail(problem);
                    return;
                }
                JSONObject card = cards.getJSONObject(i);
                card.put("ExpDate", in.getString("ExpDate")).put("CCZip", in.optString("ZipCode", card.getString("CCZip")));
                c.ok(card);
            } else {
                c.envelope(405, false, "Method not allowed", null);
            }
        }
    }

    static boolean luhn(String number) {
        if (!number.matches("[0-9]{13,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1 && (d *= 2) > 9) d -= 9;
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** VS, MC, AE or DC, the types the app has logos for; null for others. */
    static String cardType(String number) {
        if (number.startsWith("4")) return "VS";
        if (number.matches("5[1-5].*|2[2-7].*")) return "MC";
        if (number.matches("3[47].*")) return "AE";
        if (number.matches("6011.*|65.*|64[4-9].*")) return "DC";
        return null;
    }

    /** ExpDate is "MM/yy" (CreditCardActivity); the card is good to the end of that month. */
    static String expiryProblem(String expDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/yy", Locale.US);
        sdf.setLenient(false);
        try {
            Calendar end = Calendar.getInstance();
            end.setTime(sdf.parse(expDate));
            end.add(Calendar.MONTH, 1);
            return end.getTimeInMillis() > System.currentTimeMillis() ? null : "The card has expired";
        } catch (ParseException e) {
            return "Invalid expiry date";
        }
    }

    // ---- UDFs ----

    /** GET v2/reservations/udfs: a raw array (no envelope), each with the account's value. */
    static void udfs(Call c) throws Exception {
        JSONArray defs = c.b.data.getJSONArray("udfs");
        JSONObject values = c.account.getJSONObject("UDFValues");
        JSONArray out = new JSONArray();
        for (int i = 0; i < defs.length(); i++) {
            JSONObject u = new JSONObject(defs.getJSONObject(i).toString());
            out.put(u.put("Value", values.optString(u.getString("ID"), u.getString("DefaultValue"))));
        }
        c.send(200, "application/json", out.toString());
    }

    /** PUT v2/reservations/udfs/values: 200 when every value is valid (and stored), else 422. */
    static void udfValues(Call c) throws Exception {
        JSONObject attributes = c.body().optJSONObject("Attributes");
        if (!"PUT".equals(c.method) || attributes == null) {
            c.envelope(400, false, "Attributes are required", null);
            return;
        }
        String problem = udfProblem(c.b, attributes);
        if (problem != null) {
            c.envelope(422, false, problem, null);
            return;
        }
        for (Iterator<String> keys = attributes.keys(); keys.hasNext(); ) {
            String id = keys.next();
            c.account.getJSONObject("UDFValues").put(id, attributes.getString(id));
        }
        c.ok(null);
    }

    /** Why one of the values (UDF id → value) is not accepted, or null. */
    static String udfProblem(Backend b, JSONObject values) throws JSONException {
        JSONArray defs = b.data.getJSONArray("udfs");
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String id = keys.next(), value = values.getString(id).trim();
            JSONObject def = null;
            for (int i = 0; i < defs.length(); i++)
                if (defs.getJSONObject(i).getString("ID").equals(id)) def = defs.getJSONObject(i);
            if (def == null) return "Unknown field " + id;
            String label = def.getString("Label");
            JSONObject rule = def.getJSONObject("AttributeRule");
            JSONArray options = rule.getJSONArray("Options");
            if (value.isEmpty()) {
                if (def.getInt("Required") == 1) return label + " is required";
            } else if (!rule.getString("RegularExpression").isEmpty() && !value.matches(rule.getString("RegularExpression"))) {
                return label + ": " + rule.getString("Description");
            } else if (options.length() > 0) {
                boolean valid = false;
                for (int i = 0; i < options.length(); i++)
                    valid |= options.getJSONObject(i).getString("Value").equals(value) && options.getJSONObject(i).getInt("Valid") == 1;
                if (!valid) return label + ": " + value + " is not accepted";
            }
        }
        return null;
    }
}
