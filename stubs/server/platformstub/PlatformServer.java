/*
 * Stand-in for the platform server the app (com.torvera.beaconapp) talks to: the OAuth service
 * (/autobeaconoauth/...), the platform REST API (/autobeaconplatform/rest/api/...) and the vehicle
 * catalogue (/telematics/inspection/v1/...). Written from the app's own callers, for tests only.
 * State is kept in memory; routing is on the path alone (the host is ignored). JDK + Gson only.
 */
package platformstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Each request goes through handle, which merges the query string, a bearer header and any form
 * body into one parameter map, parses a JSON body, and then, holding LOCK, either spends a refusal
 * queued by refuseNext or calls route. route answers the OAuth and catalogue paths with no token;
 * other API paths need authorise to find an unexpired session whose user matches any username or
 * userId the request names. Every reply sent is JSON, with runtime errors turned into HTTP 400,
 * and users, vehicles and trips draw ids from one counter, nextId.
 */
public final class PlatformServer {
    public static final long EXPIRES_IN = 2592000L;          // 30 days; the app needs > 14 days
    static final int MAX_CRASH_BODY = 2 * 1024 * 1024;       // larger crash payloads get HTTP 413
    private static final String API = "/autobeaconplatform/rest/api/";
    private static final String CATALOGUE = "/telematics/inspection/v1/";
    private static final String UNAUTHORIZED = "Unauthorized access!";
    private static final List<String> VEHICLE_TEXT = Arrays.asList("vehicleName", "make", "model", "fuelType",
            "country", "registrationNumber", "bluetoothName", "bluetoothMacID");
    private static final List<String> VEHICLE_INT = Arrays.asList("weight", "yearOfMake", "engineCC");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Object LOCK = new Object();

    private static HttpServer server;
    private static String baseUrl;
    private static JsonObject catalogue;

    private static final class Session { int userId; String access; String refresh; long expiresAt; }

    // ---- state (guarded by LOCK) ----
    private static final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private static final Map<String, Session> byAccess = new HashMap<>(), byRefresh = new HashMap<>();
    private static final Map<Integer, JsonObject> vehicles = new LinkedHashMap<>(), trips = new LinkedHashMap<>();
    private static final List<JsonObject> devices = new ArrayList<>(), crashes = new ArrayList<>();
    private static final Map<String, Integer> refusals = new HashMap<>();
    private static final List<String> requestUrls = new ArrayList<>();
    private static int nextId = 1;
    private static volatile boolean reachable = true;

    private PlatformServer() { }

    // ================================ public API ================================

    /** Starts the server once per JVM on a free 127.0.0.1 port; returns its base URL ending in "/". */
    public static String start() { return start(0); }

    public static void main(String[] args) throws Exception {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
        Thread.currentThread().join();                        // server threads are daemons
    }

    private static synchronized String start(int port) {
        if (server != null) return baseUrl;
        try {
            catalogue = loadCatalogue();
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.createContext("/", PlatformServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "platformstub"); t.setDaemon(true); return t; }));
            Thread starter = new Thread(s::start);            // dispatcher thread inherits daemon status
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
            baseUrl = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
            System.setProperty("beaconapp.server.url", baseUrl);
            return baseUrl;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("platform stand-in could not start", e);
        }
    }

    /** Forgets all users, tokens, vehicles, trips, devices and crash reports (ids keep counting up); reachable again. */
    public static void reset() {
        synchronized (LOCK) { users.clear(); byAccess.clear(); byRefresh.clear(); vehicles.clear(); trips.clear(); devices.clear(); crashes.clear(); refusals.clear(); requestUrls.clear(); }
        reachable = true;
    }

    /** While false, every connection is closed with no reply, as when the phone has no connectivity. */
    public static void setReachable(boolean isReachable) {
        reachable = isReachable;
    }

    /** The next request to this API endpoint (e.g. "addTripCrashData") gets this HTTP error status, as from a failing server. */
    public static void refuseNext(String endpoint, int status) {
        synchronized (LOCK) { refusals.put(endpoint, status); }
    }

    /** Seeds a user as registerNewUser would; returns its id, or -1 if the username is taken. */
    public static int addUser(String username, String password, String name) {
        synchronized (LOCK) { return createUser(username, password, name); }
    }

    /** Copies of the stored records: {id,username,password,name,phone,passwordResetRequests}. */
    public static List<JsonObject> users() { return copy(users.values()); }
    /** {id,userId,username,vehicleName,make,model,fuelType,weight,country,registrationNumber,yearOfMake,engineCC,bluetoothName,bluetoothMacID}. */
    public static List<JsonObject> vehicles() { return copy(vehicles.values()); }
    /** Trip fields from the summary line, plus UR/VT/UC, alerts[] and gpsPoints[]. */
    public static List<JsonObject> trips() { return copy(trips.values()); }
    /** Each request's path and query as received, as a server's access log keeps them. */
    public static List<String> requestUrls() { synchronized (LOCK) { return new ArrayList<>(requestUrls); } }
    /** registerUser bodies (keyed by userId+clientId) plus username. */
    public static List<JsonObject> devices() { return copy(devices); }
    /** addTripCrashData bodies (keyed by userId+timestamp) plus username. */
    public static List<JsonObject> crashes() { return copy(crashes); }

    private static List<JsonObject> copy(Iterable<JsonObject> src) {
        synchronized (LOCK) { List<JsonObject> out = new ArrayList<>(); for (JsonObject o : src) out.add(o.deepCopy()); return out; }
    }

    // ================================ HTTP plumbing ================================

    static final class Reply {
        final int status; final JsonObject body;
        Reply(int status, JsonObject body) { this.status = status; this.body = body; }
    }

    static Reply ok(Object value) {
        JsonObject o = new JsonObject();
        o.add("response", value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
        return new Reply(200, o);
    }

    static Reply msg(String text) { JsonObject o = new JsonObject(); o.addProperty("responseMessage", text); return new Reply(200, o); }

    private static Reply error(int status, String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return new Reply(status, o);
    }

    private static void handle(HttpExchange ex) throws IOException {
        if (!reachable) { ex.close(); return; }
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            byte[] raw = ex.getRequestBody().readAllBytes();
            Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
            synchronized (LOCK) { requestUrls.add(ex.getRequestURI().toString()); }
            String auth = ex.getRequestHeaders().getFirst("Authorization");     // a bearer token counts as access_token
            if (auth != null && auth.startsWith("Bearer ")) q.putIfAbsent("access_token", auth.substring(7));
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String text = new String(raw, StandardCharsets.UTF_8);
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) q.putAll(parseForm(text));
            if (path.equals(API + "addTripCrashData") && raw.length > MAX_CRASH_BODY) {
                reply = error(413, "Payload Too Large", "Request body exceeds " + MAX_CRASH_BODY + " bytes");
            } else {
                JsonObject body = new JsonObject();
                if (!text.trim().isEmpty() && (type == null || type.startsWith("application/json"))) {
                    JsonElement e = new JsonParser().parse(text);
                    if (!e.isJsonObject()) throw new IllegalArgumentException("body is not a JSON object");
                    body = e.getAsJsonObject();
                }
                synchronized (LOCK) {
                    Integer refusal = path.startsWith(API) ? refusals.remove(path.substring(API.length())) : null;
                    reply = refusal != null ? error(refusal, "Refused", "Refused once, as asked by refuseNext") : route(path, q, body);
                }
            }
        } catch (RuntimeException e) {
            reply = error(400, "Bad Request", String.valueOf(e.getMessage()));
        }
        byte[] out = GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(reply.status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static Reply route(String path, Map<String, String> q, JsonObject body) {
        switch (path) {
            case "/autobeaconoauth/oauth/token": return token(q);
            case "/autobeaconoauth/auth/registerNewUser": return registerNewUser(body);
            case "/autobeaconoauth/auth/resetPassword": return resetPassword(body);
            case CATALOGUE + "getVehicleMakerSupportedCountries.json": {
                JsonObject r = new JsonObject();
                JsonArray names = new JsonArray();
                for (String c : catalogue.keySet()) names.add(c);
                r.add("Countries", names);
                return ok(r);
            }
            case CATALOGUE + "getVehicleMakerAndModels.json": {
                String country = str(body, "country").trim();
                for (Map.Entry<String, JsonElement> e : catalogue.entrySet())
                    if (e.getKey().equalsIgnoreCase(country)) return ok(e.getValue().deepCopy());
                return ok(new JsonArray());               // e.g. "Others": no makers
            }
            default:
        }
        if (!path.startsWith(API)) return error(404, "Not Found", "No route for " + path);
        String[] parts = path.substring(API.length()).split("/");
        JsonObject user = authorise(q, body);
        if (user == null) return msg(UNAUTHORIZED);
        int uid = user.get("id").getAsInt();
        switch (parts[0]) {
            case "getUserIdByUsername": return ok(uid);
            case "getUserByUsername": {
                JsonObject p = new JsonObject();
                for (String k : new String[]{"id", "username", "name", "phone"}) p.add(k, user.get(k));
                return ok(GSON.toJson(p));                // a JSON string: the app uses getString + Gson
            }
            case "updateUserDetails": return updateUserDetails(user, body);
            case "changePassword": {
                if (!str(body, "oldPassword").equals(str(user, "password"))) return msg("Old password is invalid.");
                if (str(body, "newPassword").equals(str(body, "oldPassword"))) return msg("New password is same as Old password.");
                if (str(body, "newPassword").isEmpty()) return msg("New password is invalid.");
                user.addProperty("password", str(body, "newPassword"));
                return ok("Password changed successfully.");
            }
            case "registerUser": {
                JsonObject d = body.deepCopy();
                d.addProperty("userId", uid);
                d.addProperty("username", str(user, "username"));
                devices.removeIf(o -> o.get("userId").getAsInt() == uid && str(o, "clientId").equals(str(d, "clientId")));
                devices.add(d);
                return ok("Device registered successfully");
            }
            case "addVehicle": {
                JsonObject v = new JsonObject();
                v.addProperty("id", nextId++);
                v.addProperty("userId", uid);
                v.addProperty("username", str(user, "username"));
                for (String k : VEHICLE_TEXT) v.addProperty(k, "");
                for (String k : VEHICLE_INT) v.addProperty(k, 0);
                String bad = copyVehicleFields(body, v);
                if (bad != null) { nextId--; return msg("Invalid value for " + bad); }
                vehicles.put(v.get("id").getAsInt(), v);
                return ok(v.get("id").getAsInt());
            }
            case "getVehicleDetailsById":
            case "updateVehicleDetails": {
                JsonObject v = parts.length > 1 && parts[1].matches("\\d{1,9}") ? vehicles.get(Integer.parseInt(parts[1])) : null;
                if (v == null) return msg("Vehicle not found!");
                if (v.get("userId").getAsInt() != uid) return msg(UNAUTHORIZED);
                if (parts[0].equals("getVehicleDetailsById")) return ok(GSON.toJson(v));   // JSON string, as above
                JsonObject updated = v.deepCopy();
                String bad = copyVehicleFields(body, updated);
                if (bad != null) return msg("Invalid value for " + bad);
                vehicles.put(v.get("id").getAsInt(), updated);
                return ok("Vehicle details updated successfully");
            }
            case "getUserVehicles": {
                JsonArray list = new JsonArray();
                for (JsonObject v : vehicles.values()) if (v.get("userId").getAsInt() == uid) list.add(v.deepCopy());
                return ok(list);
            }
            case "createTripSummary": return TripData.createTripSummary(trips, vehicles, user, body, () -> nextId++);
            case "updateTripAttribute": return TripData.updateTripAttribute(trips, uid, body);
            case "createTripGPSDetails": return TripData.createTripGPSDetails(trips, uid, body);
            case "getTripGPSDetails": return TripData.getTripGPSDetails(trips, uid, body);
            case "addTripCrashData": {
                if (str(body, "timestamp").isEmpty()) return msg("TripCrashDetectionException");
                JsonObject c = body.deepCopy();
                c.addProperty("userId", uid);
                c.addProperty("username", str(user, "username"));
                crashes.removeIf(o -> o.get("userId").getAsInt() == uid && str(o, "timestamp").equals(str(c, "timestamp")));
                crashes.add(c);
                return msg("Crash Data inserted Successfully!");
            }
            default: return error(404, "Not Found", "No route for " + path);
        }
    }

    // ================================ OAuth and users ================================

    private static Reply token(Map<String, String> q) {
        String grant = q.getOrDefault("grant_type", "");
        Session s;
        if (grant.equals("password")) {
            JsonObject u = userByName(q.get("username"));
            if (u == null || !str(u, "password").equals(q.getOrDefault("password", ""))) return error(400, "invalid_grant", "Bad credentials");
            s = new Session();
            s.userId = u.get("id").getAsInt();
            s.refresh = UUID.randomUUID().toString();
            byRefresh.put(s.refresh, s);
        } else if (grant.equals("refresh_token")) {
            String rt = q.getOrDefault("refresh_token", "");
            s = byRefresh.get(rt);
            JsonObject named = q.containsKey("username") ? userByName(q.get("username")) : null;
            if (s == null || !users.containsKey(s.userId) || (q.containsKey("username") && (named == null || named.get("id").getAsInt() != s.userId)))
                return error(400, "invalid_grant", "Invalid refresh token: " + rt);
            byAccess.remove(s.access);                     // the old access token stops working
        } else {
            return error(400, "unsupported_grant_type", "Unsupported grant type: " + grant);
        }
        s.access = UUID.randomUUID().toString();
        s.expiresAt = System.currentTimeMillis() + EXPIRES_IN * 1000L;
        byAccess.put(s.access, s);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", s.access);
        o.addProperty("token_type", "bearer");
        o.addProperty("refresh_token", s.refresh);
        o.addProperty("expires_in", EXPIRES_IN);
        o.addProperty("scope", "read write");
        return new Reply(200, o);
    }

    /** The user the access token belongs to, if it also matches any username/userId the request names. */
    private static JsonObject authorise(Map<String, String> q, JsonObject body) {
        Session s = byAccess.get(q.getOrDefault("access_token", ""));
        if (s == null || s.expiresAt < System.currentTimeMillis()) return null;
        JsonObject u = users.get(s.userId);
        if (u == null) return null;
        for (String name : new String[]{q.get("username"), body.has("username") ? str(body, "username") : null})
            if (name != null && !name.equalsIgnoreCase(str(u, "username"))) return null;
        if (body.has("userId") && body.get("userId").getAsInt() != 0 && body.get("userId").getAsInt() != s.userId) return null;
        return u;
    }

    private static int createUser(String username, String password, String name) {
        if (username == null || !username.contains("@") || password == null || password.isEmpty())
            throw new IllegalArgumentException("username must be an email and password non-empty");
        if (userByName(username) != null) return -1;
        JsonObject u = new JsonObject();
        int id = nextId++;
        u.addProperty("id", id);
        u.addProperty("username", username.trim());
        u.addProperty("password", password);
        u.addProperty("name", name == null ? "" : name);
        u.addProperty("phone", "");
        u.addProperty("passwordResetRequests", 0);
        users.put(id, u);
        return id;
    }

    private static Reply registerNewUser(JsonObject body) {
        String username = str(body, "username"), password = str(body, "password");
        if (!username.contains("@") || password.isEmpty()) return msg("Invalid username or password");
        if (createUser(username, password, str(body, "name")) < 0) return msg("Username already exists");
        return ok("User Registered Successfully");
    }

    private static Reply resetPassword(JsonObject body) {
        JsonObject u = userByName(str(body, "email"));
        if (u == null) return msg("User does not exist!");
        u.addProperty("passwordResetRequests", u.get("passwordResetRequests").getAsInt() + 1);
        return ok("Password reset instructions sent to " + str(u, "username"));
    }

    private static Reply updateUserDetails(JsonObject user, JsonObject body) {
        if (body.has("id") && body.get("id").getAsInt() != user.get("id").getAsInt()) return msg(UNAUTHORIZED);
        String newName = str(body, "newUsername").trim();
        if (!newName.isEmpty() && !newName.equalsIgnoreCase(str(user, "username"))) {
            if (!newName.contains("@")) return msg("Invalid username");
            if (userByName(newName) != null) return msg("Username already exists");
        }
        if (body.has("name")) user.addProperty("name", str(body, "name"));
        if (body.has("phone")) user.addProperty("phone", str(body, "phone"));
        if (!newName.isEmpty()) {
            user.addProperty("username", newName);
            for (Map<Integer, JsonObject> m : Arrays.asList(vehicles, trips))
                for (JsonObject o : m.values()) if (o.get("userId").getAsInt() == user.get("id").getAsInt()) o.addProperty("username", newName);
        }
        return ok("User details updated successfully");
    }

    static JsonObject userByName(String name) {
        if (name == null) return null;
        for (JsonObject u : users.values()) if (str(u, "username").equalsIgnoreCase(name.trim())) return u;
        return null;
    }

    /** Copies the vehicle keys present in body into v; returns the name of a bad integer field, or null. */
    private static String copyVehicleFields(JsonObject body, JsonObject v) {
        for (String k : VEHICLE_INT) {
            if (!body.has(k) || body.get(k).isJsonNull()) continue;
            try { v.addProperty(k, new BigDecimal(body.get(k).getAsString().trim()).intValueExact()); }
            catch (RuntimeException e) { return k; }
        }
        for (String k : VEHICLE_TEXT) if (body.has(k) && !body.get(k).isJsonNull()) v.addProperty(k, body.get(k).getAsString());
        return null;
    }

    // ================================ helpers ================================

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** A number when the text is one, otherwise the text itself (e.g. "HA", "NaN"). */
    static JsonPrimitive numOrText(String s) {
        try { return new JsonPrimitive(new BigDecimal(s.trim())); } catch (NumberFormatException e) { return new JsonPrimitive(s.trim()); }
    }

    private static JsonObject loadCatalogue() throws IOException {
        try (InputStream in = PlatformServer.class.getResourceAsStream("catalogue.json")) {
            if (in == null) throw new IOException("catalogue.json not on the classpath next to platformstub.PlatformServer");
            return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("countries");
        }
    }
}
