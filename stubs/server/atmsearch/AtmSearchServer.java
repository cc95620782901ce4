// Test replacement of the ATM radius search service (MapQuest search API v2 "radius" over the
// bank's hosted ATM table), seeded from stubs/data/atms.json (on the test classpath as /atms.json).
package atmsearch;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GET {@link #url()}?hostedData=..&key=..&maxMatches=N&origin=LAT,LNG&radius=MILES answers
 * {"searchResults":[{name, distance, fields{address, city, STATE, postal, TwentyFourHourAccess,
 * PrivilegedStatus, RestrictedAccess, AcceptsDeposits, APP_ID, mqap_geography{latLng{lat,lng}}}}]}
 * with the ATMs within the radius (miles from the origin), nearest first, at most maxMatches.
 * A missing key answers 401, a missing or unreadable origin or radius 400.
 */
public class AtmSearchServer {

    /** One ATM of the data file. */
    public static class Atm {
        public String name, address, city, state, postal, twentyFourHourAccess, privilegedStatus,
                restrictedAccess, acceptsDeposits, appId;
        public double lat, lng;
    }

    private static class Data {
        List<Atm> atms = new ArrayList<>();
    }

    private final List<Atm> atms;
    private final HttpServer http;

    private AtmSearchServer(List<Atm> atms) throws IOException {
        this.atms = atms;
        // Unlike the hosted search service, which sits at a fixed address, this one listens on
        // loopback at a port the system picks. Read the address from url() only after start() has
        // returned.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/search/v2/radius", this::search);
        http.start();
    }

    /** Starts a server on the ATMs of /atms.json. */
    public static AtmSearchServer start() {
        try (InputStream in = AtmSearchServer.class.getResourceAsStream("/atms.json")) {
            Data data = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Data.class);
            return new AtmSearchServer(data.atms);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    /** The value for ApiUrls.atmSearchUrl. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/search/v2/radius";
    }

    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        if (query.getOrDefault("key", "").isEmpty()) {
            send(exchange, 401, "The AppKey submitted with this request is invalid.");
            return;
        }
        double lat, lng, radius;
        int max;
        try {
            String[] origin = query.get("origin").split(",");
            lat = Double.parseDouble(origin[0]);
            lng = Double.parseDouble(origin[1]);
            radius = Double.parseDouble(query.getOrDefault("radius", "10"));
            max = Integer.parseInt(query.getOrDefault("maxMatches", "100"));
        } catch (RuntimeException e) {
            send(exchange, 400, "Illegal argument from request: origin and radius must be numbers.");
            return;
        }
        List<Atm> found = new ArrayList<>();
        for (Atm atm : atms) {
            if (miles(lat, lng, atm.lat, atm.lng) <= radius) {
                found.add(atm);
            }
        }
        found.sort(Comparator.comparingDouble(atm -> miles(lat, lng, atm.lat, atm.lng)));
        JsonArray results = new JsonArray();
        for (Atm atm : found.subList(0, Math.min(max, found.size()))) {
            JsonObject latLng = new JsonObject();
            latLng.addProperty("lat", atm.lat);
            latLng.addProperty("lng", atm.lng);
            JsonObject geography = new JsonObject();
            geography.add("latLng", latLng);
            JsonObject fields = new JsonObject();
            fields.addProperty("address", atm.address);
            fields.addProperty("city", atm.city);
            fields.addProperty("STATE", atm.state);
            fields.addProperty("postal", atm.postal);
            fields.addProperty("TwentyFourHourAccess", atm.twentyFourHourAccess);
            fields.addProperty("PrivilegedStatus", atm.privilegedStatus);
            fields.addProperty("RestrictedAccess", atm.restrictedAccess);
            fields.addProperty("AcceptsDeposits", atm.acceptsDeposits);
            fields.addProperty("APP_ID", atm.appId);
            fields.add("mqap_geography", geography);
            JsonObject result = new JsonObject();
            result.addProperty("name", atm.name);
            result.addProperty("distance", Math.round(miles(lat, lng, atm.lat, atm.lng) * 1000) / 1000.0);
            result.add("fields", fields);
            results.add(result);
        }
        JsonObject body = new JsonObject();
        body.addProperty("resultsCount", results.size());
        body.add("searchResults", results);
        reply(exchange, 200, body);
    }

    /** Great-circle distance in miles. */
    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static void send(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject info = new JsonObject();
        info.addProperty("statuscode", status);
        JsonArray messages = new JsonArray();
        messages.add(message);
        info.add("messages", messages);
        JsonObject body = new JsonObject();
        body.add("info", info);
        reply(exchange, status, body);
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
