// Stand-in for the AlraRia music server (a device on the network), for the tests and the start run.
package musicserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * One process-wide server: REST on 127.0.0.1:8735, images on 127.0.0.1:80, the demo relay as an
 * HTTP proxy on 127.0.0.1:relay.port (8736), the multicast discovery responder and the mDNS
 * service. All answers are computed from {@link #state()}, loaded from the data file.
 */
public class MusicServer {

    public static final String DEFAULT_DATA = "stubs/server/musicserver/server-data.json";
    public static final int REST_PORT = 8735;
    public static final int IMAGE_PORT = 80;
    static final String GROUP = "229.55.140.23";
    static final int DISCOVERY_PORT = 19681;
    static final String MDNS_TYPE = "_alraria_ws._tcp.local.";

    // Browse flags (SelectMusicFragment)
    static final int TRACK = 0x1, STATION = 0x4, COLLECTION = 0x8, GROUPED = 0x10, PLAYLIST = 0x20, GRID = 0x100,
            ADD = 0x1000, SELECT = 0x2000, REFRESH = 0x4000, DELETE = 0x8000, SORT = 0x20000, RENAME = 0x100000,
            SEARCH = 0x200000, APP_LINK = 0x10000000;
    // Player controls computed here (MediaPlayerFragment)
    static final int IS_ENABLED_NEXT_TRACK = 0x01000000, IS_ENABLED_PREV_TRACK = 0x02000000,
            IS_ENABLED_DISPLAY_QUEUE = 0x04000000;

    private static String dataPath = DEFAULT_DATA;
    private static JSONObject state;
    private static HttpServer rest, images, relay;
    private static ExecutorService pool;
    private static MulticastSocket multicast;
    private static JmDNS jmdns;
    private static int multicastReplies = 1;
    private static int pings;
    private static int messages;
    private static JSONObject lastMessageAnswer;
    private static String sessionID;

    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // ------------------------------------------------------------------ public surface

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : DEFAULT_DATA);
        System.out.println("AlraRia music server stand-in: REST 127.0.0.1:" + REST_PORT + ", images 127.0.0.1:"
                + IMAGE_PORT + ", demo relay proxy 127.0.0.1:" + relayPort());
        Thread.currentThread().join();
    }

    public static void start() {
        start(DEFAULT_DATA);
    }

    /** Loads the data file and binds everything; does nothing when already started. */
    public static synchronized void start(String path) {
        if (rest != null)
            return;
        dataPath = path;
        reset();
        try {
            pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "musicserver");
                t.setDaemon(true);
                return t;
            });
            InetAddress lo = InetAddress.getByName("127.0.0.1");
            rest = http(new InetSocketAddress(lo, REST_PORT), 0);
            images = http(new InetSocketAddress(lo, IMAGE_PORT), 1);
            relay = http(new InetSocketAddress(lo, relayPort()), 2);
            startMulticast(lo);
            jmdns = JmDNS.create(lo, "alraria-standin");
            jmdns.registerService(ServiceInfo.create(MDNS_TYPE, state.getJSONObject("system").getString("ServerName"),
                    REST_PORT, "AlraRia music server stand-in"));
        } catch (IOException | JSONException e) {
            stop();
            throw new IllegalStateException("music server stand-in could not start", e);
        }
    }

    public static synchronized void stop() {
        if (rest != null) rest.stop(0);
        if (images != null) images.stop(0);
        if (relay != null) relay.stop(0);
        if (multicast != null) multicast.close();
        if (jmdns != null) {
            try {
                jmdns.close();
            } catch (IOException ignored) {
            }
        }
        if (pool != null) pool.shutdownNow();
        rest = images = relay = null;
        multicast = null;
        jmdns = null;
        pool = null;
    }

    /** Back to the data file's state; also one multicast reply, no pings, no message answer. */
    public static synchronized void reset() {
        try {
            state = new JSONObject(new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8));
            JSONObject defaults = state.getJSONObject("zoneDefaults");
            for (JSONObject z : objects(state.getJSONArray("zones"))) {
                JSONObject fresh = copy(defaults);
                for (String k : keys(fresh))
                    if (!z.has(k))
                        z.put(k, fresh.get(k));
                wakeupEnabled(z);
            }
            for (String k : keys(state.getJSONObject("nowPlaying")))
                state.getJSONObject("nowPlaying").getJSONObject(k).put("StartedAt", System.currentTimeMillis());
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot load " + dataPath, e);
        }
        sessionID = "S" + System.currentTimeMillis();
        multicastReplies = 1;
        pings = 0;
        messages = 0;
        lastMessageAnswer = null;
    }

    /** The live state (zones, sources, nowPlaying, library, ...). Lock on MusicServer.class to change it. */
    public static synchronized JSONObject state() {
        return state;
    }

    /** Makes a system message pending; returns its ID. Buttons: 1 OK, 2 Cancel, 4 Yes, 8 No. */
    public static synchronized String setSystemMessage(String title, String body, int buttons, int duration) {
        String id = "msg-" + (++messages);
        try {
            state.put("SystemMessage", new JSONObject().put("ID", id).put("Title", title).put("Body", body)
                    .put("Buttons", buttons).put("Duration", duration));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return id;
    }

    /** {ID, Button} of the last system/message/{ID}/{button} request, or null. */
    public static synchronized JSONObject lastMessageAnswer() {
        return lastMessageAnswer;
    }

    /** How many servers answer a multicast query: 0 (none), 1, or 2. */
    public static synchronized void setMulticastReplies(int n) {
        multicastReplies = n;
    }

    /** Number of demo relay pings received. */
    public static synchronized int pingCount() {
        return pings;
    }

    static int relayPort() {
        return Integer.getInteger("relay.port", 8736);
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private static HttpServer http(InetSocketAddress address, int kind) throws IOException {
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", ex -> serve(ex, kind));
        server.setExecutor(pool);
        server.start();
        return server;
    }

    private static void serve(HttpExchange ex, int kind) throws IOException {
        int code = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] in = ex.getRequestBody().readAllBytes();
            if (kind == 1) {
                body = image(path, q);
                type = "image/png";
            } else {
                Object out = kind == 0 ? rest(ex.getRequestMethod(), path, q, new String(in, StandardCharsets.UTF_8))
                        : relay(path);
                body = out.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException | JSONException e) {
            code = e instanceof Fail ? ((Fail) e).code : 400;
            body = ("{\"Error\":" + JSONObject.quote(e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** Query parameters with lower-case keys. */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty())
                    q.put(decode(eq < 0 ? pair : pair.substring(0, eq)).toLowerCase(), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        return q;
    }

    private static List<String> segments(String rawPath, String prefix) {
        if (!rawPath.startsWith(prefix))
            throw new Fail(404, "unknown path " + rawPath);
        List<String> p = new ArrayList<>();
        for (String s : rawPath.substring(prefix.length()).split("/", -1))
            p.add(decode(s));
        return p;
    }

    private static String at(List<String> p, int i) {
        return i < p.size() ? p.get(i) : "";
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "not a number: " + s);
        }
    }

    private static boolean bool(String s) {
        switch (s.toLowerCase()) {
            case "true": case "on": return true;
            case "false": case "off": return false;
        }
        throw new Fail(400, "not a boolean: " + s);
    }

    // ------------------------------------------------------------------ JSON helpers

    private static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++)
            if (a.optJSONObject(i) != null)
                l.add(a.optJSONObject(i));
        return l;
    }

    private static List<String> strings(JSONArray a) {
        List<String> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++)
            l.add(a.optString(i));
        return l;
    }

    private static List<String> keys(JSONObject o) {
        List<String> l = new ArrayList<>();
        o.keys().forEachRemaining(l::add);
        return l;
    }

    private static JSONObject find(JSONArray a, String key, Object value) throws JSONException {
        for (JSONObject o : objects(a))
            if (String.valueOf(o.opt(key)).equals(String.valueOf(value)))
                return o;
        return null;
    }

    private static boolean remove(JSONArray a, String key, String value) throws JSONException {
        for (int i = 0; i < a.length(); i++)
            if (a.optJSONObject(i) != null && a.optJSONObject(i).optString(key).equals(value)) {
                a.remove(i);
                return true;
            }
        return false;
    }

    /** A level's page of items; none leaves MediaItems out, as the app shows its no-items row only then. */
    private static JSONArray mediaItems(JSONArray a, Map<String, String> q) throws JSONException {
        JSONArray out = slice(a, q);
        return out.length() == 0 ? null : out;
    }

    private static JSONArray slice(JSONArray a, Map<String, String> q) throws JSONException {
        int offset = q.containsKey("offset") ? num(q.get("offset")) : 0;
        int limit = q.containsKey("limit") ? num(q.get("limit")) : a.length();
        JSONArray out = new JSONArray();
        for (int i = Math.max(offset, 0); i < a.length() && out.length() < limit; i++)
            out.put(a.opt(i));
        return out;
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    private static JSONObject lib() throws JSONException {
        return state.getJSONObject("library");
    }

    private static void config() throws JSONException {
        state.put("ConfigChangedID", state.getInt("ConfigChangedID") + 1);
    }

    private static void playlistsChanged() throws JSONException {
        state.put("PlaylistsChangedID", state.getInt("PlaylistsChangedID") + 1);
    }

    private static void bump(JSONObject np, String key) throws JSONException {
        np.put(key, np.optInt(key) + 1);
    }

    // ------------------------------------------------------------------ REST

    private static synchronized Object rest(String method, String path, Map<String, String> q, String body) throws JSONException {
        List<String> p = segments(path, "/api/v1/");
        tick();
        switch (p.get(0)) {
            case "zones": return zones(p, q);
            case "sources": return sources(p, q);
            case "playlists": return playlists(p, q);
            case "media": return media(p, q);
            case "system": return system(method, p, body);
            case "settings": return settings(method, p);
            case "zonegroups": return zoneGroups(p, body);
        }
        throw new Fail(404, "unknown path " + path);
    }

    /** Wall-clock effects: sleep timers run out, playing tracks end and the queue moves on. */
    private static void tick() throws JSONException {
        long now = System.currentTimeMillis();
        for (JSONObject z : objects(state.getJSONArray("zones")))
            if (z.has("SleepAt") && now >= z.getLong("SleepAt")) {
                power(z, false);
                config();
            }
        for (String id : keys(state.getJSONObject("nowPlaying"))) {
            JSONObject np = np(num(id));
            JSONObject song;
            while (np.optInt("Status") == 2 && (song = current(np)) != null && song.optInt("Duration") > 0
                    && position(np) >= song.optInt("Duration")) {
                long over = position(np) - song.optInt("Duration");
                if (np.optInt("RepeatMode") != 2)
                    step(np, 1);
                np.put("Position", np.optInt("Status") == 2 ? over : 0).put("StartedAt", now);
                bump(np, "ChangeMetaDataID");
            }
        }
    }

    // ---- zones

    private static JSONObject zone(String idOrName) throws JSONException {
        JSONArray zones = state.getJSONArray("zones");
        JSONObject z = idOrName.matches("\\d+") ? find(zones, "ZoneID", Integer.parseInt(idOrName)) : find(zones, "Name", idOrName);
        if (z == null && idOrName.equals("0") && zones.length() > 0)
            z = zones.getJSONObject(0);     // the app's first poll asks for zone 0
        if (z == null)
            throw new Fail(404, "no zone " + idOrName);
        return z;
    }

    private static JSONObject zoneView(JSONObject z) throws JSONException {
        JSONObject v = copy(z);
        v.remove("SleepAt");
        return v;
    }

    private static Object zones(List<String> p, Map<String, String> q) throws JSONException {
        JSONArray zones = state.getJSONArray("zones");
        if (p.size() == 1) {
            for (JSONObject z : objects(zones))
                setZone(z, q);
            JSONArray out = new JSONArray();
            for (JSONObject z : objects(zones))
                out.put(zoneView(z));
            return out;
        }
        JSONObject z = zone(p.get(1));
        if (p.size() == 2) {
            setZone(z, q);
            return zoneView(z);
        }
        switch (p.get(2)) {
            case "status": return status(z);
            case "nowplaying": return nowPlayingView(z.getInt("SourceID"));
            case "player": return player(z, at(p, 3), at(p, 4));
            case "queue": return queue(z, p, q);
            case "schedule": return schedule(z, p, q);
            case "join": case "move": case "share": return link(z, p.get(2), zone(at(p, 3)));
        }
        throw new Fail(404, "unknown zone command " + p);
    }

    private static JSONObject status(JSONObject z) throws JSONException {
        JSONObject np = np(z.getInt("SourceID"));
        JSONObject song = current(np);
        JSONObject s = new JSONObject().put("Initialized", true).put("TaskCompleted", true).put("TaskName", "")
                .put("TaskProgress", 100).put("SessionID", sessionID).put("LicenseValid", true).put("IsWOLActive", false)
                .put("Language", state.getJSONObject("region").getJSONObject("Current").getString("Languages"))
                .put("QueueSongIndex", np.optInt("Index"))
                .put("ConfigChangedID", state.getInt("ConfigChangedID"))
                .put("PlaylistsChangedID", state.getInt("PlaylistsChangedID"))
                .put("ChangeQueueID", np.optInt("ChangeQueueID")).put("ChangeSlideShowID", np.optInt("ChangeSlideShowID"))
                .put("ChangeMetaDataID", np.optInt("ChangeMetaDataID"))
                .put("TrackProgress", position(np)).put("TrackDuration", song == null ? 0 : song.optInt("Duration"))
                .put("Status", np.optInt("Status"));
        for (String k : new String[]{"ZoneID", "Name", "Power", "Volume", "Mute", "DND", "Shared", "SourceID",
                "SleepEnabled", "WakeupEnabled"})
            s.put(k, z.get(k));
        return s;
    }

    private static void power(JSONObject z, boolean on) throws JSONException {
        z.put("Power", on).put("SleepEnabled", false).remove("SleepAt");
        if (on && z.optBoolean("ResetPowerOnVolume"))
            z.put("Volume", z.optInt("PowerOnVolume"));
        if (!on)
            z.put("Shared", false).put("SharedRoomID", "");
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private static void setZone(JSONObject z, Map<String, String> q) throws JSONException {
        JSONObject eq = state.getJSONObject("system").getJSONObject("EQSettings");
        int eqMin = eq.getInt("Minimum"), eqMax = eq.getInt("Maximum");
        for (Map.Entry<String, String> e : q.entrySet()) {
            String v = e.getValue();
            switch (e.getKey()) {
                case "power":
                    int delay = q.containsKey("sleepdelay") ? num(q.get("sleepdelay")) : 0;
                    if (!bool(v) && delay > 0)
                        z.put("SleepEnabled", true).put("SleepAt", System.currentTimeMillis() + delay * 1000L);
                    else
                        power(z, bool(v));
                    break;
                case "sleepdelay": break;
                case "volume": z.put("Volume", clamp(num(v), 0, z.getInt("MaxVolume"))); break;
                case "adjustvolume": z.put("Volume", clamp(z.getInt("Volume") + num(v), 0, z.getInt("MaxVolume"))); break;
                case "mute": z.put("Mute", bool(v)); break;
                case "dnd": z.put("DND", bool(v)); break;
                case "balance": z.put("Balance", clamp(num(v), eqMin, eqMax)); break;
                case "bass": z.put("Bass", clamp(num(v), eqMin, eqMax)); break;
                case "treble": z.put("Treble", clamp(num(v), eqMin, eqMax)); break;
                case "sourceid": z.put("SourceID", source(v).getInt("SourceID")); power(z, true); break;
                case "name": z.put("Name", v); break;
                case "hidden": z.put("Hidden", bool(v)); break;
                case "poweronvolume": z.put("PowerOnVolume", clamp(num(v), 0, 100)); break;
                case "maxvolume": z.put("MaxVolume", clamp(num(v), 0, 100)).put("Volume", Math.min(z.getInt("Volume"), num(v))); break;
                case "resetpoweronvolume": z.put("ResetPowerOnVolume", bool(v)); break;
                default: throw new Fail(400, "unknown zone setting " + e.getKey());
            }
        }
        if (!q.isEmpty())
            config();
    }

    /** join: this zone plays the other's source; move: the other takes over, this one goes off; share: the other plays this zone's source. */
    private static JSONObject link(JSONObject z, String how, JSONObject other) throws JSONException {
        if (how.equals("join"))
            z.put("SourceID", other.getInt("SourceID")).put("Power", true);
        else
            other.put("SourceID", z.getInt("SourceID")).put("Power", true);
        if (how.equals("move")) {
            power(z, false);
        } else {
            String id = !z.optString("SharedRoomID").isEmpty() ? z.getString("SharedRoomID")
                    : !other.optString("SharedRoomID").isEmpty() ? other.getString("SharedRoomID") : "link-" + z.getInt("ZoneID");
            z.put("Shared", true).put("SharedRoomID", id);
            other.put("Shared", true).put("SharedRoomID", id);
        }
        config();
        return zoneView(z);
    }

    private static void wakeupEnabled(JSONObject z) throws JSONException {
        boolean any = false;
        for (JSONObject s : objects(z.optJSONArray("WakeupEventSchedule")))
            any |= s.optBoolean("Enabled");
        z.put("WakeupEnabled", any);
    }

    private static Object schedule(JSONObject z, List<String> p, Map<String, String> q) throws JSONException {
        JSONArray list = z.getJSONArray("WakeupEventSchedule");
        if (p.size() == 3)
            return list;
        if (p.get(3).equals("add")) {
            list.put(scheduleEntry(new JSONObject(), q));
        } else {
            int i = num(p.get(3));
            if (i < 0 || i >= list.length())
                throw new Fail(404, "no schedule " + i);
            if (at(p, 4).equals("update"))
                scheduleEntry(list.getJSONObject(i), q);
            else if (at(p, 4).equals("delete"))
                list.remove(i);
            else
                throw new Fail(404, "unknown schedule command");
        }
        wakeupEnabled(z);
        config();
        return list;
    }

    private static JSONObject scheduleEntry(JSONObject s, Map<String, String> q) throws JSONException {
        for (String k : new String[]{"DaysOfTheWeek", "Enabled", "StartTimeHour", "StartTimeMinute", "EndTimeEnabled",
                "EndTimeHour", "EndTimeMinute", "RampVolume", "Volume", "SourceID", "PlaylistID"}) {
            String v = q.get(k.toLowerCase());
            if (v != null)
                s.put(k, k.equals("PlaylistID") ? v : k.endsWith("Enabled") || k.equals("RampVolume") ? bool(v) : num(v));
        }
        return s;
    }

    private static JSONObject zoneGroups(List<String> p, String body) throws JSONException {
        JSONArray zones = state.getJSONArray("zones");
        if (at(p, 1).equals("create")) {
            int id = 1000;
            for (JSONObject z : objects(zones))
                id = Math.max(id, z.getInt("ZoneID"));
            JSONObject g = copy(state.getJSONObject("zoneDefaults")).put("ZoneID", id + 1).put("Name", at(p, 2))
                    .put("Record", bool(at(p, 3)))
                    .put("SourceID", state.getJSONArray("sources").getJSONObject(0).getInt("SourceID"));
            zones.put(g);
            config();
            return new JSONObject().put("ZoneID", id + 1);
        }
        JSONObject g = zone(at(p, 1));
        if (g.getInt("ZoneID") <= 1000)
            throw new Fail(404, "not a group " + at(p, 1));
        if (at(p, 2).equals("update"))
            g.put("ZoneGroupInfo", new JSONObject(body).getJSONArray("Items"));
        else if (at(p, 2).equals("delete"))
            remove(zones, "ZoneID", String.valueOf(g.getInt("ZoneID")));
        else
            throw new Fail(404, "unknown group command");
        config();
        return zoneView(g);
    }

    // ---- sources and now playing

    private static JSONObject source(String idOrName) throws JSONException {
        JSONArray sources = state.getJSONArray("sources");
        JSONObject s = idOrName.matches("-?\\d+") ? find(sources, "SourceID", Integer.parseInt(idOrName)) : find(sources, "Name", idOrName);
        if (s == null)
            throw new Fail(404, "no source " + idOrName);
        return s;
    }

    private static JSONObject np(int sourceID) throws JSONException {
        JSONObject np = state.getJSONObject("nowPlaying").optJSONObject(String.valueOf(sourceID));
        if (np == null)
            throw new Fail(404, "no player for source " + sourceID);
        return np;
    }

    private static Object sources(List<String> p, Map<String, String> q) throws JSONException {
        JSONArray sources = state.getJSONArray("sources");
        if (p.size() == 1) {
            JSONArray out = new JSONArray();
            for (JSONObject s : objects(sources)) {
                int users = 0;
                for (JSONObject z : objects(state.getJSONArray("zones")))
                    if (z.optBoolean("Power") && z.getInt("SourceID") == s.getInt("SourceID"))
                        users++;
                out.put(copy(s).put("IsShared", users > 1));
            }
            return out;
        }
        if (p.get(1).equals("nowplaying")) {
            JSONArray out = new JSONArray();
            for (JSONObject s : objects(sources))
                out.put(nowPlayingView(s.getInt("SourceID")));
            return out;
        }
        JSONObject s = source(p.get(1));
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (e.getKey().equals("name"))
                s.put("Name", e.getValue());
            else if (e.getKey().equals("hidden"))
                s.put("Hidden", bool(e.getValue()));
            else
                throw new Fail(400, "unknown source setting " + e.getKey());
        }
        config();
        return s;
    }

    private static long position(JSONObject np) throws JSONException {
        long pos = np.optLong("Position");
        if (np.optInt("Status") == 2)
            pos += (System.currentTimeMillis() - np.optLong("StartedAt")) / 1000;
        return pos;
    }

    private static void setStatus(JSONObject np, int status) throws JSONException {
        np.put("Position", status == 0 ? 0 : position(np)).put("StartedAt", System.currentTimeMillis()).put("Status", status);
    }

    private static JSONArray list(JSONObject np) throws JSONException {
        return np.has("Queue") ? np.getJSONArray("Queue") : np.optJSONArray("Stations");
    }

    /** Moves the queue (or the station list) by d; at the end of a queue without repeat it stops. */
    private static void step(JSONObject np, int d) throws JSONException {
        JSONArray l = list(np);
        if (l == null || l.length() == 0)
            return;
        int n = l.length(), i = np.optInt("Index") + d;
        if (!np.has("Queue") || np.optInt("RepeatMode") != 0)
            i = ((i % n) + n) % n;
        else if (i >= n) {
            i = n - 1;
            setStatus(np, 0);
        } else if (i < 0)
            i = 0;
        np.put("Index", i).put("Position", 0).put("StartedAt", System.currentTimeMillis());
    }

    private static int nextIndex(JSONObject np) throws JSONException {
        JSONArray q = np.optJSONArray("Queue");
        if (q == null || q.length() == 0)
            return -1;
        int i = np.optInt("Index") + 1;
        return i < q.length() ? i : np.optInt("RepeatMode") == 1 ? 0 : -1;
    }

    private static JSONObject current(JSONObject np) throws JSONException {
        JSONArray q = np.optJSONArray("Queue"), st = np.optJSONArray("Stations");
        if (q != null)
            return song(q.optString(np.optInt("Index"), null));
        if (st != null && st.optJSONObject(np.optInt("Index")) != null) {
            JSONObject s = st.getJSONObject(np.optInt("Index"));
            JSONObject song = copy(s).put("Flags", STATION).put("ID", "station:" + np.optInt("Index"))
                    .put("Title", s.optString("StationName")).put("Type", STATION).put("Duration", 0).put("Rating", 0);
            return song.put("DisplayInfo", new JSONArray().put(s.optString("StationName"))
                    .put(s.optString("StationBand") + " " + s.optString("StationFrequency")).put(s.optString("StationSlogan")));
        }
        if (np.has("Title"))
            return new JSONObject().put("Flags", 0).put("ID", "").put("Title", np.getString("Title")).put("Type", 0)
                    .put("DisplayInfo", np.optJSONArray("DisplayInfo"));
        return null;
    }

    private static JSONObject track(String id) throws JSONException {
        return id == null ? null : find(lib().getJSONArray("tracks"), "ID", id);
    }

    private static JSONObject albumOf(String trackID) throws JSONException {
        for (JSONObject a : objects(lib().getJSONArray("albums")))
            if (strings(a.optJSONArray("Tracks")).contains(trackID))
                return a;
        return new JSONObject();
    }

    private static String artistName(JSONObject album) throws JSONException {
        JSONObject ar = find(lib().getJSONArray("artists"), "ID", album.optString("Artist"));
        return ar == null ? "" : ar.optString("Title");
    }

    /** A library track as CurrSong, NextSong and queue entries show it. */
    private static JSONObject song(String trackID) throws JSONException {
        JSONObject t = track(trackID);
        if (t == null)
            return null;
        JSONObject al = albumOf(trackID);
        String artist = artistName(al);
        JSONArray menu = new JSONArray().put(new JSONObject().put("Title", "More by " + artist).put("Value", al.optString("Artist")))
                .put(new JSONObject().put("Title", "Album " + al.optString("Title")).put("Value", al.optString("ID")));
        return new JSONObject().put("Flags", TRACK).put("ID", trackID).put("Title", t.optString("Title")).put("Type", TRACK)
                .put("ArtworkURI", al.optString("ArtworkURI")).put("Album", al.optString("Title")).put("Artists", artist)
                .put("Duration", t.optInt("Duration")).put("Genres", al.optString("Genres"))
                .put("Released", al.optString("Released")).put("Track", t.optInt("Track")).put("BitRate", t.optInt("BitRate"))
                .put("ListenerCount", 0).put("StationBand", "").put("StationDescription", "").put("StationFrequency", "")
                .put("StationName", "").put("StationSlogan", "").put("Rating", t.optInt("Rating"))
                .put("DisplayInfo", new JSONArray().put(t.optString("Title")).put(artist).put(al.optString("Title"))
                        .put(al.optString("Genres") + ", " + al.optString("Released")))
                .put("ContextMenuItems", menu);
    }

    private static JSONObject nowPlayingView(int sourceID) throws JSONException {
        JSONObject np = np(sourceID);
        JSONArray q = np.optJSONArray("Queue");
        int controls = np.optInt("Controls");
        if (q != null && q.length() > 0) {
            controls |= IS_ENABLED_DISPLAY_QUEUE;
            if (nextIndex(np) >= 0) controls |= IS_ENABLED_NEXT_TRACK;
            if (np.optInt("Index") > 0 || np.optInt("RepeatMode") == 1) controls |= IS_ENABLED_PREV_TRACK;
        }
        int next = nextIndex(np);
        return new JSONObject().put("SourceID", sourceID).put("Status", np.optInt("Status"))
                .put("QueueCount", q == null ? 0 : q.length()).put("QueueSongIndex", np.optInt("Index"))
                .put("ChangeQueueID", np.optInt("ChangeQueueID")).put("ChangeSlideShowID", np.optInt("ChangeSlideShowID"))
                .put("ChangeMetaDataID", np.optInt("ChangeMetaDataID")).put("Controls", controls)
                .put("RepeatMode", np.optInt("RepeatMode")).put("ShuffleMode", np.optBoolean("ShuffleMode"))
                .put("CurrProgress", position(np)).put("SlideShowAvailable", false).put("SourceLockedByZoneID", 0)
                .put("ServiceLogoURI", np.optString("ServiceLogoURI"))
                .put("CurrSong", current(np)).put("NextSong", next < 0 ? null : song(q.optString(next)));
    }

    private static JSONObject player(JSONObject z, String command, String arg) throws JSONException {
        JSONObject np = np(z.getInt("SourceID"));
        switch (command) {
            case "play": setStatus(np, 2); break;
            case "pause": setStatus(np, 1); break;
            case "stop": setStatus(np, 0); break;
            case "next": step(np, 1); break;
            case "previous": step(np, -1); break;
            case "repeat":
                np.put("RepeatMode", arg.equals("once") ? 2 : bool(arg) ? 1 : 0);
                break;
            case "shuffle": np.put("ShuffleMode", bool(arg)); break;
            case "favorite":
                JSONObject t = track(np.has("Queue") ? np.getJSONArray("Queue").optString(np.optInt("Index"), null) : null);
                if (t == null)
                    throw new Fail(404, "nothing to rate");
                t.put("Rating", bool(arg) ? 1 : 0);
                break;
            case "position": np.put("Position", num(arg)).put("StartedAt", System.currentTimeMillis()); break;
            default: throw new Fail(404, "unknown player command " + command);
        }
        bump(np, "ChangeMetaDataID");
        return nowPlayingView(z.getInt("SourceID"));
    }

    // ---- queue

    private static JSONArray tracksOfQueue(JSONObject np) throws JSONException {
        JSONArray q = np.optJSONArray("Queue");
        if (q == null)
            throw new Fail(404, "this source has no queue");
        return q;
    }

    private static Object queue(JSONObject z, List<String> p, Map<String, String> q) throws JSONException {
        JSONObject np = np(z.getInt("SourceID"));
        JSONArray queue = p.size() == 3 ? np.optJSONArray("Queue") : tracksOfQueue(np);
        if (p.size() == 3) {     // a source without a queue lists none
            JSONArray items = new JSONArray();
            for (String id : strings(queue)) {
                JSONObject s = song(id);
                items.put(s == null ? new JSONObject().put("ID", id) : new JSONObject().put("ID", id).put("Title", s.get("Title"))
                        .put("Artists", s.get("Artists")).put("Album", s.get("Album")).put("ArtworkURI", s.get("ArtworkURI"))
                        .put("Duration", s.get("Duration"))
                        .put("DisplayInfo", new JSONArray().put(s.get("Title")).put(s.get("Artists")).put(" - " + s.get("Album"))));
            }
            return new JSONObject().put("MediaItems", slice(items, q)).put("TotalItems", items.length());
        }
        int index = np.optInt("Index");
        String cmd = p.get(3);
        switch (cmd) {
            case "play":
                np.put("Index", checkIndex(queue, num(at(p, 4)))).put("Position", 0).put("Status", 2)
                        .put("StartedAt", System.currentTimeMillis());
                break;
            case "delete":
                int d = checkIndex(queue, num(at(p, 4)));
                queue.remove(d);
                if (d == index)
                    np.put("Position", 0).put("StartedAt", System.currentTimeMillis());
                if (d < index || index >= queue.length())
                    np.put("Index", Math.max(0, index - 1));
                if (queue.length() == 0)
                    setStatus(np, 0);
                break;
            case "move":
                int from = checkIndex(queue, num(at(p, 4))), to = checkIndex(queue, num(at(p, 6)));
                List<String> l = strings(queue);
                l.add(to, l.remove(from));
                np.put("Queue", new JSONArray(l));
                np.put("Index", index == from ? to : from < index && to >= index ? index - 1 : from > index && to <= index ? index + 1 : index);
                break;
            case "clear":
                np.put("Queue", new JSONArray()).put("Index", 0);
                setStatus(np, 0);
                break;
            case "save":
                int n = 0;
                for (JSONObject pl : objects(lib().getJSONArray("playlists")))
                    n = Math.max(n, num(pl.getString("ID").substring(3)));
                lib().getJSONArray("playlists").put(new JSONObject().put("ID", "cp:" + (n + 1)).put("Name", at(p, 4))
                        .put("Appendable", true).put("Other", false).put("Tracks", new JSONArray(strings(queue))));
                playlistsChanged();
                return lib().getJSONArray("playlists").getJSONObject(lib().getJSONArray("playlists").length() - 1);
            case "append": case "replace":
                JSONObject pl = playlist(at(p, 4));
                if (cmd.equals("replace"))
                    pl.put("Tracks", new JSONArray());
                for (String id : strings(queue))
                    pl.getJSONArray("Tracks").put(id);
                playlistsChanged();
                return pl;
            default: throw new Fail(404, "unknown queue command " + cmd);
        }
        bump(np, "ChangeQueueID");
        bump(np, "ChangeMetaDataID");
        return nowPlayingView(z.getInt("SourceID"));
    }

    private static int checkIndex(JSONArray a, int i) throws JSONException {
        if (i < 0 || i >= a.length())
            throw new Fail(404, "no queue position " + i);
        return i;
    }

    // ---- library

    private static JSONObject playlist(String id) throws JSONException {
        JSONObject pl = find(lib().getJSONArray("playlists"), "ID", id);
        if (pl == null)
            throw new Fail(404, "no playlist " + id);
        return pl;
    }

    private static Object playlists(List<String> p, Map<String, String> q) throws JSONException {
        if (p.size() == 1) {
            boolean appendableOnly = q.containsKey("appendableonly") && bool(q.get("appendableonly"));
            boolean others = !q.containsKey("includeotherplaylists") || bool(q.get("includeotherplaylists"));
            JSONArray out = new JSONArray();
            for (JSONObject pl : objects(lib().getJSONArray("playlists")))
                if ((!appendableOnly || pl.optBoolean("Appendable")) && (others || !pl.optBoolean("Other")))
                    out.put(new JSONObject().put("Name", pl.getString("Name")).put("PlaylistID", pl.getString("ID")));
            return out;
        }
        JSONObject pl = playlist(p.get(1));
        if (at(p, 2).equals("update") && q.containsKey("name"))
            pl.put("Name", q.get("name"));
        else if (at(p, 2).equals("delete")) {
            List<String> tracks = strings(pl.getJSONArray("Tracks"));
            if (!tracks.remove(at(p, 3)))
                throw new Fail(404, "not in playlist: " + at(p, 3));
            pl.put("Tracks", new JSONArray(tracks));
        } else
            throw new Fail(404, "unknown playlist command");
        playlistsChanged();
        return pl;
    }

    private static JSONObject item(int flags, String id, String title, String artwork, int total, String... display) throws JSONException {
        JSONArray info = new JSONArray();
        for (String d : display)
            info.put(d);
        return new JSONObject().put("Flags", flags).put("ID", id).put("Title", title).put("ArtworkURI", artwork)
                .put("TotalItems", total).put("DisplayInfo", info);
    }

    private static JSONObject albumItem(JSONObject a) throws JSONException {
        return item(COLLECTION | ADD | SELECT, a.getString("ID"), a.getString("Title"), a.optString("ArtworkURI"),
                a.getJSONArray("Tracks").length(), a.getString("Title"), artistName(a), a.optString("Released"))
                .put("GroupName", a.getString("Title").substring(0, 1).toUpperCase());
    }

    private static JSONObject trackItem(String id, int extra) throws JSONException {
        JSONObject s = song(id);
        return s == null ? null : item(TRACK | ADD | SELECT | extra, id, s.getString("Title"), s.getString("ArtworkURI"), 0,
                s.getString("Title"), s.getString("Artists"), s.getString("Album"));
    }

    /** The browse level with this ID: {Flags, Title, ID, ArtworkURI, DisplayInfo, MediaItems}. */
    private static JSONObject level(String id) throws JSONException {
        JSONObject lib = lib();
        JSONArray items = new JSONArray();
        int flags = COLLECTION;
        String title, artwork = "";
        JSONArray display = new JSONArray();
        if (id.equals("root")) {
            title = "Music";
            flags |= SEARCH;
            for (JSONObject t : objects(lib.getJSONArray("top")))
                items.put(t.has("AppLink") ? item(APP_LINK, t.getString("ID"), t.getString("Title"), "", 0, t.getString("Title"))
                        .put("AppLinkItems", new JSONArray().put(new JSONObject().put("Type", 2).put("URI", t.getString("AppLink"))))
                        : item(COLLECTION, t.getString("ID"), t.getString("Title"), "", 0, t.getString("Title")));
        } else if (id.equals("artists")) {
            title = "Artists";
            flags |= SORT | SEARCH;
            for (JSONObject ar : objects(lib.getJSONArray("artists"))) {
                int n = 0;
                for (JSONObject a : objects(lib.getJSONArray("albums")))
                    if (a.optString("Artist").equals(ar.getString("ID")))
                        n++;
                items.put(item(COLLECTION, ar.getString("ID"), ar.getString("Title"), ar.optString("ArtworkURI"), n,
                        ar.getString("Title"), n + " albums"));
            }
        } else if (id.equals("albums")) {
            title = "Albums";
            flags |= GROUPED | GRID | SEARCH;
            List<JSONObject> albums = objects(lib.getJSONArray("albums"));
            albums.sort((a, b) -> a.optString("Title").compareToIgnoreCase(b.optString("Title")));
            for (JSONObject a : albums)
                items.put(albumItem(a));
        } else if (id.equals("playlists")) {
            title = "Playlists";
            flags |= DELETE | RENAME;
            for (JSONObject pl : objects(lib.getJSONArray("playlists"))) {
                List<String> tracks = strings(pl.getJSONArray("Tracks"));
                items.put(item(COLLECTION | PLAYLIST | ADD | SELECT | DELETE | RENAME, pl.getString("ID"), pl.getString("Name"),
                        tracks.isEmpty() ? "" : albumOf(tracks.get(0)).optString("ArtworkURI"), tracks.size(),
                        pl.getString("Name"), tracks.size() + " tracks"));
            }
        } else if (id.startsWith("ar:") && find(lib.getJSONArray("artists"), "ID", id) != null) {
            JSONObject ar = find(lib.getJSONArray("artists"), "ID", id);
            title = ar.getString("Title");
            artwork = ar.optString("ArtworkURI");
            flags |= GRID | ADD | SEARCH;
            display.put(title);
            for (JSONObject a : objects(lib.getJSONArray("albums")))
                if (a.optString("Artist").equals(id))
                    items.put(albumItem(a));
        } else if (id.startsWith("al:") && find(lib.getJSONArray("albums"), "ID", id) != null) {
            JSONObject a = find(lib.getJSONArray("albums"), "ID", id);
            title = a.getString("Title");
            artwork = a.optString("ArtworkURI");
            flags |= ADD | SELECT | SEARCH;
            display.put(title).put(artistName(a));
            for (String t : strings(a.getJSONArray("Tracks")))
                items.put(trackItem(t, 0));
        } else if (id.startsWith("cp:")) {
            JSONObject pl = playlist(id);
            title = pl.getString("Name");
            flags |= PLAYLIST | ADD | SELECT | DELETE;
            display.put(title);
            for (String t : strings(pl.getJSONArray("Tracks")))
                items.put(trackItem(t, DELETE));
        } else if (id.startsWith("t:") && track(id) != null) {
            title = track(id).getString("Title");
            flags = ADD | SELECT;
            items.put(trackItem(id, 0));
        } else if (find(lib.getJSONArray("top"), "ID", id) != null && !find(lib.getJSONArray("top"), "ID", id).has("AppLink")) {
            title = find(lib.getJSONArray("top"), "ID", id).getString("Title");
            flags |= REFRESH;
        } else
            throw new Fail(404, "no media item " + id);
        JSONArray clean = new JSONArray();
        for (JSONObject o : objects(items))
            clean.put(o);
        return new JSONObject().put("Flags", flags).put("Title", title).put("ID", id).put("ArtworkURI", artwork)
                .put("DisplayInfo", display).put("MediaItems", clean);
    }

    /** All tracks under an item, in browse order. */
    private static List<String> tracksOf(String id) throws JSONException {
        List<String> out = new ArrayList<>();
        if (id.startsWith("t:")) {
            out.add(id);
            return out;
        }
        for (JSONObject it : objects(level(id).getJSONArray("MediaItems")))
            if ((it.getInt("Flags") & TRACK) != 0)
                out.add(it.getString("ID"));
            else if ((it.getInt("Flags") & COLLECTION) != 0)
                out.addAll(tracksOf(it.getString("ID")));
        return out;
    }

    /** Items under the level (depth first, each once) whose title contains the query. */
    private static JSONObject search(String id, String query, Map<String, String> q) throws JSONException {
        JSONObject base = level(id);
        JSONArray found = new JSONArray();
        Set<String> seen = new HashSet<>();
        List<String> todo = new ArrayList<>();
        todo.add(id);
        seen.add(id);
        while (!todo.isEmpty())
            for (JSONObject it : objects(level(todo.remove(0)).getJSONArray("MediaItems")))
                if (seen.add(it.getString("ID"))) {
                    if (it.getString("Title").toLowerCase().contains(query.toLowerCase()))
                        found.put(it);
                    if ((it.getInt("Flags") & (COLLECTION | APP_LINK)) == COLLECTION)
                        todo.add(it.getString("ID"));
                }
        return new JSONObject().put("Flags", COLLECTION | SEARCH).put("Title", "Search: " + query)
                .put("ID", base.getString("ID")).put("ArtworkURI", "").put("DisplayInfo", new JSONArray().put(query))
                .put("MediaItems", mediaItems(found, q));
    }

    private static Object media(List<String> p, Map<String, String> q) throws JSONException {
        String a = at(p, 1);
        if (a.equals("zones")) {
            JSONObject z = zone(at(p, 2));
            if (p.size() == 3)
                return level("root");
            if (p.get(3).equals("search"))
                return search("root", at(p, 4), q);
            if (p.get(3).equals("play"))
                return play(z, at(p, 4), q.getOrDefault("addtoqueue", "playnow"));
            throw new Fail(404, "unknown media command");
        }
        if (a.equals("search"))
            return search(at(p, 2), at(p, 3), q);
        if (a.equals("delete")) {
            String id = at(p, 2);
            if (!remove(lib().getJSONArray("playlists"), "ID", id) && !remove(lib().getJSONArray("albums"), "ID", id)
                    && !remove(lib().getJSONArray("tracks"), "ID", id))
                throw new Fail(404, "no media item " + id);
            playlistsChanged();
            return level("root");
        }
        if (a.equals("refresh")) {
            JSONObject l = level(at(p, 2)), r = state.getJSONObject("refreshes");
            r.put(at(p, 2), r.optInt(at(p, 2)) + 1);
            return l;
        }
        JSONObject l = level(a);
        return l.put("MediaItems", mediaItems(l.getJSONArray("MediaItems"), q));
    }

    /** playnow replaces the queue with the item's tracks, addplay appends and plays them, add appends. */
    private static JSONObject play(JSONObject z, String id, String how) throws JSONException {
        List<String> tracks = tracksOf(id);
        if (tracks.isEmpty())
            throw new Fail(404, "nothing to play in " + id);
        if (source(String.valueOf(z.getInt("SourceID"))).getInt("Type") != 1)
            for (JSONObject s : objects(state.getJSONArray("sources")))
                if (s.getInt("Type") == 1) {
                    z.put("SourceID", s.getInt("SourceID"));
                    break;
                }
        if (!z.getBoolean("Power"))
            power(z, true);
        JSONObject np = np(z.getInt("SourceID"));
        JSONArray queue = tracksOfQueue(np);
        int first = how.equals("playnow") ? 0 : queue.length();
        if (how.equals("playnow"))
            np.put("Queue", queue = new JSONArray());
        else if (!how.equals("add") && !how.equals("addplay"))
            throw new Fail(400, "unknown addtoqueue " + how);
        for (String t : tracks)
            queue.put(t);
        if (!how.equals("add"))
            np.put("Index", first).put("Position", 0).put("Status", 2).put("StartedAt", System.currentTimeMillis());
        bump(np, "ChangeQueueID");
        bump(np, "ChangeMetaDataID");
        config();
        return nowPlayingView(z.getInt("SourceID"));
    }

    // ---- system and settings

    private static JSONObject system(String method, List<String> p, String body) throws JSONException {
        switch (at(p, 1)) {
            case "info": return state.getJSONObject("system");
            case "message":
                JSONObject m = state.optJSONObject("SystemMessage");
                if (p.size() == 2)
                    return m == null ? new JSONObject() : m;
                lastMessageAnswer = new JSONObject().put("ID", at(p, 2)).put("Button", num(at(p, 3)));
                if (m != null && m.getString("ID").equals(at(p, 2)))
                    state.put("SystemMessage", JSONObject.NULL);
                return lastMessageAnswer;
            case "alexa":
                JSONObject alexa = state.getJSONObject("alexa");
                alexa.put("Requests", alexa.optInt("Requests") + 1);
                return new JSONObject().put("VerificationCode", alexa.getInt("Requests") > 1 ? alexa.getString("VerificationCode") : "")
                        .put("NotesURL", alexa.getString("NotesURL"));
            case "password": return password(method, p, body);
        }
        throw new Fail(404, "unknown system path");
    }

    private static JSONObject answer(boolean ok, String success, String error) throws JSONException {
        return new JSONObject().put("Result", ok).put("SuccessMessage", ok ? success : "").put("ErrorMessage", ok ? "" : error);
    }

    private static JSONObject password(String method, List<String> p, String body) throws JSONException {
        JSONObject pw = state.getJSONObject("password");
        String current = pw.getString("SettingsPassword");
        switch (at(p, 2)) {
            case "available": return new JSONObject().put("Result", !current.isEmpty());
            case "verify": return answer(!current.isEmpty() && current.equals(at(p, 4)), "Password verified", "Incorrect password");
            case "recover":
                boolean ok = !current.isEmpty() && !pw.getString("lostPasswordEmail").isEmpty();
                if (ok)
                    pw.put("Recovered", pw.getInt("Recovered") + 1);
                return answer(ok, "Password sent to " + pw.getString("lostPasswordEmail"), "No recovery e-mail address is set");
            case "SettingsPassword":
                if (method.equals("PUT")) {
                    if (at(p, 3).isEmpty())
                        return answer(false, "", "Empty password");
                    pw.put("SettingsPassword", at(p, 3))
                            .put("lostPasswordEmail", body.isEmpty() ? "" : new JSONObject(body).optString("lostPasswordEmail"));
                    return answer(true, "Settings password set", "");
                }
                if (method.equals("DELETE")) {
                    boolean match = !current.isEmpty() && current.equals(at(p, 3));
                    if (match)
                        pw.put("SettingsPassword", "").put("lostPasswordEmail", "");
                    return answer(match, "Settings password removed", current.isEmpty() ? "No settings password is set" : "Incorrect password");
                }
        }
        throw new Fail(404, "unknown password path");
    }

    private static Object settings(String method, List<String> p) throws JSONException {
        JSONObject region = state.getJSONObject("region");
        boolean services = at(p, 1).equals("musicservices");
        if (services && at(p, 2).equals("accounts"))
            return new JSONObject().put("Accounts", state.getJSONObject("musicServices").getJSONArray("Accounts"));
        if (services && at(p, 2).equals("available"))
            return new JSONObject().put("Services", state.getJSONObject("musicServices").getJSONArray("Services"));
        String table = services && at(p, 2).equals("languages") ? "MusicServicesLanguages"
                : at(p, 1).equals("countries") ? "Countries" : at(p, 1).equals("timezones") ? "TimeZones"
                : at(p, 1).equals("languages") ? "Languages" : null;
        if (table == null)
            throw new Fail(404, "unknown settings path");
        String key = table.equals("Countries") ? "CountryCode" : table.equals("TimeZones") ? "TimeZoneId" : "LanguageCode";
        String arg = at(p, services ? 3 : 2);
        JSONArray list = region.getJSONArray(table);
        if (arg.isEmpty())
            return new JSONObject().put(table.equals("MusicServicesLanguages") ? "Languages" : table, list);
        if (arg.equals("current") && !method.equals("POST"))
            return find(list, key, region.getJSONObject("Current").getString(table));
        if (find(list, key, arg) == null)
            throw new Fail(404, "no " + key + " " + arg);
        region.getJSONObject("Current").put(table, arg);
        config();
        return find(list, key, arg);
    }

    // ------------------------------------------------------------------ images

    private static byte[] image(String path, Map<String, String> q) throws IOException, JSONException {
        if (!path.equals("/AlraRia/GetImage.ashx") || !q.containsKey("id"))
            throw new Fail(404, "unknown image path " + path);
        int w = clamp(q.containsKey("width") ? num(q.get("width")) : 80, 1, 1024);
        int h = clamp(q.containsKey("height") ? num(q.get("height")) : 80, 1, 1024);
        int rgb = q.get("id").hashCode() & 0xFFFFFF;
        byte[] row = new byte[1 + 3 * w];
        for (int x = 0; x < w; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
            for (int y = 0; y < h; y++)
                z.write(row);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0)
                .put((byte) 0).put((byte) 0).array());
        chunk(png, "IDAT", zipped.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ------------------------------------------------------------------ demo relay

    static String token(String id, String seed) throws JSONException {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((id + seed + state.getJSONObject("demo").getString("password")).getBytes(StandardCharsets.UTF_8));
            return String.format("%0" + (d.length * 2) + "X", new BigInteger(1, d));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized Object relay(String path) throws JSONException {
        List<String> p = segments(path, "/api/remote/servers/");
        JSONObject demo = state.getJSONObject("demo");
        JSONArray servers = demo.getJSONArray("servers");
        if (at(p, 0).equals("pool") && at(p, 1).equals(demo.getString("pool"))) {
            JSONArray out = new JSONArray();
            for (JSONObject s : objects(servers))
                out.put(new JSONObject().put("id", s.get("id")).put("seed", s.get("seed")).put("activeClients", s.get("activeClients")));
            return out;
        }
        JSONObject s = find(servers, "id", at(p, 1));
        if (s == null)
            throw new Fail(404, "no demo server " + at(p, 1));
        if (at(p, 0).equals("connect") && p.size() == 4) {
            if (!p.get(3).equals(token(s.getString("id"), s.getString("seed"))))
                throw new Fail(403, "bad token");
            s.put("activeClients", s.getInt("activeClients") + 1);
            return new JSONObject().put("id", s.get("id")).put("seed", s.get("seed")).put("name", s.get("name"))
                    .put("ipAddress", "127.0.0.1").put("hostName", s.get("hostName")).put("portNumber", s.get("portNumber"))
                    .put("imagePortNumber", s.get("imagePortNumber")).put("settingsPortNumber", s.get("settingsPortNumber"))
                    .put("poolName", demo.getString("pool"));
        }
        if (at(p, 0).equals("ping") && p.size() == 3) {
            pings++;
            return new JSONObject().put("id", s.get("id")).put("clientID", p.get(2)).put("pings", pings);
        }
        throw new Fail(404, "unknown relay path " + path);
    }

    // ------------------------------------------------------------------ multicast discovery

    private static void startMulticast(InetAddress lo) throws IOException, JSONException {
        InetAddress group = InetAddress.getByName(GROUP);
        MulticastSocket socket = new MulticastSocket(new InetSocketAddress(group, DISCOVERY_PORT));
        socket.joinGroup(new InetSocketAddress(group, DISCOVERY_PORT), NetworkInterface.getByInetAddress(lo));
        multicast = socket;
        Thread t = new Thread(() -> {
            byte[] buf = new byte[256];
            while (!socket.isClosed()) {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(in);
                    if (new String(buf, 0, in.getLength(), StandardCharsets.US_ASCII).trim().equals("AlraRia"))
                        answerDiscovery(in.getSocketAddress());
                } catch (IOException e) {
                    return;
                }
            }
        }, "musicserver-discovery");
        t.setDaemon(true);
        t.start();
    }

    private static void answerDiscovery(SocketAddress to) throws IOException {
        List<String> replies = new ArrayList<>();
        synchronized (MusicServer.class) {
            List<JSONObject> servers = objects(state.optJSONArray("discovery"));
            for (int i = 0; i < multicastReplies && i < servers.size(); i++)
                replies.add("HostN=" + servers.get(i).optString("HostN") + "\nIPAdd=127.0.0.1\nMacA="
                        + servers.get(i).optString("MacA") + "\n");
        }
        try (DatagramSocket out = new DatagramSocket()) {
            for (String r : replies) {
                byte[] b = r.getBytes(StandardCharsets.US_ASCII);
                out.send(new DatagramPacket(b, b.length, to));
            }
        }
    }
}
