/*
 * Stand-in for the thermostat device, which can't be had here: its LAN HTTP API on 127.0.0.1 (any
 * free port), its answer to the app's UDP discovery datagram, and its access-point modes (the
 * KONO/CS1 HTTP API and the GEO framed TCP protocol). It keeps the device's state (setpoints and
 * modes as the device's codes, name, firmware, cloud settings, the Wi-Fi networks around it) and
 * answers from that state; POSTs change it. Once it has a cloud url it calls in there (POST
 * {url}/connect) right away and then every "interval" seconds, as a device keeps in touch with
 * its cloud.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class ThermostatStandIn {

    /** LAN: on the home network. AP_HTTP: KONO/CS1 access point. AP_GEO: GEO access point (TCP). */
    public enum Mode { LAN, AP_HTTP, AP_GEO }

    /** The device's codes for the modes (the app sends ThermostatMode / FanMode ordinals). */
    public static final List<String> TMODES = Arrays.asList("OFF", "HEAT", "COOL", "AUTO", "EMERGENCY_HEAT");
    public static final List<String> FMODES = Arrays.asList("AUTO", "CIRCULATE", "ON");
    /** Security as the KONO/CS1 scan lists it (ApSecurityType keys) and as GEO lists it (WifiSecurity codes). */
    static final List<String> HTTP_SECURITY = Arrays.asList("", "NONE", "WEP", "WPA", "WPA2", "MIXED");
    static final List<String> GEO_SECURITY = Arrays.asList("NONE", "WEP", "WPA", "WPA2");

    private final JsonObject tstat = new JsonObject();
    private final JsonObject sys = new JsonObject();
    private final JsonObject cloud = new JsonObject();
    private final JsonObject hvac = new JsonObject();
    private final JsonArray networks = new JsonArray();
    private JsonObject network = new JsonObject(); // the network joined (LAN mode)
    private JsonObject pendingNetwork;              // configured in AP mode, joined when AP mode ends
    private String name, model = "CT80", platform = "RTCOA_3M50";
    private Mode mode = Mode.LAN;
    private boolean cloudReachable = true, acceptFirmware = true;
    private byte[] uploadedFirmware, uploadedFilesystem;
    private int reboots, cloudConnects, cloudFailures;
    private long bootTime = System.currentTimeMillis(), lastCallIn;
    private final List<CloudStandIn.Req> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private ServerSocket geoServer;
    private volatile boolean running;

    public ThermostatStandIn(String uuid, String name) {
        this.name = name;
        sys.addProperty("uuid", uuid);
        sys.addProperty("fw_version", "1.04.84");
        tstat.addProperty("temp", 71.5);
        tstat.addProperty("tmode", 1);
        tstat.addProperty("fmode", 0);
        tstat.addProperty("hold", 0);
        tstat.addProperty("t_heat", 68.0);
        tstat.addProperty("t_cool", 76.0);
        cloud.addProperty("url", "");
        cloud.addProperty("authkey", "");
        cloud.addProperty("interval", 300);
        cloud.addProperty("status", 0);
        cloud.addProperty("enabled", 1);
        hvac.addProperty("heat_stages", 1);
        hvac.addProperty("cool_stages", 1);
        network.addProperty("ssid", "HomeNet");
        addNetwork("HomeNet", "WPA2", "home-pass-1", -48, false);
        addNetwork("Neighbor 5G", "WPA2", "secret", -71, false);
        addNetwork("CoffeeShop", "NONE", null, -80, false);
    }

    /** A device matching a thermostat of the cloud stand-in (uuid, name, setpoints, modes, firmware). */
    public static ThermostatStandIn fromCloud(JsonObject t) {
        ThermostatStandIn d = new ThermostatStandIn(t.get("id").getAsString(), t.get("name").getAsString());
        for (String k : new String[] {"temp", "t_heat", "t_cool", "hold"}) if (t.has(k)) d.tstat.add(k, t.get(k));
        if (t.has("tmode")) d.tstat.addProperty("tmode", TMODES.indexOf(t.get("tmode").getAsString()));
        if (t.has("fmode")) d.tstat.addProperty("fmode", FMODES.indexOf(t.get("fmode").getAsString()));
        if (t.has("firmwareVersion")) d.sys.add("fw_version", t.get("firmwareVersion"));
        if (t.has("authKey")) d.cloud.add("authkey", t.get("authKey"));
        if (t.has("model")) d.model = t.get("model").getAsString();
        if (t.has("platformVersion")) d.platform = t.get("platformVersion").getAsString();
        return d;
    }

    public synchronized ThermostatStandIn start() throws IOException { return start(0); }

    /** Starts on 127.0.0.1:port (an access point answers on port 80 at the phone's gateway). */
    public synchronized ThermostatStandIn start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "device-standin"); t.setDaemon(true); return t; }));
        server.start();
        running = true;
        Thread ticker = new Thread(this::tick, "device-standin-cloud");
        ticker.setDaemon(true);
        ticker.start();
        DEVICES.add(this);
        return this;
    }

    public synchronized void stop() {
        running = false;
        DEVICES.remove(this);
        if (server != null) server.stop(0);
        server = null;
        stopGeo();
    }

    public int getPort() { return server.getAddress().getPort(); }

    /** The address the app uses for the device, as discovery gives it: "127.0.0.1:PORT". */
    public String getAddress() { return "127.0.0.1:" + getPort(); }

    // ---- state access for tests ----

    public JsonObject tstat() { return tstat; }
    public JsonObject sys() { return sys; }
    public JsonObject cloud() { return cloud; }
    public JsonObject hvacSettings() { return hvac; }
    /** The networks the device sees: {ssid, security (NONE|WEP|WPA|WPA2|MIXED), passphrase, rssi, hidden}. */
    public JsonArray networks() { return networks; }
    /** The network the device has joined: {ssid, security, passphrase}. */
    public synchronized JsonObject network() { return network; }
    public String getUuid() { return sys.get("uuid").getAsString(); }
    public synchronized String getName() { return name; }
    public synchronized void setName(String name) { this.name = name; }
    /** Model and platform (a ThermostatType name) the device reports when it calls in. */
    public synchronized void setModel(String model, String platform) { this.model = model; this.platform = platform; }
    public synchronized Mode getMode() { return mode; }
    public synchronized void setMode(Mode mode) { this.mode = mode; }
    public synchronized void setCloudReachable(boolean reachable) { cloudReachable = reachable; }
    /** When false, a reboot after a firmware upload keeps the old version. */
    public synchronized void setAcceptFirmware(boolean accept) { acceptFirmware = accept; }
    public synchronized int getReboots() { return reboots; }
    public List<CloudStandIn.Req> getRequests() { synchronized (requests) { return new ArrayList<>(requests); } }

    public void addNetwork(String ssid, String security, String passphrase, int rssi, boolean hidden) {
        JsonObject n = new JsonObject();
        n.addProperty("ssid", ssid);
        n.addProperty("security", security);
        n.addProperty("passphrase", passphrase);
        n.addProperty("rssi", rssi);
        n.addProperty("hidden", hidden);
        networks.add(n);
    }

    /** "aa:bb:cc:dd:ee:ff" from the uuid (the uuid is the MAC's hex digits). */
    public String getMac() { return getUuid().replaceAll("(..)(?!$)", "$1:"); }

    // ---- LAN and KONO/CS1 HTTP API ----

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        Map<String, String> headers = new HashMap<>();
        ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
        byte[] raw;
        try (InputStream in = ex.getRequestBody()) { raw = in.readAllBytes(); }
        String ctype = headers.getOrDefault("content-type", "");
        String body = ctype.startsWith("application/octet-stream") ? "<" + raw.length + " bytes>" : new String(raw, StandardCharsets.UTF_8);
        requests.add(new CloudStandIn.Req(method, path, ex.getRequestURI().getRawQuery(), headers, body));
        JsonElement reply;
        boolean callIn = false;
        synchronized (this) {
            reply = route(method, path, raw);
            callIn = method.equals("POST") && (path.equals("/cloud") || path.equals("/uart/ioctl"));
        }
        if (callIn) callIn();
        byte[] out = (reply == null ? "{\"error\":\"not found\"}" : reply.toString()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(reply == null ? 404 : 200, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private JsonElement route(String m, String path, byte[] raw) {
        boolean post = m.equals("POST");
        JsonObject b = post && raw.length > 0 && raw[0] == '{' ? JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject() : null;
        switch (path) {
            case "/tstat":
                if (post) { CloudStandIn.merge(tstat, b); return ok(); }
                return tstat;
            case "/sys":
                if (mode == Mode.AP_HTTP) { JsonObject o = new JsonObject(); o.addProperty("mac", getMac()); return o; }
                return sys;
            case "/sys/info":
                return sys;
            case "/sys/name":
                if (post) { name = b.get("name").getAsString(); return ok(); }
                JsonObject n = new JsonObject();
                n.addProperty("name", name);
                return n;
            case "/tstat/hvac_settings":
                return hvac;
            case "/sys/diag/stats/history":
                JsonObject h = new JsonObject();
                h.addProperty("reboots", reboots);
                h.addProperty("cloud_connects", cloudConnects);
                h.addProperty("cloud_failures", cloudFailures);
                return h;
            case "/sys/diag/stats/live":
                JsonObject l = new JsonObject();
                l.addProperty("uptime", (System.currentTimeMillis() - bootTime) / 1000);
                l.addProperty("cloud_status", cloud.get("status").getAsInt());
                return l;
            case "/cloud":
                if (post) { CloudStandIn.merge(cloud, b); return ok(); }
                return cloud;
            case "/sys/filesystem": case "/sys/update-fs/":
                uploadedFilesystem = raw;
                return ok();
            case "/sys/firmware": case "/sys/update-fw/":
                uploadedFirmware = raw;
                return ok();
            case "/sys/command": case "/sys/cmd/":
                String cmd = b != null ? b.get("command").getAsString() : CloudStandIn.form(new String(raw, StandardCharsets.UTF_8)).get("command");
                if (!"reboot".equals(cmd)) return null;
                reboot();
                return ok();
            case "/sys/scan":
                JsonArray list = new JsonArray();
                for (JsonElement e : networks) {
                    JsonObject net = e.getAsJsonObject();
                    if (net.get("hidden").getAsBoolean()) continue;
                    JsonArray row = new JsonArray();
                    row.add(net.get("ssid"));
                    row.add(net.get("rssi"));
                    row.add(HTTP_SECURITY.indexOf(net.get("security").getAsString()));
                    list.add(row);
                }
                JsonObject s = new JsonObject();
                s.add("networks", list);
                return s;
            case "/sys/network":
                JsonObject sta = b.getAsJsonObject("sta");
                int code = sta.get("security").getAsInt();
                String pass = sta.get("passphrase").isJsonNull() ? null : sta.get("passphrase").getAsString();
                // security code 0 is "Auto" (ApSecurityType.UNKNOWN): the device works it out itself
                if (!configure(sta.get("ssid").getAsString(), code == 0 ? null : HTTP_SECURITY.get(code), pass)) {
                    JsonObject err = new JsonObject();
                    err.addProperty("error", -1);
                    return err;
                }
                return ok();
            case "/uart/ioctl":
                if (b.has("apMode") && "exit".equals(b.get("apMode").getAsString())) leaveApMode();
                return ok();
            default:
                return null;
        }
    }

    private void reboot() {
        reboots++;
        bootTime = System.currentTimeMillis();
        String fw = uploadedFirmware == null ? null : new String(uploadedFirmware, StandardCharsets.UTF_8).split("\n")[0];
        if (acceptFirmware && fw != null && fw.startsWith("FW:") && uploadedFilesystem != null) sys.addProperty("fw_version", fw.substring(3));
        uploadedFirmware = uploadedFilesystem = null;
    }

    /** Accepts a network the device sees (hidden ones too) when the security and passphrase fit. */
    private boolean configure(String ssid, String security, String passphrase) {
        for (JsonElement e : networks) {
            JsonObject n = e.getAsJsonObject();
            if (!n.get("ssid").getAsString().equals(ssid)) continue;
            String sec = n.get("security").getAsString();
            String want = n.get("passphrase").isJsonNull() ? null : n.get("passphrase").getAsString();
            boolean secOk = security == null || security.equals(sec) || (sec.equals("MIXED") && security.startsWith("WPA"))
                    || (security.equals("WPA") && sec.startsWith("WPA"));
            boolean passOk = want == null ? passphrase == null || passphrase.isEmpty() : want.equals(passphrase);
            if (!secOk || !passOk) return false;
            pendingNetwork = new JsonObject();
            pendingNetwork.addProperty("ssid", ssid);
            pendingNetwork.addProperty("security", sec);
            pendingNetwork.addProperty("passphrase", passphrase);
            return true;
        }
        return false;
    }

    private void leaveApMode() {
        if (pendingNetwork != null) network = pendingNetwork;
        pendingNetwork = null;
        mode = Mode.LAN;
        stopGeo();
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", 0);
        return o;
    }

    // ---- calling in to the cloud ----

    private void tick() {
        while (running) {
            try { Thread.sleep(500); } catch (InterruptedException e) { return; }
            long interval;
            synchronized (this) { interval = cloud.get("interval").getAsLong() * 1000; }
            if (System.currentTimeMillis() - lastCallIn >= interval) callIn();
        }
    }

    /**
     * Posts {uuid, authkey, name, fw_version, model, platformVersion, and its state (modes by name)}
     * to {cloud url}/connect; the cloud status becomes 1 when the cloud takes it.
     */
    public void callIn() {
        String url;
        JsonObject b = new JsonObject();
        synchronized (this) {
            url = cloud.get("url").getAsString();
            if (mode != Mode.LAN || url.isEmpty() || cloud.get("enabled").getAsInt() != 1) return;
            lastCallIn = System.currentTimeMillis();
            if (!cloudReachable) { cloud.addProperty("status", 0); cloudFailures++; return; }
            b.add("uuid", sys.get("uuid"));
            b.add("authkey", cloud.get("authkey"));
            b.addProperty("name", name);
            b.add("fw_version", sys.get("fw_version"));
            b.addProperty("model", model);
            b.addProperty("platformVersion", platform);
            for (String k : new String[] {"temp", "t_heat", "t_cool", "hold"}) b.add(k, tstat.get(k));
            b.addProperty("tmode", TMODES.get(tstat.get("tmode").getAsInt()));
            b.addProperty("fmode", FMODES.get(tstat.get("fmode").getAsInt()));
        }
        int status;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url + "/connect").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) { os.write(b.toString().getBytes(StandardCharsets.UTF_8)); }
            status = c.getResponseCode();
            c.disconnect();
        } catch (IOException e) {
            status = -1;
        }
        synchronized (this) {
            cloud.addProperty("status", status == 200 ? 1 : 0);
            if (status == 200) cloudConnects++; else cloudFailures++;
        }
    }

    // ---- discovery (one UDP socket answering for every started device on the LAN) ----

    private static final List<ThermostatStandIn> DEVICES = new CopyOnWriteArrayList<>();
    private static DatagramSocket discovery;

    /** Listens on 127.0.0.1:port (0 = any free port; the app sends to port 1900) and returns the port. */
    public static synchronized int startDiscovery(int port) throws IOException {
        stopDiscovery();
        DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        discovery = s;
        Thread t = new Thread(() -> {
            byte[] buf = new byte[1024];
            while (!s.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    s.receive(p);
                    if (!new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).contains("TYPE: WM-DISCOVER")) continue;
                    for (ThermostatStandIn d : DEVICES) {
                        if (d.getMode() != Mode.LAN) continue;
                        byte[] a = ("TYPE: WM-NOTIFY\r\nVERSION: 1.0\r\n\r\nSERVICE: com.rtcoa.tstat:1.0\r\n\r\nLOCATION: http://"
                                + d.getAddress() + "/tstat/\r\n").getBytes(StandardCharsets.US_ASCII);
                        s.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }, "discovery-standin");
        t.setDaemon(true);
        t.start();
        return s.getLocalPort();
    }

    public static synchronized void stopDiscovery() {
        if (discovery != null) discovery.close();
        discovery = null;
    }

    // ---- GEO access point: the framed TCP protocol of SocketWifiScanner ----
    // frame: 0x55, length low, length high, primary, secondary, payload, checksum; length counts
    // primary + secondary + payload; checksum = byte sum of length bytes, primary, secondary, payload.

    /** Enters GEO AP mode listening on 127.0.0.1:port (0 = any free port); returns the port. */
    public synchronized int startGeo(int port) throws IOException {
        stopGeo();
        mode = Mode.AP_GEO;
        ServerSocket ss = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        geoServer = ss;
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try (Socket c = ss.accept()) {
                    geoSession(c);
                } catch (IOException e) {
                    // closed
                }
            }
        }, "geo-standin");
        t.setDaemon(true);
        t.start();
        return ss.getLocalPort();
    }

    private synchronized void stopGeo() {
        try { if (geoServer != null) geoServer.close(); } catch (IOException e) { /* closing */ }
        geoServer = null;
    }

    private void geoSession(Socket c) throws IOException {
        InputStream in = c.getInputStream();
        OutputStream out = c.getOutputStream();
        // greeting: what SocketWifiScanner.verifyConnection checks (bytes 0, 1 and 3 of the frame body)
        out.write(frame(0x01, 0x05, new byte[] {0x00, 0x0F}));
        while (true) {
            int sof = in.read();
            if (sof < 0) return;
            if (sof != 0x55) continue;
            byte[] len = in.readNBytes(2);
            if (len.length < 2) return;
            int length = (len[0] & 0xFF) | ((len[1] & 0xFF) << 8);
            byte[] body = in.readNBytes(length + 1);
            if (body.length < length + 1 || length < 2) return;
            byte sum = (byte) (len[0] + len[1]);
            for (int i = 0; i < length; i++) sum += body[i];
            if (sum != body[length]) continue; // a frame with a bad checksum is dropped
            int primary = body[0] & 0xFF, secondary = body[1] & 0xFF;
            byte[] payload = Arrays.copyOfRange(body, 2, length);
            byte[] reply = geoCommand(primary, secondary, payload);
            if (reply != null) out.write(reply);
            out.flush();
            if (primary == 0x01 && secondary == 0x03) { // STOP: the access point closes
                synchronized (this) { leaveApMode(); }
                callIn();
                return;
            }
        }
    }

    private synchronized byte[] geoCommand(int primary, int secondary, byte[] payload) {
        Map<String, String> h = new HashMap<>();
        JsonObject rec = new JsonObject();
        byte[] reply = null;
        if (primary == 0x05 && secondary == 0x03) { // GET_MAC
            byte[] mac = new byte[6];
            for (int i = 0; i < 6; i++) mac[i] = (byte) Integer.parseInt(getUuid().substring(i * 2, i * 2 + 2), 16);
            reply = frame(primary, secondary, mac);
        } else if (primary == 0x01 && secondary == 0x0C) { // GET_LIST: count, then 32 ssid bytes, ssid length, security, rssi
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            int count = 0;
            for (JsonElement e : networks) {
                JsonObject n = e.getAsJsonObject();
                String sec = n.get("security").getAsString().equals("MIXED") ? "WPA2" : n.get("security").getAsString();
                if (n.get("hidden").getAsBoolean() || !GEO_SECURITY.contains(sec)) continue;
                byte[] ssid = Arrays.copyOf(n.get("ssid").getAsString().getBytes(StandardCharsets.UTF_8), 32);
                list.write(ssid, 0, 32);
                list.write(Math.min(32, n.get("ssid").getAsString().getBytes(StandardCharsets.UTF_8).length));
                list.write(GEO_SECURITY.indexOf(sec));
                list.write(Math.max(1, Math.min(5, (n.get("rssi").getAsInt() + 100) / 12))); // signal bars
                count++;
            }
            byte[] items = list.toByteArray();
            byte[] p = new byte[items.length + 1];
            p[0] = (byte) count;
            System.arraycopy(items, 0, p, 1, items.length);
            reply = frame(primary, secondary, p);
        } else if (primary == 0x01 && secondary == 0x01) { // CONFIGURE: auth mode, security, ssid\0, user\0, key\0
            int i = 2, j = i;
            while (j < payload.length && payload[j] != 0) j++;
            String ssid = new String(payload, i, j - i, StandardCharsets.UTF_8);
            int k = j + 1;
            while (k < payload.length && payload[k] != 0) k++;
            String user = new String(payload, j + 1, k - j - 1, StandardCharsets.UTF_8);
            byte[] key = Arrays.copyOfRange(payload, k + 1, Math.max(k + 1, payload.length - 1));
            String security = GEO_SECURITY.get(payload[1]);
            String pass = key.length == 0 ? null : new String(key, StandardCharsets.UTF_8);
            boolean ok = configure(ssid, security, pass);
            if (!ok && security.equals("WEP") && key.length > 0) ok = configure(ssid, security, pass = hex(key)); // a hex WEP key arrives as bytes
            rec.addProperty("authMode", payload[0]);
            rec.addProperty("security", security);
            rec.addProperty("ssid", ssid);
            rec.addProperty("username", user);
            rec.addProperty("passphrase", pass);
            rec.addProperty("ok", ok);
            reply = frame(primary, secondary, new byte[] {(byte) primary, (byte) secondary, (byte) (ok ? 0 : 1)});
        } else if (primary == 0x01 && secondary == 0x03) { // STOP
            reply = frame(primary, secondary, new byte[] {(byte) primary, (byte) secondary, 0});
        }
        String name = primary == 0x05 ? "GET_MAC" : secondary == 0x0C ? "GET_LIST" : secondary == 0x01 ? "CONFIGURE" : secondary == 0x03 ? "STOP" : "UNKNOWN";
        requests.add(new CloudStandIn.Req("GEO", name, null, h, rec.toString()));
        return reply;
    }

    static byte[] frame(int primary, int secondary, byte[] payload) {
        int length = payload.length + 2;
        byte[] f = new byte[length + 4];
        f[0] = 0x55;
        f[1] = (byte) (length & 0xFF);
        f[2] = (byte) ((length >> 8) & 0xFF);
        f[3] = (byte) primary;
        f[4] = (byte) secondary;
        System.arraycopy(payload, 0, f, 5, payload.length);
        byte sum = 0;
        for (int i = 1; i < f.length - 1; i++) sum += f[i];
        f[f.length - 1] = sum;
        return f;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
