/*
 * Stand-in for the cloud REST server, which can't be had here: a plain local HTTP server on
 * 127.0.0.1 (any free port) that keeps the account, locations, thermostats, prefs and weather
 * seeded from cloud-seed.json and answers every request from that state; POSTs change the state,
 * so later GETs show the change. Tests read and change the state through the public methods.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class CloudStandIn {

    /** One request as the stand-in received it (header names in lower case). */
    public static class Req {
        public final String method, path, query, body;
        public final Map<String, String> headers;
        Req(String method, String path, String query, Map<String, String> headers, String body) {
            this.method = method; this.path = path; this.query = query; this.headers = headers; this.body = body;
        }
        public String header(String name) { return headers.get(name.toLowerCase()); }
        public JsonObject json() { return JsonParser.parseString(body).getAsJsonObject(); }
        @Override public String toString() { return method + " " + path + (query != null ? "?" + query : "") + " " + body; }
    }

    private final JsonObject state;
    private final Map<String, String> tokens = new HashMap<>();          // token -> phone deviceId
    private final Map<String, String> pendingKeys = new HashMap<>();     // authKey -> thermostat id
    private final Map<String, JsonObject> seenDevices = new HashMap<>(); // devices that called in, not in the account
    private final Map<String, String> phoneDevices = new HashMap<>();    // locationId|phone -> geofence device id
    private final Map<String, Integer> forced = new LinkedHashMap<>();   // "METHOD path-regex" -> status
    private final List<String> forcedPages = new ArrayList<>();           // forced ones answered with an HTML page
    private final List<Req> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private int nextId = 1;

    public CloudStandIn() throws IOException {
        this(seedFile());
    }

    public CloudStandIn(Path seed) throws IOException {
        state = JsonParser.parseString(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)).getAsJsonObject();
        long now = System.currentTimeMillis();
        for (JsonElement e : state.getAsJsonArray("thermostats")) {
            JsonObject t = e.getAsJsonObject();
            fillDefaults(t);
            // the seed gives how long ago each thermostat last called in; the state keeps the time
            if (t.has("sinceLastConnectedMs")) {
                long since = t.remove("sinceLastConnectedMs").getAsLong();
                if (since > 0) t.addProperty("lastConnected", now - since);
            }
        }
    }

    /** stubs/standin/cloud-seed.json from the project directory. */
    public static Path seedFile() {
        return Paths.get("stubs/standin/cloud-seed.json");
    }

    public synchronized CloudStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "cloud-standin"); t.setDaemon(true); return t; }));
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public int getPort() { return server.getAddress().getPort(); }

    public String getBaseUrl() { return "http://127.0.0.1:" + getPort(); }

    // ---- state access for tests ----

    /** The whole live state (account, locations, thermostats, weather, targetFirmware, ...). */
    public JsonObject state() { return state; }
    public JsonObject getAccount() { return state.getAsJsonObject("account"); }
    public JsonObject getPrefs() { return getAccount().getAsJsonObject("prefs"); }
    public JsonArray getLocations() { return state.getAsJsonArray("locations"); }
    public JsonArray getThermostats() { return state.getAsJsonArray("thermostats"); }
    public synchronized JsonObject getLocation(String id) { return find(getLocations(), id); }
    public synchronized JsonObject getThermostat(String id) { return find(getThermostats(), id); }

    /** Sets one field of a thermostat (value: String, Number, Boolean, JsonElement or null). */
    public synchronized void setThermostatField(String id, String key, Object value) {
        getThermostat(id).add(key, toJson(value));
    }

    /** Sets one field of a location's settings. */
    public synchronized void setLocationSetting(String id, String key, Object value) {
        getLocation(id).getAsJsonObject("settings").add(key, toJson(value));
    }

    /** Marks the thermostat as having called in now (online) or never (offline when false). */
    public synchronized void setConnected(String id, boolean connected) {
        JsonObject t = getThermostat(id);
        if (connected) t.addProperty("lastConnected", System.currentTimeMillis()); else t.remove("lastConnected");
    }

    /** Answers every request whose method and path match with this status (until clearForced). */
    public synchronized void forceStatus(String method, String pathRegex, int status) { forced.put(method + " " + pathRegex, status); }
    /** As forceStatus, but answered with an HTML error page, as a proxy in front of the server answers. */
    public synchronized void forcePage(String method, String pathRegex, int status) { forceStatus(method, pathRegex, status); forcedPages.add(method + " " + pathRegex); }
    public synchronized void clearForced() { forced.clear(); forcedPages.clear(); }

    /** Issues a session token for tests that start signed in. */
    public synchronized String issueToken(String phoneDeviceId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, phoneDeviceId);
        return token;
    }
    public synchronized void revokeTokens() { tokens.clear(); }

    public List<Req> getRequests() { synchronized (requests) { return new ArrayList<>(requests); } }
    public void clearRequests() { requests.clear(); }
    /** The last request with this method whose path matches the regex, or null. */
    public Req lastRequest(String method, String pathRegex) {
        List<Req> all = getRequests();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).method.equals(method) && all.get(i).path.matches(pathRegex)) return all.get(i);
        }
        return null;
    }

    // ---- HTTP ----

    private static class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
        Map<String, String> headers = new HashMap<>();
        ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
        String body;
        try (InputStream in = ex.getRequestBody()) { body = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        Req req = new Req(method, path, query, headers, body);
        Reply reply;
        try {
            synchronized (this) { reply = route(req); }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = json(400, msg("BAD_REQUEST"));
        }
        requests.add(req); // after the change is applied, so a test that sees the request sees its effect
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(reply.body); }
    }

    private Reply route(Req r) {
        for (Map.Entry<String, Integer> f : forced.entrySet()) {
            String[] mp = f.getKey().split(" ", 2);
            if (mp[0].equals(r.method) && r.path.matches(mp[1])) {
                if (forcedPages.contains(f.getKey())) return new Reply(f.getValue(), "text/html", page("Error " + f.getValue(), "").body);
                return json(f.getValue(), f.getValue() == 401 ? msg("INVALID_SESSION_KEY") : new JsonObject());
            }
        }
        String[] p = r.path.substring(1).split("/");
        String m = r.method;
        // public endpoints and the pages
        if (r.path.equals("/rest/public/mobileAuth") && m.equals("POST")) return auth(form(r.body));
        if (r.path.equals("/rest/public/mobileCreateAccount") && m.equals("POST")) return createAccount(r.json());
        if (r.path.equals("/rest/public/mobileReset") && m.equals("POST")) return reset(r.json());
        if (r.path.equals("/device/connect") && m.equals("POST")) return deviceConnect(r.json());
        if (p[0].equals("firmware") && p.length == 2) return firmwareFile(p[1]);
        if (r.path.equals("/support.html")) return page("Support", "<p>Help for " + getAccount().get("email").getAsString() + "</p>");
        if (r.path.equals("/runtime_mobile.html")) return page("Runtime", RUNTIME_SCRIPT);
        if (p[0].equals("enroll") && (p.length == 2 || p.length == 3)) return enrollPage(p[1], p.length == 3 ? p[2] : "");
        if (!p[0].equals("rest")) return json(404, msg("NOT_FOUND"));
        String phone = tokens.get(r.header("X-Mobile-Auth"));
        if (phone == null) return json(401, msg("INVALID_SESSION_KEY"));

        String res = p.length > 1 ? p[1] : "";
        Map<String, String> q = form(r.query);
        if (res.equals("locations")) {
            if (p.length == 2 && m.equals("GET")) return json(200, locationsFor(phone));
            JsonObject loc = getLocation(p[2]);
            if (loc == null) return json(403, msg("FORBIDDEN"));
            if (p.length == 3 && m.equals("POST")) return postLocation(loc, r.json());
            if (p.length >= 4 && p[3].equals("geofence") && m.equals("POST")) return addGeofenceDevice(loc, phone, r.json());
            if (p.length == 5 && p[3].equals("geofence") && m.equals("DELETE")) return removeGeofenceDevice(loc, p[4]);
            if (p.length >= 4 && p[3].equals("proximity") && m.equals("POST")) return proximity(loc, p.length > 4 ? p[4] : phoneDevices.get(p[2] + "|" + phone), r.json());
        }
        if (res.equals("thermostats") && m.equals("GET")) {
            if (p.length == 2) {
                JsonArray out = new JsonArray();
                for (JsonElement t : getThermostats()) out.add(thermostatOut(t.getAsJsonObject()));
                return json(200, out);
            }
            if (p.length == 4 && p[3].equals("scheduleCompatibility")) return compatibility(p[2]);
            if (p.length == 4) {
                JsonObject t = getThermostat(p[3]);
                return t == null ? json(403, msg("FORBIDDEN")) : json(200, thermostatOut(t));
            }
        }
        if (res.equals("prefs")) {
            if (m.equals("POST")) merge(getPrefs(), r.json());
            return json(200, getPrefs());
        }
        if (r.path.equals("/rest/enroll/get_program_offer")) return programOffer(q.get("notNowTs"));
        if (res.equals("enroll") && p.length == 3 && m.equals("POST")) return enroll(p[2], r.json());
        if (r.path.equals("/rest/gateways/targetFirmware")) return json(200, targetFirmware());
        if (res.equals("weather") && p.length == 4 && p[2].equals("conditions")) {
            JsonObject w = state.getAsJsonObject("weather").getAsJsonObject(p[3]);
            if (w == null) return json(404, msg("NOT_FOUND"));
            JsonObject out = new JsonObject();
            out.add("conditions", w.deepCopy());
            return json(200, out);
        }
        if (res.equals("runtime") && p.length == 5) return runtime(p[3], p[4]);
        if (res.equals("provision") && p.length == 3 && m.equals("POST")) return provision(p[2]);
        if (res.equals("gateways") && p.length >= 3) {
            JsonObject t = getThermostat(p[2]);
            String sub = p.length > 3 ? p[3] : "";
            if (sub.equals("authKey")) return authKey(p[2], t);
            if (sub.equals("cloudUrl")) return value(getBaseUrl() + "/device");
            if (t == null) return json(403, msg("FORBIDDEN"));
            if (p.length == 3 && m.equals("POST")) return postThermostat(t, r.json());
            if (p.length == 3 && m.equals("DELETE")) { getThermostats().remove(t); return json(200, new JsonObject()); }
            if (sub.equals("targetMode")) return targetMode(t, Double.parseDouble(q.get("ambientTemperature")));
            if (sub.equals("dr") && p.length == 5) return optOut(t, (long) Double.parseDouble(p[4]), r.json());
            if (sub.equals("hvacSettings") && m.equals("POST")) { t.add("hvacSettings", r.json()); return json(200, new JsonObject()); }
        }
        return json(404, msg("NOT_FOUND"));
    }

    // ---- endpoints ----

    private Reply auth(Map<String, String> f) {
        JsonObject a = getAccount();
        String user = f.get("j_username"), pass = f.get("j_password");
        if (user == null || !user.equalsIgnoreCase(a.get("email").getAsString()) || !a.has("password")
                || !a.get("password").getAsString().equals(pass)) {
            return json(401, msg("ERROR_INVALIDEMAILPASSWORDCOMBINATION"));
        }
        return value(issueToken(f.getOrDefault("deviceId", "")));
    }

    private Reply createAccount(JsonObject b) {
        String email = b.get("emailAddress").getAsString();
        JsonArray others = state.has("otherAccounts") ? state.getAsJsonArray("otherAccounts") : new JsonArray();
        state.add("otherAccounts", others);
        if (!email.contains("@") || emailTaken(email)) return json(400, msg("ERROR_INVALIDEMAIL"));
        JsonObject a = new JsonObject();
        a.addProperty("email", email);
        a.add("firstName", b.get("firstName"));
        a.add("lastName", b.get("lastName"));
        others.add(a);
        return json(200, new JsonObject());
    }

    private boolean emailTaken(String email) {
        if (email.equalsIgnoreCase(getAccount().get("email").getAsString())) return true;
        if (state.has("otherAccounts")) {
            for (JsonElement e : state.getAsJsonArray("otherAccounts")) {
                if (email.equalsIgnoreCase(e.getAsJsonObject().get("email").getAsString())) return true;
            }
        }
        return false;
    }

    private Reply reset(JsonObject b) {
        String email = b.get("emailAddress").getAsString();
        if (!emailTaken(email)) return json(400, msg("ERROR_INVALIDEMAIL"));
        if (email.equalsIgnoreCase(getAccount().get("email").getAsString())) getAccount().addProperty("passwordResetRequested", System.currentTimeMillis());
        return json(200, new JsonObject());
    }

    private JsonArray locationsFor(String phone) {
        JsonArray out = new JsonArray();
        for (JsonElement e : getLocations()) {
            JsonObject l = e.getAsJsonObject().deepCopy();
            String dev = phoneDevices.get(l.get("id").getAsString() + "|" + phone);
            if (dev != null) l.getAsJsonObject("fixed").addProperty("geofenceDeviceId", dev);
            out.add(l);
        }
        return out;
    }

    private Reply postLocation(JsonObject loc, JsonObject b) {
        JsonObject settings = loc.getAsJsonObject("settings");
        String id = loc.get("id").getAsString();
        if (b.has("away")) {
            boolean away = b.get("away").getAsBoolean();
            settings.addProperty("away", away);
            for (JsonObject t : thermostatsOf(id)) {
                t.addProperty("away", away);
                // a thermostat in AUTO that cannot stay in AUTO while away goes to the mode the app chose
                if (away && b.has("awayAutoToTmode") && "AUTO".equals(str(t, "tmode"))) t.add("tmode", b.get("awayAutoToTmode"));
            }
        }
        if (b.has("address")) {
            if (!settings.has("address")) settings.add("address", new JsonObject());
            merge(settings.getAsJsonObject("address"), b.getAsJsonObject("address"));
        }
        return json(200, new JsonObject());
    }

    private Reply addGeofenceDevice(JsonObject loc, String phone, JsonObject b) {
        JsonObject settings = loc.getAsJsonObject("settings");
        if (!settings.has("geofenceDevices")) settings.add("geofenceDevices", new JsonObject());
        String devId = "gf" + (nextId++);
        long now = System.currentTimeMillis();
        JsonObject d = new JsonObject();
        d.add("deviceName", b.get("deviceName"));
        d.addProperty("registeredDate", now);
        d.addProperty("lastUpdate", now);
        settings.getAsJsonObject("geofenceDevices").add(devId, d);
        phoneDevices.put(loc.get("id").getAsString() + "|" + phone, devId);
        return json(200, new JsonObject());
    }

    private Reply removeGeofenceDevice(JsonObject loc, String devId) {
        JsonObject devices = loc.getAsJsonObject("settings").getAsJsonObject("geofenceDevices");
        if (devices == null || devices.remove(devId) == null) return json(400, msg("BAD_REQUEST"));
        phoneDevices.values().remove(devId);
        return json(200, new JsonObject());
    }

    private Reply proximity(JsonObject loc, String devId, JsonObject b) {
        JsonObject settings = loc.getAsJsonObject("settings");
        JsonObject devices = settings.getAsJsonObject("geofenceDevices");
        if (devId == null || devices == null || !devices.has(devId)) return json(400, msg("BAD_REQUEST"));
        String st = b.get("state").getAsString();
        devices.getAsJsonObject(devId).addProperty("state", st);
        devices.getAsJsonObject(devId).addProperty("lastUpdate", System.currentTimeMillis());
        String id = loc.get("id").getAsString();
        boolean away = settings.has("away") && settings.get("away").getAsBoolean();
        String change;
        boolean inDr = false;
        for (JsonObject t : thermostatsOf(id)) {
            JsonObject dr = t.has("activeDr") && t.get("activeDr").isJsonObject() ? t.getAsJsonObject("activeDr") : null;
            if (dr != null && !(dr.has("optedOut") && dr.get("optedOut").getAsBoolean())) inDr = true;
        }
        if (inDr) {
            change = "DR_EVENT";
        } else if ("AWAY".equals(st)) {
            boolean allAway = true;
            for (Map.Entry<String, JsonElement> d : devices.entrySet()) allAway &= "AWAY".equals(str(d.getValue().getAsJsonObject(), "state"));
            change = !allAway ? "STILL_HOME" : away ? "NO_CHANGE" : "STARTED_AWAY";
            if (allAway && !away) setAway(loc, true);
        } else {
            change = away ? "ENDED_AWAY" : "NO_CHANGE";
            if (away) setAway(loc, false);
        }
        JsonObject out = new JsonObject();
        out.addProperty("changeType", change);
        return json(200, out);
    }

    private void setAway(JsonObject loc, boolean away) {
        loc.getAsJsonObject("settings").addProperty("away", away);
        for (JsonObject t : thermostatsOf(loc.get("id").getAsString())) t.addProperty("away", away);
    }

    private Reply compatibility(String id) {
        JsonObject t = getThermostat(id);
        if (t == null) return json(403, msg("FORBIDDEN"));
        JsonArray ids = new JsonArray();
        for (JsonElement e : getThermostats()) {
            JsonObject o = e.getAsJsonObject();
            if (o != t && String.valueOf(str(o, "platformVersion")).equals(str(t, "platformVersion"))) ids.add(o.get("id"));
        }
        return json(200, ids);
    }

    private Reply postThermostat(JsonObject t, JsonObject b) {
        for (Map.Entry<String, JsonElement> e : b.entrySet()) {
            String k = e.getKey();
            if (k.equals("tmode_supported")) {
                t.add("sortedHvacModes", e.getValue());
            } else if (k.equals("schedule") && e.getValue().isJsonObject() && e.getValue().getAsJsonObject().has("schedules")) {
                // away targets arrive as schedule.schedules.HEAT|COOL.awayTemp; the app reads them from schedulePerDay
                merge(obj(t, "schedulePerDay"), e.getValue().getAsJsonObject().getAsJsonObject("schedules"));
            } else if (e.getValue().isJsonObject() && t.has(k) && t.get(k).isJsonObject()) {
                merge(t.getAsJsonObject(k), e.getValue().getAsJsonObject());
            } else {
                t.add(k, e.getValue());
            }
        }
        return json(200, new JsonObject());
    }

    private Reply targetMode(JsonObject t, double ambient) {
        double heat = t.get("t_heat").getAsDouble(), cool = t.get("t_cool").getAsDouble();
        String mode = ambient <= heat ? "HEAT" : ambient >= cool ? "COOL" : (ambient - heat <= cool - ambient ? "HEAT" : "COOL");
        JsonObject out = new JsonObject();
        out.addProperty("tmode", mode);
        return json(200, out);
    }

    private Reply optOut(JsonObject t, long eventId, JsonObject b) {
        boolean found = false;
        for (String k : new String[] {"activeDr", "nextDr"}) {
            if (t.has(k) && t.get(k).isJsonObject() && t.getAsJsonObject(k).get("eventId").getAsLong() == eventId) {
                t.getAsJsonObject(k).add("optedOut", b.has("optedOut") ? b.get("optedOut") : new JsonPrimitive(true));
                found = true;
            }
        }
        return found ? json(200, new JsonObject()) : json(400, msg("BAD_REQUEST"));
    }

    private Reply programOffer(String notNowTs) {
        JsonObject offer = getAccount().getAsJsonObject("programOffer");
        JsonElement enabledPref = getPrefs().get("ENABLE_PUSHED_PROGRAM_OFFERS");
        boolean enabled = enabledPref == null || enabledPref.getAsBoolean();
        JsonObject out = new JsonObject();
        out.addProperty("enabled", enabled);
        boolean display = false;
        if (offer != null) {
            out.add("programId", offer.get("programId"));
            long snooze = offer.has("snoozeMs") ? offer.get("snoozeMs").getAsLong() : 0;
            display = enabled && (notNowTs == null || System.currentTimeMillis() - Long.parseLong(notNowTs) >= snooze);
        }
        out.addProperty("display", display);
        return json(200, out);
    }

    private JsonObject targetFirmware() {
        JsonObject f = state.getAsJsonObject("targetFirmware").deepCopy();
        f.addProperty("flash_path", getBaseUrl() + "/firmware/flash.bin");
        f.addProperty("ftfs_path", getBaseUrl() + "/firmware/ftfs.bin");
        return f;
    }

    /** The firmware files carry the version they install in their first line ("FW:1.04.84"). */
    private Reply firmwareFile(String name) {
        if (!name.equals("flash.bin") && !name.equals("ftfs.bin")) return json(404, msg("NOT_FOUND"));
        String v = state.getAsJsonObject("targetFirmware").get("flash_version").getAsString();
        return new Reply(200, "application/octet-stream", ("FW:" + v + "\n" + name + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private Reply authKey(String id, JsonObject t) {
        String key = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        pendingKeys.put(key, id);
        if (t != null) t.addProperty("authKey", key);
        return value(key);
    }

    /**
     * A thermostat device calls in with its uuid and auth key (the device stand-in does this once
     * its cloud url, interval and key are set). A key the app fetched adds it to the account in the
     * location chosen (PREF_LOCATION); a device not in the account is remembered for provisioning.
     */
    private Reply deviceConnect(JsonObject b) {
        String uuid = b.get("uuid").getAsString();
        String key = b.has("authkey") ? b.get("authkey").getAsString() : "";
        long now = System.currentTimeMillis();
        JsonObject t = getThermostat(uuid);
        if (t == null && uuid.equals(pendingKeys.get(key))) t = addThermostat(uuid, b);
        if (t == null) {
            if (!key.isEmpty()) return json(401, msg("INVALID_AUTH_KEY"));
            b.addProperty("lastConnected", now);
            seenDevices.put(uuid, b);
            return json(200, new JsonObject());
        }
        if (!key.isEmpty() && t.has("authKey") && !key.equals(str(t, "authKey"))) return json(401, msg("INVALID_AUTH_KEY"));
        t.addProperty("lastConnected", now);
        if (b.has("fw_version")) t.add("firmwareVersion", b.get("fw_version"));
        return json(200, new JsonObject());
    }

    private Reply provision(String id) {
        if (getThermostat(id) == null) {
            JsonObject seen = seenDevices.remove(id);
            JsonObject t = addThermostat(id, seen != null ? seen : new JsonObject());
            if (seen != null) t.add("lastConnected", seen.get("lastConnected"));
        }
        return json(200, new JsonObject());
    }

    private JsonObject addThermostat(String id, JsonObject info) {
        JsonObject t = new JsonObject();
        t.addProperty("id", id);
        JsonElement pref = getPrefs().get("PREF_LOCATION");
        String loc = pref != null && getLocation(pref.getAsString()) != null ? pref.getAsString() : getLocations().get(0).getAsJsonObject().get("id").getAsString();
        t.addProperty("locationId", loc);
        t.addProperty("name", info.has("name") ? info.get("name").getAsString() : "Thermostat");
        // what the device told the cloud when it called in
        for (String k : new String[] {"model", "platformVersion", "temp", "t_heat", "t_cool", "hold", "tmode", "fmode"}) if (info.has(k)) t.add(k, info.get(k));
        if (info.has("fw_version")) t.add("firmwareVersion", info.get("fw_version"));
        t.addProperty("away", getLocation(loc).getAsJsonObject("settings").get("away").getAsBoolean());
        fillDefaults(t);
        getThermostats().add(t);
        return t;
    }

    private Reply runtime(String thermostatId, String day) {
        JsonObject rt = state.getAsJsonObject("runtime").getAsJsonObject(thermostatId);
        if (rt == null) return json(404, msg("NOT_FOUND"));
        long minutes = (rt.has(day) ? rt.get(day) : rt.get("default")).getAsLong();
        JsonObject out = new JsonObject();
        out.addProperty("day", day);
        out.addProperty("runtime", (minutes / 60) + "h " + (minutes % 60) + "m");
        out.addProperty("minutes", minutes);
        return json(200, out);
    }

    /** The offer's pages as the offer screen finds them: the sell page, its form, and the review after submitting. */
    private Reply enrollPage(String programId, String step) {
        JsonObject offer = offer(programId);
        if (offer == null) return json(404, msg("NOT_FOUND"));
        String name = "<h1>" + str(offer, "name") + "</h1>";
        if (step.isEmpty()) return page("Enroll", OFFER_SCRIPT + "<div id=\"webview-apply-now\" onclick=\"location.href='/enroll/"
                + programId + "/form'\">" + name + "<p>Enroll your thermostats to earn rewards.</p></div>");
        if (step.equals("form")) return page("Enroll", OFFER_SCRIPT + name + "<form id=\"webview-form\" onclick=\"if (event.target == this) "
                + "send('/rest/enroll/" + programId + "', this, '/enroll/" + programId + "/review')\"><label>Name "
                + "<input name=\"name\"></label></form>");
        if (step.equals("review")) return page("Enrolled", OFFER_SCRIPT + "<div id=\"webview-review\">" + name
                + "<p>Your enrollment is submitted.</p></div>");
        return json(404, msg("NOT_FOUND"));
    }

    private Reply enroll(String programId, JsonObject form) {
        JsonObject offer = offer(programId);
        if (offer == null) return json(404, msg("NOT_FOUND"));
        offer.add("enrollment", form);
        return json(200, new JsonObject());
    }

    private JsonObject offer(String programId) {
        JsonObject offer = getAccount().getAsJsonObject("programOffer");
        return offer != null && programId.equals(str(offer, "programId")) ? offer : null;
    }

    /** The two calls the offer screen makes on a page, $('#id').click() and $(document).ajaxSend(fn), and the form's send. */
    private static final String OFFER_SCRIPT = "<script>\n"
            + "var ajaxSendHooks = [];\n"
            + "function $(s) { var el = s === document ? null : document.getElementById(s.substring(1));\n"
            + "  return { click: function() { if (el) el.click(); }, ajaxSend: function(fn) { ajaxSendHooks.push(fn); } }; }\n"
            + "function send(url, form, next) { var x = new XMLHttpRequest(); x.open('POST', url);\n"
            + "  x.setRequestHeader('Content-Type', 'application/json');\n"
            + "  ajaxSendHooks.forEach(function(fn) { fn(null, x, {url: url}); });\n"
            + "  x.onload = function() { if (x.status == 200) location.href = next; else window.webviewRendering = false; };\n"
            + "  x.send(JSON.stringify({name: form.elements.name.value})); }\n</script>";

    private static final String RUNTIME_SCRIPT = "<div id=\"chart\"></div><script>\n"
            + "var a = location.hash.substring(1).split('/');\n"
            + "var x = new XMLHttpRequest(); x.open('GET', '/rest/runtime/' + a[0] + '/' + a[1] + '/' + a[2]);\n"
            + "x.onload = function() { var r = JSON.parse(x.responseText);\n"
            + "  document.getElementById('chart').textContent = r.runtime;\n"
            + "  if (window.Android) Android.updateTitle(r.day, r.runtime); };\n"
            + "x.send();\n</script>";

    // ---- helpers ----

    private JsonObject thermostatOut(JsonObject t) {
        JsonObject o = t.deepCopy();
        long last = o.has("lastConnected") ? o.get("lastConnected").getAsLong() : 0;
        o.addProperty("sinceLastConnectedMs", last > 0 ? Math.max(1, System.currentTimeMillis() - last) : 0);
        return o;
    }

    private void fillDefaults(JsonObject t) {
        JsonObject d = state.getAsJsonObject("thermostatDefaults");
        if (d == null) return;
        for (Map.Entry<String, JsonElement> e : d.entrySet()) if (!t.has(e.getKey())) t.add(e.getKey(), e.getValue().deepCopy());
    }

    private List<JsonObject> thermostatsOf(String locationId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : getThermostats()) if (locationId.equals(str(e.getAsJsonObject(), "locationId"))) out.add(e.getAsJsonObject());
        return out;
    }

    private static JsonObject find(JsonArray a, String id) {
        for (JsonElement e : a) if (id.equals(str(e.getAsJsonObject(), "id"))) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject obj(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonObject()) o.add(k, new JsonObject());
        return o.getAsJsonObject(k);
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    /** Objects merge key by key; anything else replaces. */
    static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            if (e.getValue().isJsonObject() && into.has(e.getKey()) && into.get(e.getKey()).isJsonObject()) {
                merge(into.getAsJsonObject(e.getKey()), e.getValue().getAsJsonObject());
            } else {
                into.add(e.getKey(), e.getValue());
            }
        }
    }

    static JsonElement toJson(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new Gson().toJsonTree(v);
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static JsonObject msg(String value) {
        JsonObject o = new JsonObject();
        o.addProperty("value", value);
        return o;
    }

    private static Reply value(String v) { return json(200, msg(v)); }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply page(String title, String content) {
        return new Reply(200, "text/html", ("<!DOCTYPE html><html><head><title>" + title + "</title></head><body>"
                + content + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the cloud stand-in and prints its base URL; runs until killed. */
    public static void main(String[] args) throws Exception {
        CloudStandIn cloud = args.length > 0 ? new CloudStandIn(Paths.get(args[0])) : new CloudStandIn();
        cloud.start();
        System.out.println(cloud.getBaseUrl());
        Thread.currentThread().join();
    }
}
