// Stand-in for the IPCS server and the crash collector that the app talks to: a small working replacement run on this machine from data.json.
package ipcsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves on 127.0.0.1 on a free port, over HTTP or, given an SSLContext, HTTPS. Every request but
 * the crash collector's needs the Basic credentials of a user of the data file. Answers are JSON,
 * and HTML for the location pages; an error answers 4xx with {"error_code", "message"}: 1 a bad
 * request, 10 a missing or wrong sign-in, 11 an unknown device key, 12 a wrong PIN, 20 an unknown
 * event or transaction. The lists below record what arrived; the raise and push methods hand back
 * the data payload that the push transport would carry to the app.
 */
public class IPCSServer {
    public static final String DEFAULT_DATA = "stubs/ipcsserver/data.json";
    public static final String REGISTRATION_PATH = "/mobile/registration_request/";
    public static final String MESSAGE_PATH = "/mobile/message_request/";
    public static final String EVENT_LIST_PATH = "/mobile/events/list/";
    public static final String EVENT_RECEIPT_PATH = "/mobile/events/receipt/";
    public static final String LOCATION_SEARCH_PATH = "/mobile/location/search/";
    public static final String TRACKING_PATH = "/mobile/tracking/";
    public static final String CRASH_PATH = "/raw_message_receiver/";
    /** The push text key and zero IV that the app's MessageDecryptTool decrypts with. */
    private static final byte[] PUSH_KEY = " ^_^ipcs_lite^_^".getBytes(UTF_8);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC);

    /** One request as it arrived: the account is "" when the sign-in was missing or wrong. */
    public static class Request {
        public final String method;
        public final String path;
        public final String account;
        public final Map<String, String> form;

        Request(String method, String path, String account, Map<String, String> form) {
            this.method = method;
            this.path = path;
            this.account = account;
            this.form = form;
        }

        @Override
        public String toString() {
            return method + " " + path + " (" + account + ") " + form;
        }
    }

    /** Every request, form and query fields included, in the order of arrival. */
    public final List<Request> requests = new CopyOnWriteArrayList<Request>();
    /** Form fields of each type=alarm_resp (alarm and notification receipts), plus "account". */
    public final List<Map<String, String>> alarmReceipts = new CopyOnWriteArrayList<Map<String, String>>();
    /** Form fields of each type=echo_resp, plus "account". */
    public final List<Map<String, String>> echoReceipts = new CopyOnWriteArrayList<Map<String, String>>();
    /** Form fields of each type=status_ind, plus "account". */
    public final List<Map<String, String>> statusInds = new CopyOnWriteArrayList<Map<String, String>>();
    /** Each crash report: "ipcs_id" from the path and "msg" from the body. */
    public final List<Map<String, String>> crashReports = new CopyOnWriteArrayList<Map<String, String>>();
    /** Milliseconds that each answer waits after its request was handled, as a slow server's does. */
    public volatile long answerDelay;

    private final JSONObject data;
    private final List<JSONObject> events = new ArrayList<JSONObject>();
    private final Map<String, String> deviceOfAccount = new HashMap<String, String>();
    private final Map<String, JSONObject> personOnDevice = new HashMap<String, JSONObject>();
    private boolean encryptPush = true;
    private long nextId = 1;
    private HttpServer server;
    private ExecutorService executor;

    private static class Failure extends Exception {
        final int status;
        final int code;

        Failure(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public IPCSServer() throws IOException {
        this(DEFAULT_DATA);
    }

    public IPCSServer(String dataPath) throws IOException {
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataPath)), UTF_8));
            JSONArray list = data.getJSONArray("events");
            for (int i = 0; i < list.length(); i++) {
                JSONObject e = list.getJSONObject(i);
                JSONObject event = newEvent(e.getLong("id"), e.getInt("priority"), e.getLong("ts"),
                        e.getLong("ipcs_id"), e.getString("to"), e.getString("rule"), e.getString("content"));
                if (e.has("cleared_by")) {
                    event.put("cleared_by", e.getString("cleared_by")).put("cleared_at", time(e.getLong("cleared_ts")))
                            .put("notes", e.optString("notes"));
                }
                if (e.has("reserved_by")) {
                    event.put("reserved_by", e.getString("reserved_by")).put("reserved_at", time(e.getLong("reserved_ts")));
                }
                events.add(event);
            }
        } catch (JSONException e) {
            throw new IOException("Bad data file " + dataPath, e);
        }
    }

    public IPCSServer start() throws IOException {
        return start(null);
    }

    /** Starts over HTTPS with the given context, or over HTTP when it is null. */
    public synchronized IPCSServer start(SSLContext sslContext) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        if (sslContext == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server = https;
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ipcs-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL the app's server setting takes, without a trailing "/". */
    public String url() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + port();
    }

    /** A copy of the event (alarm or message) with the given id, or null. */
    public synchronized JSONObject event(String id) {
        JSONObject e = find(id);
        try {
            return e == null ? null : new JSONObject(e.toString());
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Adds an unconfirmed alarm (priority 0) from the data's default reporter; returns the "alarm" push. */
    public synchronized Map<String, String> raiseAlarm(String text) {
        return raise(0, "alarm", "Alarm", text);
    }

    /** Adds an unread message (priority 1) from the data's default reporter; returns the "notification" push. */
    public synchronized Map<String, String> raiseMessage(String text) {
        return raise(1, "notification", "Message", text);
    }

    /** The "echo" push, with a new transaction id. */
    public synchronized Map<String, String> echo() {
        return push("echo", nextId++, null, null);
    }

    /** The "heartbeat" push: msg is the interval in seconds, or "disable_heartbeat". */
    public synchronized Map<String, String> heartbeat(String message) {
        return push("heartbeat", nextId++, message, null);
    }

    /** Marks the event reserved by the reserver and returns the "cancel" push for it. */
    public synchronized Map<String, String> cancel(String trId, String reserver) {
        JSONObject e = find(trId);
        if (e == null) {
            throw new IllegalArgumentException("No event " + trId);
        }
        try {
            e.put("reserved_by", reserver).put("reserved_at", time(now()));
            return push("cancel", e.getLong("id"), reserver, userById(e.getLong("ipcs_id")).optString("phone"));
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Ends the account's session (someone signed in elsewhere); returns the "logged_out" push. */
    public synchronized Map<String, String> loggedOut(String account) {
        endSession(account);
        return push("logged_out", nextId++, null, null);
    }

    /** Signs the person on the device out; returns the "pin_logged_out" push. */
    public synchronized Map<String, String> pinLoggedOut(String deviceKey) {
        personOnDevice.remove(deviceKey);
        return push("pin_logged_out", nextId++, null, null);
    }

    /** The push text as the app's MessageDecryptTool reads it: AES/CBC, '{' padded, URL-safe Base64, URL-encoded. */
    public static String encrypt(String text) {
        try {
            byte[] plain = text.getBytes(UTF_8);
            byte[] padded = Arrays.copyOf(plain, (plain.length + 15) / 16 * 16);
            Arrays.fill(padded, plain.length, padded.length, (byte) '{');
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(PUSH_KEY, "AES"), new IvParameterSpec(new byte[16]));
            return URLEncoder.encode(Base64.getUrlEncoder().encodeToString(cipher.doFinal(padded)), UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, String> raise(int priority, String action, String rule, String text) {
        try {
            JSONObject reporter = userById(data.getLong("default_reporter"));
            long ts = now();
            for (JSONObject e : events) {
                ts = Math.max(ts, e.getLong("reported_at_ts") + 1);
            }
            long id = nextId;
            events.add(newEvent(id, priority, ts, reporter.getLong("ipcs_id"), "mobile", rule, text));
            return push(action, id, text, priority == 0 ? reporter.optString("phone") : null);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private Map<String, String> push(String action, long trId, String message, String phone) {
        Map<String, String> payload = new LinkedHashMap<String, String>();
        payload.put("from", data.optString("sender_id"));
        payload.put("action", action);
        payload.put("tr_id", Long.toString(trId));
        if (message != null) {
            payload.put("msg", encryptPush ? encrypt(message) : message);
            payload.put("msg_encrypted", Boolean.toString(encryptPush));
        }
        if (phone != null) {
            payload.put("ph_nbr", phone);
        }
        return payload;
    }

    private JSONObject newEvent(long id, int priority, long ts, long ipcsId, String to, String rule, String content)
            throws JSONException {
        JSONObject reporter = userById(ipcsId);
        nextId = Math.max(nextId, id + 1);
        JSONObject r = new JSONObject().put("priority", Integer.toString(priority)).put("to", to)
                .put("name", rule).put("content", content);
        return new JSONObject().put("id", id).put("priority", priority).put("ipcs_id", ipcsId)
                .put("reported_at", time(ts)).put("reported_at_ts", ts)
                .put("reporter", reporter.optString("name")).put("location", reporter.optString("location"))
                .put("rules", new JSONArray().put(r)).put("notes", "")
                .put("cleared_by", "").put("cleared_at", "").put("reserved_by", "").put("reserved_at", "");
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json";
        String body;
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            String method = exchange.getRequestMethod();
            String text = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            Map<String, String> form = new LinkedHashMap<String, String>();
            parseForm(uri.getRawQuery(), form);
            boolean crash = path.startsWith(CRASH_PATH);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            // as a real server, it reads form fields only from a body that says it holds them
            if (!crash && contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(text, form);
            }
            JSONObject user = signedIn(exchange.getRequestHeaders().getFirst("Authorization"));
            requests.add(new Request(method, path, user == null ? "" : user.getString("account"), form));
            Object answer;
            synchronized (this) {
                if (crash) {
                    answer = crashReport(method, path, text);
                } else if (user == null) {
                    if (path.startsWith(LOCATION_SEARCH_PATH) || path.startsWith(TRACKING_PATH)) {
                        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"IPCS\"");
                    }
                    throw new Failure(401, 10, "Sign-in required");
                } else {
                    answer = route(path, form, user);
                }
            }
            if (answer instanceof String) {
                type = "text/html";
            }
            body = answer.toString();
        } catch (Failure f) {
            status = f.status;
            body = error(f.code, f.getMessage());
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = error(1, "Bad request: " + e);
        }
        try {
            Thread.sleep(answerDelay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object route(String path, Map<String, String> form, JSONObject user) throws Failure, JSONException {
        if (path.equals(REGISTRATION_PATH)) {
            return registration(form, user);
        } else if (path.equals(MESSAGE_PATH)) {
            return message(form, user);
        } else if (path.startsWith(EVENT_LIST_PATH)) {
            return list(form);
        } else if (path.startsWith(EVENT_RECEIPT_PATH)) {
            return receipt(path.substring(EVENT_RECEIPT_PATH.length()).replace("/", ""), form, user);
        } else if (path.startsWith(LOCATION_SEARCH_PATH)) {
            return searchPage(form.getOrDefault("q", ""));
        } else if (path.startsWith(TRACKING_PATH)) {
            return trackingPage(path.substring(TRACKING_PATH.length()).replace("/", ""));
        }
        throw new Failure(404, 1, "No such path: " + path);
    }

    private JSONObject registration(Map<String, String> form, JSONObject user) throws Failure, JSONException {
        String action = form.getOrDefault("action", "");
        String account = user.getString("account");
        String key = form.get("device_key");
        JSONObject device = null;
        if (key != null) {
            key = key.startsWith("key-") ? key.substring(4) : "";
            device = data.getJSONObject("devices").optJSONObject(key);
            if (device == null) {
                throw new Failure(403, 11, "Unknown device key");
            }
        }
        if (action.equals("configuration")) {
            JSONObject config = new JSONObject().put("sender_id", data.getString("sender_id"));
            for (String field : new String[] {"device_id", "name", "description", "quick_user_switch"}) {
                config.put(field, needDevice(device).getString(field));
            }
            return new JSONObject().put("config", config);
        } else if (action.equals("switch_user")) {
            needDevice(device);
            String pin = form.getOrDefault("pin", "");
            if (pin.equals("0")) {
                personOnDevice.remove(key);
                return ok();
            }
            JSONObject person = person("pin", pin);
            if (person == null) {
                throw new Failure(403, 12, "Wrong PIN");
            }
            personOnDevice.put(key, person);
            return ok().put("person_id", person.getString("person_id")).put("name", person.getString("name"));
        } else if (action.equals("logout")) {
            endSession(account);
            return ok();
        } else if (action.equals("echo")) {
            return ok();
        } else if (action.isEmpty() && form.containsKey("registration_id")) {
            needDevice(device);
            if (form.get("registration_id").isEmpty()) {
                throw new Failure(400, 1, "Push registration id missing");
            }
            deviceOfAccount.put(account, key);
            encryptPush = "1".equals(form.get("gcm_encryption"));
            return ok().put("data", new JSONObject().put("ipcs_id", user.getLong("ipcs_id"))
                    .put("login_key", user.getString("login_key")).put("name", clearer(account, user)));
        }
        throw new Failure(400, 1, "Unknown action: " + action);
    }

    private JSONObject message(Map<String, String> form, JSONObject user) throws Failure, JSONException {
        String type = form.getOrDefault("type", "");
        Map<String, String> record = new LinkedHashMap<String, String>(form);
        record.put("account", user.getString("account"));
        if (type.equals("alarm_resp")) {
            alarmReceipts.add(record);
            JSONObject e = find(form.get("tr_id"));
            if (e == null) {
                throw new Failure(404, 20, "Unknown transaction " + form.get("tr_id"));
            }
            if ("1".equals(form.get("response"))) {
                e.put("cleared_by", clearer(user.getString("account"), user)).put("cleared_at", time(now()));
            }
            return ok();
        } else if (type.equals("echo_resp")) {
            echoReceipts.add(record);
            return ok();
        } else if (type.equals("status_ind")) {
            statusInds.add(record);
            return ok();
        }
        throw new Failure(400, 1, "Unknown type: " + type);
    }

    /** Newest first, by priority, cleared_reserved_by category, older than to_timestamp, at most limit. */
    private JSONObject list(Map<String, String> form) throws JSONException {
        String priority = form.get("priority");
        String category = null;
        if (form.containsKey("searchdata")) {
            category = new JSONObject(form.get("searchdata")).optString("cleared_reserved_by", null);
        }
        String before = form.getOrDefault("to_timestamp", "");
        long olderThan = before.isEmpty() ? Long.MAX_VALUE : Long.parseLong(before);
        int limit = Integer.parseInt(form.getOrDefault("limit", "20"));
        List<JSONObject> sorted = new ArrayList<JSONObject>(events);
        sorted.sort(Comparator.comparingLong((JSONObject e) -> e.optLong("reported_at_ts")).reversed());
        JSONArray alarms = new JSONArray();
        for (JSONObject e : sorted) {
            String by = e.getString("cleared_by");
            boolean inCategory = category == null
                    || (category.isEmpty() ? by.isEmpty()
                    : category.equals("*") ? !by.isEmpty()
                    : category.equals(by) || category.equals(e.getString("reserved_by")));
            if (alarms.length() < limit && inCategory && e.getLong("reported_at_ts") < olderThan
                    && (priority == null || priority.equals(e.getString("priority")))) {
                alarms.put(e);
            }
        }
        return new JSONObject().put("alarms", alarms);
    }

    private JSONObject receipt(String id, Map<String, String> form, JSONObject user) throws Failure, JSONException {
        JSONObject e = find(id);
        if (e == null) {
            throw new Failure(404, 20, "Unknown event " + id);
        }
        JSONObject person = person("person_id", form.getOrDefault("person_id", ""));
        String by = person != null ? person.getString("name") : clearer(user.getString("account"), user);
        e.put("cleared_by", by).put("cleared_at", time(now())).put("notes", form.getOrDefault("comment", ""));
        return new JSONObject().put("event_priority", e.getString("priority")).put("event_id", e.getString("id"))
                .put("cleared", e.getString("cleared_at")).put("cleared_by", by)
                .put("message", e.getInt("priority") == 0 ? "Event confirmed" : "Message confirmed");
    }

    private String searchPage(String query) throws JSONException {
        StringBuilder html = new StringBuilder("<html><head><title>Location search</title></head><body>"
                + "<h1>Location search</h1><form method=\"get\"><input name=\"q\" value=\"" + escape(query)
                + "\"><button>Search</button></form><ul>");
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("name").toLowerCase().contains(query.toLowerCase())) {
                html.append("<li><a href=\"").append(TRACKING_PATH).append(u.getLong("ipcs_id")).append("/\">")
                        .append(escape(u.getString("name"))).append("</a>: ")
                        .append(escape(u.optString("location"))).append("</li>");
            }
        }
        return html.append("</ul></body></html>").toString();
    }

    private String trackingPage(String ipcsId) throws Failure, JSONException {
        JSONObject u = ipcsId.matches("\\d+") ? userById(Long.parseLong(ipcsId)) : new JSONObject();
        if (!u.has("name")) {
            throw new Failure(404, 20, "Unknown ipcs_id " + ipcsId);
        }
        String last = "none";
        long lastTs = -1;
        for (JSONObject e : events) {
            if (e.getLong("ipcs_id") == u.getLong("ipcs_id") && e.getLong("reported_at_ts") > lastTs) {
                lastTs = e.getLong("reported_at_ts");
                last = e.getString("reported_at") + " " + e.getJSONArray("rules").getJSONObject(0).getString("name");
            }
        }
        return "<html><head><title>Tracking " + escape(u.getString("name")) + "</title></head><body><h1>"
                + escape(u.getString("name")) + "</h1><p>Location: " + escape(u.optString("location"))
                + "</p><p>Phone: " + escape(u.optString("phone")) + "</p><p>Last report: " + escape(last)
                + "</p></body></html>";
    }

    private JSONObject crashReport(String method, String path, String body) throws Failure, JSONException {
        if (!method.equals("PUT")) {
            throw new Failure(405, 1, "PUT expected");
        }
        Map<String, String> report = new LinkedHashMap<String, String>();
        report.put("ipcs_id", path.substring(CRASH_PATH.length()).replace("/", ""));
        report.put("msg", new JSONObject(body).getString("msg"));
        crashReports.add(report);
        return ok();
    }

    /** The user whose Basic credentials these are, or null. */
    private JSONObject signedIn(String authorization) throws JSONException {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), UTF_8).split(":", 2);
        } catch (IllegalArgumentException e) {
            return null;
        }
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length() && credentials.length == 2; i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("account").equals(credentials[0]) && u.getString("password").equals(credentials[1])) {
                return u;
            }
        }
        return null;
    }

    /** Who confirms for the account: the person signed in on its device by PIN, else the user. */
    private String clearer(String account, JSONObject user) throws JSONException {
        String device = deviceOfAccount.get(account);
        JSONObject person = device == null ? null : personOnDevice.get(device);
        return person != null ? person.getString("name") : user.getString("name");
    }

    private void endSession(String account) {
        String device = deviceOfAccount.remove(account);
        if (device != null) {
            personOnDevice.remove(device);
        }
    }

    private JSONObject needDevice(JSONObject device) throws Failure {
        if (device == null) {
            throw new Failure(403, 11, "Device key missing");
        }
        return device;
    }

    private JSONObject person(String field, String value) throws JSONException {
        JSONArray persons = data.getJSONArray("persons");
        for (int i = 0; i < persons.length(); i++) {
            if (persons.getJSONObject(i).getString(field).equals(value)) {
                return persons.getJSONObject(i);
            }
        }
        return null;
    }

    /** The user with the ipcs_id, or an empty object. */
    private JSONObject userById(long ipcsId) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getLong("ipcs_id") == ipcsId) {
                return users.getJSONObject(i);
            }
        }
        return new JSONObject();
    }

    private JSONObject find(String id) {
        for (JSONObject e : events) {
            if (e.optString("id").equals(id)) {
                return e;
            }
        }
        return null;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "ok");
    }

    private static String error(int code, String message) {
        return "{\"error_code\": " + code + ", \"message\": " + JSONObject.quote(message) + "}";
    }

    private static void parseForm(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            into.putIfAbsent(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String time(long seconds) {
        return TIME.format(Instant.ofEpochSecond(seconds));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
