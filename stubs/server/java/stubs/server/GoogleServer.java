// Stand-in for Google's geocoding and directions web services (http://maps.googleapis.com), as
// a plain JDK HTTP server on 127.0.0.1:80. Geocoding (/maps/api/geocode/json) answers from the
// address table stubs/server/data/addresses.csv (read relative to the working directory, the
// project root): latlng=lat,lng gives the nearest addresses, address=text the addresses that
// hold every word of the text (or, failing that, the street named in it without its number).
// Formatted addresses follow the country's order: "street number, postal city" where the street
// name comes first (STREET_FIRST), "number street, city, state postal" elsewhere.
// Directions (/maps/api/directions/xml) gives the straight-line distance between origin and
// destination ("lat,lng") times a road factor.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Answers geocoding and directions requests over HTTP from an in-memory address table that start
 * fills once before the server is bound. Each handler decodes the query string, passes the named
 * parameters to geocode or directions, and writes the built JSON or XML body back. Reverse lookups
 * sort the whole table by haversine distance and keep the nearest few within a radius. Forward
 * lookups match expanded word sets and fall back to street centroids when no house matches.
 */
public final class GoogleServer {
    /** Road distance is the straight-line distance times this. */
    static final double ROAD_FACTOR = 1.3;
    /** Driving speed for the route duration, metres per second (30 km/h). */
    static final double SPEED = 30 / 3.6;
    /** Reverse geocoding finds no address farther than this, in metres. */
    static final double REVERSE_LIMIT = 5000;
    static final int REVERSE_RESULTS = 3;
    static final List<String> STREET_FIRST = Arrays.asList("AT", "CH", "DE", "NL");

    private static final Map<String, String> ABBREVIATIONS = new HashMap<String, String>();
    static {
        String[] pairs = {"st", "street", "ave", "avenue", "av", "avenue", "rd", "road", "dr", "drive",
                "ln", "lane", "usa", "us"};
        for (int i = 0; i < pairs.length; i += 2) {
            ABBREVIATIONS.put(pairs[i], pairs[i + 1]);
        }
    }

    /** One row of the table: number, street, district, city, state, postal, country, lat, lng. */
    static final class Addr {
        final String number, street, district, city, state, postal, country;
        final double lat, lng;
        final Set<String> words = new HashSet<String>();
        final Set<String> streetWords;

        Addr(String[] f) {
            number = f[0];
            street = f[1];
            district = f[2];
            city = f[3];
            state = f[4];
            postal = f[5];
            country = f[6];
            lat = Double.parseDouble(f[7]);
            lng = Double.parseDouble(f[8]);
            for (int i = 0; i < 7; i++) {
                words.addAll(words(f[i]));
            }
            words.addAll(words(new Locale("", country).getDisplayCountry(Locale.ENGLISH)));
            streetWords = words(street);
        }
    }

    private static final List<Addr> ADDRESSES = new ArrayList<Addr>();
    private static HttpServer server;

    private GoogleServer() {
    }

    /** Loads the table and starts the server; later calls do nothing while it runs. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        ADDRESSES.clear();
        for (String line : Files.readAllLines(Paths.get("stubs/server/data/addresses.csv"), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                ADDRESSES.add(new Addr(line.split(",", -1)));
            }
        }
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("stubs.address", "127.0.0.1")), 80), 0);
        s.createContext("/maps/api/geocode/json", ex -> {
            Map<String, String> q = query(ex);
            // Only latlng and address are read, so any key, language, region or bounds parameter
            // is ignored and never changes the reply, unlike Google, whose replies depend on those
            // parameters.
            reply(ex, "application/json", geocode(q.get("latlng"), q.get("address")));
        });
        s.createContext("/maps/api/directions/xml", ex -> {
            Map<String, String> q = query(ex);
            reply(ex, "application/xml", directions(q.get("origin"), q.get("destination")));
        });
        s.start();
        server = s;
    }

    static String geocode(String latlng, String address) {
        List<String> results = new ArrayList<String>();
        if (latlng != null) {
            double[] p = point(latlng);
            if (p == null) {
                return "{\"results\":[],\"status\":\"INVALID_REQUEST\"}";
            }
            List<Addr> sorted = new ArrayList<Addr>(ADDRESSES);
            sorted.sort((a, b) -> Double.compare(distance(p[0], p[1], a.lat, a.lng), distance(p[0], p[1], b.lat, b.lng)));
            for (Addr a : sorted) {
                if (results.size() < REVERSE_RESULTS && distance(p[0], p[1], a.lat, a.lng) <= REVERSE_LIMIT) {
                    results.add(result(a, true, a.lat, a.lng));
                }
            }
        } else if (address != null) {
            Set<String> wanted = words(address);
            for (Addr a : ADDRESSES) {
                if (!wanted.isEmpty() && a.words.containsAll(wanted)) {
                    results.add(result(a, true, a.lat, a.lng));
                }
            }
            if (results.isEmpty()) {
                // No house matches: like Google, answer with the street itself, at the middle of
                // its houses, when the text names a street and the rest of it fits that street.
                Set<String> rest = new HashSet<String>();
                for (String w : wanted) {
                    if (!w.matches("\\d+")) {
                        rest.add(w);
                    }
                }
                Map<String, List<Addr>> streets = new LinkedHashMap<String, List<Addr>>();
                for (Addr a : ADDRESSES) {
                    if (wanted.containsAll(a.streetWords) && a.words.containsAll(rest)) {
                        String key = a.street + "," + a.city;
                        if (!streets.containsKey(key)) {
                            streets.put(key, new ArrayList<Addr>());
                        }
                        streets.get(key).add(a);
                    }
                }
                for (List<Addr> houses : streets.values()) {
                    double lat = 0, lng = 0;
                    for (Addr a : houses) {
                        lat += a.lat / houses.size();
                        lng += a.lng / houses.size();
                    }
                    results.add(result(houses.get(0), false, lat, lng));
                }
            }
        } else {
            return "{\"results\":[],\"status\":\"INVALID_REQUEST\"}";
        }
        return "{\"results\":[" + String.join(",", results) + "],\"status\":\""
                + (results.isEmpty() ? "ZERO_RESULTS" : "OK") + "\"}";
    }

    /** One geocoding result; a street result (withNumber false) leaves out the house number. */
    private static String result(Addr a, boolean withNumber, double lat, double lng) {
        String countryName = new Locale("", a.country).getDisplayCountry(Locale.ENGLISH);
        StringBuilder c = new StringBuilder();
        if (withNumber) {
            c.append(component(a.number, a.number, "\"street_number\"")).append(',');
        }
        c.append(component(a.street, a.street, "\"route\"")).append(',')
                .append(component(a.district, a.district, "\"sublocality\",\"sublocality_level_1\",\"political\"")).append(',')
                .append(component(a.city, a.city, "\"locality\",\"political\"")).append(',')
                .append(component(a.state, a.state, "\"administrative_area_level_1\",\"political\"")).append(',')
                .append(component(countryName, a.country, "\"country\",\"political\"")).append(',')
                .append(component(a.postal, a.postal, "\"postal_code\""));
        String formatted = STREET_FIRST.contains(a.country)
                ? a.street + (withNumber ? " " + a.number : "") + ", " + a.postal + " " + a.city + ", " + countryName
                : (withNumber ? a.number + " " : "") + a.street + ", " + a.city + ", " + a.state + " " + a.postal + ", " + countryName;
        return "{\"address_components\":[" + c + "],\"formatted_address\":" + json(formatted)
                + ",\"geometry\":{\"location\":{\"lat\":" + lat + ",\"lng\":" + lng + "},\"location_type\":\""
                + (withNumber ? "ROOFTOP" : "GEOMETRIC_CENTER") + "\"},\"types\":[\""
                + (withNumber ? "street_address" : "route") + "\"]}";
    }

    private static String component(String longName, String shortName, String types) {
        return "{\"long_name\":" + json(longName) + ",\"short_name\":" + json(shortName) + ",\"types\":[" + types + "]}";
    }

    static String directions(String origin, String destination) {
        double[] from = point(origin), to = point(destination);
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse>\n";
        if (from == null || to == null) {
            // Origin and destination must be literal "lat,lng" pairs here, and anything else gives
            // NOT_FOUND, whereas Google also accepts place names and addresses and geocodes them
            // itself.
            return head + " <status>NOT_FOUND</status>\n</DirectionsResponse>\n";
        }
        long metres = Math.round(distance(from[0], from[1], to[0], to[1]) * ROAD_FACTOR);
        long seconds = Math.round(metres / SPEED);
        // The route always has the fixed summary "Springfield" and a single leg with no steps or
        // overview polyline, unlike Google, whose routes list turn-by-turn steps and a polyline.
        return head + " <status>OK</status>\n <route>\n  <summary>Springfield</summary>\n  <leg>\n"
                + "   <duration><value>" + seconds + "</value><text>" + Math.max(1, Math.round(seconds / 60.0))
                + " mins</text></duration>\n"
                + "   <distance><value>" + metres + "</value><text>"
                + String.format(Locale.US, "%.1f km", metres / 1000.0) + "</text></distance>\n"
                + "   <start_location><lat>" + from[0] + "</lat><lng>" + from[1] + "</lng></start_location>\n"
                + "   <end_location><lat>" + to[0] + "</lat><lng>" + to[1] + "</lng></end_location>\n"
                + "  </leg>\n </route>\n</DirectionsResponse>\n";
    }

    /** Great-circle distance in metres (haversine). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** "lat,lng" as two numbers, or null if it is not that. */
    private static double[] point(String s) {
        String[] p = s == null ? new String[0] : s.split(",");
        try {
            return p.length == 2 ? new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Lower-case words of s, street-type abbreviations written out. */
    static Set<String> words(String s) {
        Set<String> out = new HashSet<String>();
        for (String w : s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!w.isEmpty()) {
                out.add(ABBREVIATIONS.containsKey(w) ? ABBREVIATIONS.get(w) : w);
            }
        }
        return out;
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> query(HttpExchange ex) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static void reply(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        ex.close();
    }
}
