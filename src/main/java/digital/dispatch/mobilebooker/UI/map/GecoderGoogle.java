/*
 * Resolves coordinates or a place name to Address objects. The two public methods check their
 * input and build a query parameter. query adds sensor and language, calls fetch for the JSON
 * reply, checks its status and converts up to maxResults results through toAddress. The
 * constructor's locale sets both the requested language and each Address's locale; the Context
 * argument is not kept. Every call does blocking network I/O, so callers must run it off Android's
 * main thread.
 */
package digital.dispatch.mobilebooker.UI.map;

import android.content.Context;
import android.location.Address;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Drop-in for android.location.Geocoder that asks Google's geocoding web service. Failures to
 * reach it or to read its answer are IOExceptions, bad input is an IllegalArgumentException, and
 * no match gives an empty list.
 */
public class GecoderGoogle {
    private static final String URL_BASE = "http://maps.googleapis.com/maps/api/geocode/json?";
    /**
     * Used for both the connect and the read timeout, so each phase can wait up to 15 seconds.
     */
    private static final int TIMEOUT = 15000;           // millisecond

    private final Locale mLocale;
    private final boolean mSensor;

    /**
     * sensor is sent as the service's "sensor" parameter: whether the position comes from a
     * location sensor.
     */
    public GecoderGoogle(Context context, Locale locale, boolean sensor) {
        mLocale = locale;
        mSensor = sensor;
    }

    public List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        // The bounds are inclusive: latitude 90 and longitude -180 pass, while 90.5 throws.
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
            throw new IllegalArgumentException("latitude=" + latitude + " longitude=" + longitude);
        }
        // Doubles join as typed, e.g. 49.28 and -123.12 give "latlng=49.28,-123.12".
        return query("latlng=" + latitude + "," + longitude, maxResults);
    }

    public List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        if (locationName == null) {
            throw new IllegalArgumentException("locationName == null");
        }
        // The name is URL-encoded as UTF-8, so "Main St & 5th" is sent as "Main+St+%26+5th".
        return query("address=" + URLEncoder.encode(locationName, "UTF-8"), maxResults);
    }

    private List<Address> query(String param, int maxResults) throws IOException {
        // The boolean appears as "true" or "false". The language is the locale's language code,
        // e.g. "fr" for Locale.FRANCE.
        String body = fetch(URL_BASE + param + "&sensor=" + mSensor + "&language=" + mLocale.getLanguage());
        List<Address> list = new ArrayList<Address>();
        try {
            JSONObject reply = new JSONObject(body);
            String status = reply.getString("status");
            // ZERO_RESULTS is the only status that gives an empty list instead of an exception.
            if ("ZERO_RESULTS".equals(status)) {
                return list;
            }
            if (!"OK".equals(status)) {
                // Any other status, e.g. OVER_QUERY_LIMIT or REQUEST_DENIED, becomes an
                // IOException, so callers handle it like a network failure.
                throw new IOException("geocoding service status " + status);
            }
            JSONArray results = reply.getJSONArray("results");
            // Results keep the service's order and are cut at maxResults: 5 results with
            // maxResults 3 give the first 3, and maxResults 0 gives an empty list.
            for (int i = 0; i < results.length() && list.size() < maxResults; i++) {
                list.add(toAddress(results.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // A missing or mistyped field in any result, including those read in toAddress, fails
            // the whole query, not just that result.
            throw new IOException("bad geocoding reply: " + e.getMessage());
        }
        return list;
    }

    /**
     * Fills the fields BookingMapActivity reads. The feature name is the house number, or the
     * first part of the formatted address when there is none; the address lines are the
     * comma-separated parts of the formatted address.
     */
    private Address toAddress(JSONObject result) throws JSONException {
        Address addr = new Address(mLocale);
        JSONArray comps = result.getJSONArray("address_components");
        // One component can list several types, and each recognised type sets its field. A later
        // component of the same type overwrites an earlier one.
        for (int i = 0; i < comps.length(); i++) {
            JSONObject comp = comps.getJSONObject(i);
            JSONArray types = comp.getJSONArray("types");
            String longName = comp.getString("long_name");
            // When short_name is absent, long_name is used; the short form fills the admin area
            // and country code, e.g. "BC" and "CA".
            String shortName = comp.optString("short_name", longName);
            for (int t = 0; t < types.length(); t++) {
                String type = types.getString(t);
                if (type.equals("street_number")) {
                    addr.setSubThoroughfare(longName);
                } else if (type.equals("route")) {
                    addr.setThoroughfare(longName);
                } else if (type.equals("locality")) {
                    addr.setLocality(longName);
                } else if (type.equals("administrative_area_level_2")) {
                    addr.setSubAdminArea(longName);
                } else if (type.equals("administrative_area_level_1")) {
                    addr.setAdminArea(shortName);
                } else if (type.equals("country")) {
                    addr.setCountryCode(shortName);
                } else if (type.equals("postal_code")) {
                    addr.setPostalCode(longName);
                }
            }
        }
        // "123 Main St, Vancouver, BC V6B 1A1, Canada" becomes four address lines at indexes 0 to
        // 3, each trimmed.
        String[] lines = result.getString("formatted_address").split(",");
        for (int i = 0; i < lines.length; i++) {
            addr.setAddressLine(i, lines[i].trim());
        }
        // A result without a street_number, e.g. "Stanley Park, Vancouver, BC, Canada", gets
        // "Stanley Park" as its feature name.
        addr.setFeatureName(addr.getSubThoroughfare() != null ? addr.getSubThoroughfare() : lines[0].trim());
        JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
        addr.setLatitude(location.getDouble("lat"));
        addr.setLongitude(location.getDouble("lng"));
        return addr;
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        try {
            // Any status other than 200 becomes an IOException before the body is read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("geocoding service HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream, which stops the loop. Decoding only after
            // all bytes are collected keeps multi-byte characters intact when they fall across two
            // 4096-byte reads.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            // disconnect runs whether the body was read or an exception was thrown.
            conn.disconnect();
        }
    }
}
