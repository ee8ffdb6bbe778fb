// Stand-in for the taxi company's dispatch SOAP server (the maker's "service.asmx"), for tests and
// the start. It answers every request of digital.dispatch.soaplibraryv2 from its own state:
// devices and SMS codes, trips and their dispatch status, driver messages, stored card tokens and
// payments; parameters, taxi attributes, service area and accounts come from
// stubs/server/data/dispatch.properties. HTTPS on 127.0.0.1:7443 with the stand-in's self-signed
// test certificate stubs/server.p12 (password "changeit"; trusted through stubs/truststore.p12).
//
// Wire format: the request is <soap:Body><ns:Method xmlns:ns="..."><field>value</field>...; a
// list field holds <string> items. The answer is <soap:Body><ns:MethodResponse><status/>
// <errCode/><errorString/> plus the method's fields. status 0 = done, 1 = refused (errCode says
// why), 3 = position outside the service area; an unknown method gets a SOAP fault.
// The dispatcher moves trips with the static methods below or, for a person, with
// GET https://127.0.0.1:7443/admin?trip=101&do=accept&car=42[&lat=..&lng=..]
// (do = accept, arrive, inservice, complete, cancel, redispatch; /admin alone lists trips, pending
// SMS codes and devices).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class DispatchServer {
    public static final int PORT = 7443;
    private static final String PASSWORD = "changeit";
    private static DispatchServer instance;

    private final Path dir = Paths.get(System.getProperty("stubs.dir", "stubs"));
    private final Properties data = new Properties();
    private final Random random = new Random();
    private final Map<String, String> smsCodes = new HashMap<>();             // phone -> code
    private final Map<String, Map<String, String>> devices = new HashMap<>(); // hardwareID -> fields
    private final Map<Integer, Map<String, String>> trips = new TreeMap<>();  // trip id -> fields
    private final Map<Integer, List<String>> messages = new HashMap<>();
    private final Map<String, Map<String, String>> cards = new HashMap<>();   // token -> card
    private int nextTrip, nextToken;

    private DispatchServer() throws Exception {
        reset0();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir.resolve("server.p12").toFile())) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer http = HttpsServer.create(new InetSocketAddress(System.getProperty("stubs.address", "127.0.0.1"), PORT), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "dispatch-stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts the server once; later calls return the running one. */
    public static synchronized DispatchServer start() {
        if (instance == null) {
            try {
                instance = new DispatchServer();
            } catch (Exception e) {
                throw new IllegalStateException("dispatch stand-in cannot start", e);
            }
        }
        return instance;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Dispatch stand-in on https://127.0.0.1:" + PORT + "/ (admin: /admin)");
        Thread.currentThread().join();
    }

    /** Forgets devices, codes, trips, messages and cards; trip ids restart at 101; data re-read. */
    public static void reset() {
        start().reset0();
    }

    /** The SMS code last sent to this phone and not yet used, or null. */
    public static String smsCode(String phone) {
        synchronized (start()) {
            return instance.smsCodes.get(phone);
        }
    }

    /** A copy of a trip's fields (the BookJob fields, status, car, times, paid), or null. */
    public static Map<String, String> trip(int tripId) {
        synchronized (start()) {
            Map<String, String> t = instance.trips.get(tripId);
            return t == null ? null : new LinkedHashMap<>(t);
        }
    }

    /** Messages sent to the driver of a trip, oldest first. */
    public static List<String> messages(int tripId) {
        synchronized (start()) {
            return new ArrayList<>(instance.messages.getOrDefault(tripId, new ArrayList<>()));
        }
    }

    public static void accept(int tripId, String carNum, double lat, double lng) {
        start().move(tripId, "accept", carNum, String.valueOf(lat), String.valueOf(lng));
    }

    public static void arrive(int tripId) {
        start().move(tripId, "arrive", null, null, null);
    }

    public static void inService(int tripId) {
        start().move(tripId, "inservice", null, null, null);
    }

    public static void complete(int tripId) {
        start().move(tripId, "complete", null, null, null);
    }

    public static void cancel(int tripId) {
        start().move(tripId, "cancel", null, null, null);
    }

    /** Gives the trip to a new trip id (returned); the old one then reports it as redispatchJobID. */
    public static int redispatch(int tripId) {
        return Integer.parseInt(start().move(tripId, "redispatch", null, null, null));
    }

    private synchronized void reset0() {
        data.clear();
        try (Reader r = Files.newBufferedReader(dir.resolve("server/data/dispatch.properties"))) {
            data.load(r);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read dispatch.properties", e);
        }
        smsCodes.clear();
        devices.clear();
        trips.clear();
        messages.clear();
        cards.clear();
        nextTrip = 101;
        nextToken = 1;
    }

    // ---- dispatcher ----

    private synchronized String move(int id, String what, String car, String lat, String lng) {
        Map<String, String> t = trips.get(id);
        if (t == null) throw new IllegalArgumentException("no trip " + id);
        switch (what) {
            case "accept":
                if (car == null || car.isEmpty()) throw new IllegalArgumentException("car number missing");
                t.put("dispatchedCar", car);
                t.put("carLatitude", lat != null ? lat : t.get("pickUpLatitude"));
                t.put("carLongitude", lng != null ? lng : t.get("pickUpLongitude"));
                return status(t, "3", "");
            case "arrive":
                t.put("carLatitude", t.get("pickUpLatitude"));
                t.put("carLongitude", t.get("pickUpLongitude"));
                return status(t, "4", "");
            case "inservice":
                return status(t, "5", "1");
            case "complete":
                t.put("jobEndDateTime", now());
                return status(t, "5", "2");
            case "cancel":
                return status(t, "5", "3");
            case "redispatch":
                int newId = nextTrip++;
                Map<String, String> copy = new LinkedHashMap<>(t);
                copy.keySet().removeAll(Arrays.asList("dispatchedCar", "carLatitude", "carLongitude",
                        "jobEndDateTime", "redispatchJobID", "paid"));
                copy.put("taxi_ride_id", String.valueOf(newId));
                trips.put(newId, copy);
                status(copy, "1", "");
                t.put("redispatchJobID", String.valueOf(newId));
                return String.valueOf(newId);
            default:
                throw new IllegalArgumentException("unknown move " + what);
        }
    }

    private static String status(Map<String, String> t, String status, String detail) {
        t.put("tripStatusUniformCode", status);
        t.put("detailTripStatusUniformCode", detail);
        return "trip " + t.get("taxi_ride_id") + " status " + status + (detail.isEmpty() ? "" : "/" + detail);
    }

    private static boolean ended(Map<String, String> t) {
        return "5".equals(t.get("tripStatusUniformCode"))
                && !"1".equals(t.get("detailTripStatusUniformCode"));
    }

    private static boolean cancelled(Map<String, String> t) {
        return ended(t) && !"2".equals(t.get("detailTripStatusUniformCode"));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) {
        try {
            int code = 200;
            String type = "text/xml; charset=utf-8", body;
            if ("GET".equals(ex.getRequestMethod()) && ex.getRequestURI().getPath().startsWith("/admin")) {
                type = "text/plain; charset=utf-8";
                try {
                    body = admin(ex.getRequestURI().getRawQuery());
                } catch (IllegalArgumentException e) {
                    code = 404;
                    body = e.getMessage() + "\n";
                }
            } else {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(true);
                Element env = f.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
                Element call = firstChild((Element) env.getElementsByTagNameNS("*", "Body").item(0));
                Map<String, String> in = new LinkedHashMap<>();
                for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (!(n instanceof Element)) continue;
                    List<String> items = new ArrayList<>();
                    for (Node i = n.getFirstChild(); i != null; i = i.getNextSibling())
                        if (i instanceof Element) items.add(i.getTextContent().trim());
                    in.put(n.getLocalName(),
                            items.isEmpty() ? n.getTextContent().trim() : String.join(",", items));
                }
                String method = call.getLocalName(), ns = call.getNamespaceURI();
                Reply r = answer(method, in);
                if (r == null) {
                    code = 500;
                    body = envelope("<soap:Fault><faultcode>soap:Client</faultcode>"
                            + "<faultstring>unknown method " + esc(method) + "</faultstring></soap:Fault>");
                } else {
                    body = envelope("<ns:" + method + "Response xmlns:ns=\"" + esc(ns == null ? "" : ns)
                            + "\"><status>" + r.status + "</status><errCode>" + r.err + "</errCode>"
                            + "<errorString>" + esc(r.text) + "</errorString>" + r.xml
                            + "</ns:" + method + "Response>");
                }
            }
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(400, -1);
            } catch (Exception ignored) {
                // the exchange is closed below
            }
        } finally {
            ex.close();
        }
    }

    private synchronized String admin(String query) throws Exception {
        Map<String, String> q = new HashMap<>();
        if (query != null) {
            for (String kv : query.split("&")) {
                String[] p = kv.split("=", 2);
                q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
            }
        }
        if (q.containsKey("trip")) {
            return move(Integer.parseInt(q.get("trip")), q.getOrDefault("do", ""), q.get("car"), q.get("lat"),
                    q.get("lng")) + "\n";
        }
        StringBuilder sb = new StringBuilder();
        trips.forEach((id, t) -> sb.append("trip ").append(id).append(' ').append(t).append('\n'));
        smsCodes.forEach((p, c) -> sb.append("sms ").append(p).append(' ').append(c).append('\n'));
        devices.forEach((h, d) -> sb.append("device ").append(h).append(' ').append(d).append('\n'));
        return sb.toString();
    }

    private static Element firstChild(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) return (Element) n;
        return null;
    }

    private static String envelope(String inner) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap="
                + "\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + inner
                + "</soap:Body></soap:Envelope>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- SOAP methods ----

    private static final class Reply {
        int status, err;
        String text = "";
        final StringBuilder xml = new StringBuilder();

        Reply add(String tag, Object value) {
            xml.append('<').append(tag).append('>').append(esc(String.valueOf(value)))
                    .append("</").append(tag).append('>');
            return this;
        }
    }

    private static Reply refuse(int status, int err, String text) {
        Reply r = new Reply();
        r.status = status;
        r.err = err;
        r.text = text;
        return r;
    }

    private List<String> list(String key) {
        return Arrays.asList(data.getProperty(key, "").split("\\s*,\\s*"));
    }

    private boolean inArea(String lat, String lng) {
        try {
            double la = Double.parseDouble(lat), lo = Double.parseDouble(lng);
            return la >= Double.parseDouble(data.getProperty("area.minLat"))
                    && la <= Double.parseDouble(data.getProperty("area.maxLat"))
                    && lo >= Double.parseDouble(data.getProperty("area.minLng"))
                    && lo <= Double.parseDouble(data.getProperty("area.maxLng"));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static BigDecimal amount(String s) {
        try {
            return new BigDecimal(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Whether MMYY names this month or a later one. */
    private static boolean validExpiry(String mmyy) {
        if (!mmyy.matches("(0[1-9]|1[0-2])\\d\\d")) return false;
        String yymm = mmyy.substring(2) + mmyy.substring(0, 2);
        return yymm.compareTo(new SimpleDateFormat("yyMM").format(new Date())) >= 0;
    }

    /** Card number check: 12 to 19 digits with a valid Luhn check digit. */
    private static boolean validCard(String num) {
        if (!num.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < num.length(); i++) {
            int d = num.charAt(num.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    private static String last4(String num) {
        return num.length() > 4 ? num.substring(num.length() - 4) : num;
    }

    private synchronized Reply answer(String method, Map<String, String> in) {
        String sys = in.containsKey("sysID") ? in.get("sysID") : in.get("systemID");
        if (sys != null && !sys.equals(data.getProperty("system.id")))
            return refuse(1, 1, "invalid system ID");
        String company = in.get("taxiCompanyID");
        if (company != null && !list("companies").contains(company))
            return refuse(1, 4, "invalid company ID");
        String phone = in.getOrDefault("phoneNum", "");
        Reply ok = new Reply();
        switch (method) {
            case "GetVersion":
                return ok.add("version", data.getProperty("version"));
            case "RegDev":
                if (phone.isEmpty() || in.getOrDefault("hardwareID", "").isEmpty())
                    return refuse(1, 2, "phone number and hardware ID needed");
                devices.computeIfAbsent(in.get("hardwareID"), k -> new HashMap<>()).putAll(in);
                if ("Y".equalsIgnoreCase(in.get("smsverify"))) {
                    String code = String.valueOf(1000 + random.nextInt(9000));
                    smsCodes.put(phone, code);
                    // No SMS is sent here: the code only goes to standard output and to smsCode(),
                    // where a test reads it back.
                    System.out.println("[dispatch stand-in] SMS to " + phone + ": verification code " + code);
                }
                return ok;
            case "VerifyDevice":
                if (!in.getOrDefault("verifyCode", "").equals(smsCodes.get(phone)))
                    return refuse(1, 5, "wrong verification code");
                smsCodes.remove(phone);
                devices.computeIfAbsent(in.getOrDefault("hardwareID", ""), k -> new HashMap<>()).putAll(in);
                devices.get(in.getOrDefault("hardwareID", "")).put("verified", "Y");
                return ok;
            case "GetMBParam":
                new TreeMap<>(data).forEach((k, v) -> {
                    if (k.toString().startsWith("param.")) ok.add(k.toString().substring(6), v);
                });
                return ok;
            case "AttrList":
                ok.xml.append("<attrList>");
                data.stringPropertyNames().stream().filter(k -> k.startsWith("attr."))
                        .sorted((a, b) -> Integer.parseInt(a.substring(5)) - Integer.parseInt(b.substring(5)))
                        .forEach(k -> {
                            String[] a = data.getProperty(k).split("\\|", 3);
                            ok.xml.append("<AttributeItem>");
                            ok.add("companyId", a[0]).add("attrSN", a[1]).add("attrLN", a[2]);
                            ok.xml.append("</AttributeItem>");
                        });
                ok.xml.append("</attrList>");
                return ok;
            case "AddressServiceable":
                return inArea(in.get("latitude"), in.get("longitude")) ? ok
                        : refuse(3, 3, "address not serviceable");
            case "BookJob": {
                if (list("blocked.phones").contains(phone)) return refuse(1, 41, "access denied");
                if (!inArea(in.get("pickUpLatitude"), in.get("pickUpLongitude")))
                    return refuse(3, 12, "pickup area not bookable");
                String acc = in.getOrDefault("accountCode", "");
                if (!acc.isEmpty() && list("closed.accounts").contains(acc)) return refuse(1, 36, "account closed");
                if (!acc.isEmpty() && !list("accounts").contains(acc))
                    return refuse(1, 23, "invalid account");
                int id = nextTrip++;
                Map<String, String> t = new LinkedHashMap<>(in);
                t.put("taxi_ride_id", String.valueOf(id));
                t.put("bookingDateTime", now());
                status(t, "1", "");
                trips.put(id, t);
                ok.add("TRID", id).xml.append("<jobIDList><JobIDListItem>");
                ok.add("jobID", id).xml.append("</JobIDListItem></jobIDList>");
                return ok;
            }
            case "RecallJobs":
                ok.xml.append("<jobList>");
                for (String s : in.getOrDefault("jobList", "").split("\\s*,\\s*")) {
                    Map<String, String> t = s.matches("\\d+") ? trips.get(Integer.parseInt(s)) : null;
                    if (t == null) continue;
                    ok.xml.append("<JobItem>");
                    for (String f : new String[] {"taxi_ride_id", "tripStatusUniformCode",
                            "detailTripStatusUniformCode", "dispatchedCar", "carLatitude", "carLongitude",
                            "jobEndDateTime", "bookingDateTime", "redispatchJobID"})
                        ok.add(f, t.getOrDefault(f, ""));
                    ok.xml.append("</JobItem>");
                }
                ok.xml.append("</jobList>");
                return ok;
            case "CancelJob": {
                Map<String, String> t = find(in.get("taxiRideID"));
                if (t == null) return refuse(1, 3, "no matched trip found");
                if (ended(t) && !cancelled(t)) return refuse(1, 8, "trip already completed");
                status(t, "5", "3");
                return ok;
            }
            case "SendDriverMsg": {
                Map<String, String> t = find(in.get("destination"));
                if (t == null) return refuse(1, 3, "no matched trip found");
                if (ended(t)) return refuse(1, 8, "trip already ended");
                messages.computeIfAbsent(Integer.valueOf(t.get("taxi_ride_id")), k -> new ArrayList<>())
                        .add(in.getOrDefault("message", ""));
                return ok;
            }
            case "PayByAccount": {
                Map<String, String> t = find(in.get("TRID"));
                if (t == null || cancelled(t)) return refuse(1, 0x03, "no matched trip found");
                String acc = in.getOrDefault("accountCode", "");
                if (!list("accounts").contains(acc)) return refuse(1, 0x17, "invalid account code");
                BigDecimal total = amount(in.get("totalAmount")), tip = amount(in.getOrDefault("tip", "0"));
                if (total == null || total.signum() <= 0) return refuse(1, 0x09, "invalid total amount");
                if (tip == null || tip.signum() < 0) return refuse(1, 0x0A, "invalid tip");
                if (t.containsKey("paid")) return refuse(1, 0x26, "trip already paid");
                t.put("paid", "account " + acc + " " + total + " tip " + tip);
                return ok;
            }
            case "PayByToken": {
                Map<String, String> t = find(in.get("jobID"));
                Map<String, String> card = cards.get(in.getOrDefault("token", ""));
                BigDecimal total = amount(in.get("amount")), tip = amount(in.getOrDefault("tip", "0"));
                int rc = card == null ? 19 : !validExpiry(card.get("expiry")) ? 29
                        : t == null || cancelled(t) ? 0
                        : total == null || total.signum() <= 0 || tip == null || tip.signum() < 0 ? 0
                        : t.containsKey("paid") ? 12 : 1;
                if (rc != 1) {
                    Reply r = refuse(1, rc, "payment refused");
                    return r.add("responseCode", rc).add("errorCode", "");
                }
                // No card is charged here: the authorization code is a random six-digit number,
                // and the payment is only a "paid" entry on the trip.
                String auth = String.valueOf(100000 + random.nextInt(900000));
                t.put("paid", "card " + last4(card.get("cardNum")) + " " + total + " tip " + tip
                        + " auth " + auth);
                return ok.add("responseCode", rc).add("errorCode", "").add("authorizationCode", auth)
                        .add("emailSent", "false").add("email", "");
            }
            case "CreditCard": {
                String type = in.getOrDefault("reqType", ""), token = in.getOrDefault("token", "");
                String expiry = in.getOrDefault("expiry", "");
                Map<String, String> card;
                if ("2".equals(type)) {
                    String num = in.getOrDefault("cardNum", "").replaceAll("[ -]", "");
                    if (!validCard(num) || !validExpiry(expiry)) return refuse(1, 29, "invalid card");
                    // The token is made here from a counter and random hex digits, and the card
                    // stays only in this process's map, so reset() forgets it.
                    token = "TK" + (nextToken++) + "-" + Integer.toHexString(random.nextInt(0x10000));
                    card = new HashMap<>(in);
                    card.put("cardNum", num);
                    cards.put(token, card);
                } else if ("3".equals(type) || "4".equals(type)) {
                    card = cards.get(token);
                    if (card == null) return refuse(1, 19, "no such card");
                    if ("3".equals(type)) {
                        cards.remove(token);
                    } else {
                        if (!expiry.isEmpty() && !validExpiry(expiry)) return refuse(1, 29, "invalid card");
                        if (!expiry.isEmpty()) card.put("expiry", expiry);
                        if (!in.getOrDefault("cardBrand", "").isEmpty())
                            card.put("cardBrand", in.get("cardBrand"));
                    }
                } else {
                    return refuse(1, 2, "invalid request type");
                }
                return ok.add("token", token).add("cardNum", last4(card.get("cardNum")));
            }
            default:
                return null;
        }
    }

    private Map<String, String> find(String id) {
        return id != null && id.matches("\\d+") ? trips.get(Integer.parseInt(id)) : null;
    }
}
