/*
 * Stand-in for the trip part of the platform server the app talks to (createTripSummary,
 * updateTripAttribute, createTripGPSDetails, getTripGPSDetails). It parses the CSV payloads the
 * app builds (Trip_Summary.csv line, alert rows, GPS rows) into stored trip records. Tests only.
 */
package platformstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.IntSupplier;

import static platformstub.PlatformServer.msg;
import static platformstub.PlatformServer.numOrText;
import static platformstub.PlatformServer.ok;
import static platformstub.PlatformServer.str;

final class TripData {
    private static final String[] TRIP_COLUMNS = {"beaconId", "startTime", "endTime", "gpsFlag", "startLat", "startLng",
            "endLat", "endLng", "tripDistance", "tripTime", "avgSpeed", "alertsCount"};
    private static final String[] ALERT_COLUMNS = {"timestamp", "type", "value", "threshold", "flag", "severity", "lat", "lng"};
    private static final String[] GPS_COLUMNS = {"timestamp", "lat", "lng", "speed", "heading", "altitude", "accuracy"};
    private static final List<String> ATTRIBUTES = Arrays.asList("UR", "VT", "UC");

    private TripData() { }

    /** data = "BeaconID,...,Attributes&<Trip_Summary line>"; tripAlertData = "Timestamp,...,Lng&<row>&...". */
    static PlatformServer.Reply createTripSummary(Map<Integer, JsonObject> trips, Map<Integer, JsonObject> vehicles,
                                                  JsonObject user, JsonObject body, IntSupplier nextId) {
        int uid = user.get("id").getAsInt();
        int vehicleId = body.has("vehicleId") ? body.get("vehicleId").getAsInt() : 0;
        JsonObject vehicle = vehicles.get(vehicleId);
        if (vehicleId != 0 && (vehicle == null || vehicle.get("userId").getAsInt() != uid)) return msg("Unauthorized access!");
        List<String> rows = rows(str(body, "data"), "BeaconID");
        if (rows.size() != 1) return msg("Invalid trip data");
        JsonObject trip = parseTripLine(rows.get(0));
        if (trip == null) return msg("Invalid trip data");
        long start = trip.get("startTime").getAsLong();
        for (JsonObject t : trips.values())                 // the same trip sent again keeps its id
            if (t.get("userId").getAsInt() == uid && t.get("startTime").getAsLong() == start) return ok(t.get("tripId").getAsInt());
        int id = nextId.getAsInt();
        JsonObject stored = new JsonObject();
        stored.addProperty("tripId", id);
        stored.addProperty("userId", uid);
        stored.addProperty("username", str(user, "username"));
        stored.addProperty("vehicleId", vehicleId);
        for (Map.Entry<String, JsonElement> e : trip.entrySet()) stored.add(e.getKey(), e.getValue());
        JsonArray alerts = new JsonArray();
        for (String row : rows(str(body, "tripAlertData"), "Timestamp")) {
            JsonObject a = record(ALERT_COLUMNS, row);
            if (a != null) alerts.add(a);
        }
        stored.add("alerts", alerts);
        stored.add("gpsPoints", new JsonArray());
        trips.put(id, stored);
        return ok(id);
    }

    /** attribute = "UR:0;VT:1;UC:2"; the trip is found by tripId, or by the user's trip with startTime. */
    static PlatformServer.Reply updateTripAttribute(Map<Integer, JsonObject> trips, int uid, JsonObject body) {
        JsonObject trip = findTrip(trips, uid, body);
        if (trip == null) return msg("Trip not found!");
        List<String[]> pairs = new ArrayList<>();
        for (String p : str(body, "attribute").split(";")) {
            String[] kv = p.trim().split(":", 2);
            if (kv.length != 2 || !ATTRIBUTES.contains(kv[0].trim()) || !kv[1].trim().matches("\\d+")) return msg("Invalid attribute");
            pairs.add(new String[]{kv[0].trim(), kv[1].trim()});
        }
        String attributes = str(trip, "attributes");
        for (String[] kv : pairs) {
            trip.addProperty(kv[0], kv[1]);
            attributes = setAttribute(attributes, kv[0], kv[1]);
        }
        trip.addProperty("attributes", attributes);
        return ok("Trip attribute updated successfully");
    }

    /** data = "Timestamp,Lat,Lng,Speed,Heading,Altitude,Accuracy &<row> &..."; replaces the trip's points. */
    static PlatformServer.Reply createTripGPSDetails(Map<Integer, JsonObject> trips, int uid, JsonObject body) {
        JsonObject trip = body.has("tripId") && body.get("tripId").getAsInt() > 0 ? findTrip(trips, uid, body) : null;
        if (trip == null) return msg("Trip not found!");
        JsonArray points = new JsonArray();
        for (String row : rows(str(body, "data"), "Timestamp")) {
            JsonObject p = record(GPS_COLUMNS, row);
            if (p == null || !p.get("timestamp").getAsJsonPrimitive().isNumber()) return msg("Invalid GPS data");
            points.add(p);
        }
        if (points.size() == 0) return msg("No GPS data");
        trip.add("gpsPoints", points);
        return ok(points.size() + " GPS points stored");
    }

    /** Returns [{"timestamp":"<ms>","lat":"..","lng":".."}] as the app's GPSDataModel reads it. */
    static PlatformServer.Reply getTripGPSDetails(Map<Integer, JsonObject> trips, int uid, JsonObject body) {
        JsonObject trip = body.has("tripId") && body.get("tripId").getAsInt() > 0 ? findTrip(trips, uid, body) : null;
        if (trip == null) return msg("Trip not found!");
        JsonArray out = new JsonArray();
        for (JsonElement e : trip.getAsJsonArray("gpsPoints")) {
            JsonObject p = e.getAsJsonObject(), o = new JsonObject();
            o.addProperty("timestamp", String.valueOf(p.get("timestamp").getAsBigDecimal().longValue()));
            o.addProperty("lat", str(p, "lat"));
            o.addProperty("lng", str(p, "lng"));
            out.add(o);
        }
        return ok(out);
    }

    private static JsonObject findTrip(Map<Integer, JsonObject> trips, int uid, JsonObject body) {
        if (body.has("tripId") && body.get("tripId").getAsInt() > 0) {
            JsonObject t = trips.get(body.get("tripId").getAsInt());
            return t != null && t.get("userId").getAsInt() == uid ? t : null;
        }
        if (!body.has("startTime")) return null;
        long start = body.get("startTime").getAsLong();
        for (JsonObject t : trips.values())
            if (t.get("userId").getAsInt() == uid && t.get("startTime").getAsLong() == start) return t;
        return null;
    }

    /** "BeaconID,Start_Time,End_Time,GPS_Flag,lat,lng,lat,lng,dist,time,speed,alerts,{SD:..;DD:..},Insight,{...;VT:0;UR:0;UC:0}" */
    private static JsonObject parseTripLine(String line) {
        String[] c = line.split(",", -1);
        if (c.length < 15) return null;
        JsonObject t = new JsonObject();
        for (int i = 0; i < TRIP_COLUMNS.length; i++) t.add(TRIP_COLUMNS[i], numOrText(c[i]));
        t.addProperty("beaconId", c[0].trim());
        try {
            t.addProperty("startTime", new BigDecimal(c[1].trim()).longValueExact());
            t.addProperty("endTime", new BigDecimal(c[2].trim()).longValueExact());
        } catch (RuntimeException e) {
            return null;
        }
        JsonObject scores = new JsonObject();
        for (String p : braces(c[12]).split(";")) {
            String[] kv = p.split(":", 2);
            if (kv.length == 2) scores.addProperty(kv[0].trim(), kv[1].trim());
        }
        t.add("scoresList", scores);
        t.addProperty("insight", String.join(",", Arrays.copyOfRange(c, 13, c.length - 1)).trim());
        String attributes = c[c.length - 1].trim();
        t.addProperty("attributes", attributes);
        for (String a : ATTRIBUTES) t.addProperty(a, "0");
        for (String p : braces(attributes).split(";")) {
            String[] kv = p.split(":", 2);
            if (kv.length == 2 && ATTRIBUTES.contains(kv[0].trim())) t.addProperty(kv[0].trim(), kv[1].trim());
        }
        return t;
    }

    private static String braces(String s) { return s.trim().replaceAll("^\\{", "").replaceAll("}$", ""); }

    private static String setAttribute(String attributes, String key, String value) {
        String inner = braces(attributes);
        List<String> parts = new ArrayList<>(inner.isEmpty() ? List.of() : Arrays.asList(inner.split(";")));
        boolean found = false;
        for (int i = 0; i < parts.size(); i++)
            if (parts.get(i).trim().startsWith(key + ":")) { parts.set(i, key + ":" + value); found = true; }
        if (!found) parts.add(key + ":" + value);
        return "{" + String.join(";", parts) + "}";
    }

    /** Splits "&"-joined rows, trims each, drops blanks and a header row starting with headerStart. */
    private static List<String> rows(String data, String headerStart) {
        List<String> out = new ArrayList<>();
        for (String r : data.split("&")) {
            String row = r.trim();
            if (!row.isEmpty() && !row.startsWith(headerStart)) out.add(row);
        }
        return out;
    }

    private static JsonObject record(String[] columns, String row) {
        String[] c = row.split(",", -1);
        if (c.length < columns.length) return null;
        JsonObject o = new JsonObject();
        for (int i = 0; i < columns.length; i++) o.add(columns[i], numOrText(c[i]));
        return o;
    }
}
