/*
 * Stand-in for the app's taxi server, which can't be had. It answers, over HTTP GET on
 * 127.0.0.1:8088 (web_server_url) and on 127.0.0.1:80 (the host names written in the app, mapped
 * to 127.0.0.1 by stubs/hosts), every request the app sends, in the formats the app reads. Users,
 * taxis, calls, appointments, ratings and points live in memory, starting from seed.txt beside
 * this package; each answer is computed from the request and that state. It dispatches on the
 * query parameters (calltype, tp, action), not on the page name, so any postfix_url works.
 * Passwords it "sends by SMS" are printed on standard output, as an SMS gateway stand-in would.
 * Pictures it serves are one-colour placeholders made in code.
 */
package taxiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import taxiserver.Store.Appointment;
import taxiserver.Store.Assignment;
import taxiserver.Store.Call;
import taxiserver.Store.Campaign;
import taxiserver.Store.Taxi;
import taxiserver.Store.User;

public final class TaxiServer {
    private static final String JSON = "application/json; charset=utf-8", TEXT = "text/plain; charset=utf-8",
            HTML = "text/html; charset=utf-8", BASE = "http://127.0.0.1:8088/";
    private static final Object LOCK = new Object();
    private static HttpServer main, port80;
    private static Store store;

    private TaxiServer() {}

    public static void main(String[] args) {
        start();
        System.out.println("taxi server stand-in listening on 127.0.0.1:8088" + (port80 != null ? " and 127.0.0.1:80" : ""));
    }

    /** Each Robolectric sandbox of a test run loads its own copy of this class: the copy started
     *  last takes the ports over from the one named in this JVM-wide property, so the copy that
     *  answers is the one whose state its tests reset and read. */
    private static final String RUNNING = "taxiserver.running";
    private static final Runnable SELF = TaxiServer::stop;

    /** Starts the stand-in once; later calls do nothing. Port 80 is optional: a failure there is
     *  reported and 8088 still serves. */
    public static synchronized void start() {
        if (main != null && System.getProperties().get(RUNNING) == SELF) return;
        Object other = System.getProperties().get(RUNNING);
        if (other instanceof Runnable) ((Runnable) other).run();
        synchronized (LOCK) {
            store = Store.load(seedFile());
        }
        try {
            main = listen(8088);
        } catch (IOException e) {
            throw new IllegalStateException("taxi server stand-in: cannot listen on 127.0.0.1:8088", e);
        }
        try {
            port80 = listen(80);
        } catch (IOException e) {
            System.err.println("taxi server stand-in: cannot listen on 127.0.0.1:80 (" + e
                    + "); requests to the host names in the app will fail");
        }
        System.getProperties().put(RUNNING, SELF);
    }

    public static synchronized void stop() {
        if (main != null) main.stop(0);
        if (port80 != null) port80.stop(0);
        main = port80 = null;
        System.getProperties().remove(RUNNING, SELF);
    }

    /** Drops all state and loads the seed again (for tests). */
    public static void reset() {
        synchronized (LOCK) {
            store = Store.load(seedFile());
        }
    }

    private static HttpServer listen(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", TaxiServer::handle);
        s.start();
        return s;
    }

    /** seed.txt: -Dtaxiserver.seed, else stubs/server/seed.txt from the working directory, else
     *  from the project root above target/test-classes. */
    private static Path seedFile() {
        Path p = Paths.get(System.getProperty("taxiserver.seed", "stubs/server/seed.txt"));
        if (Files.exists(p)) return p;
        try {
            Path classes = Paths.get(TaxiServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return classes.resolve("../../stubs/server/seed.txt").normalize();
        } catch (Exception e) {
            return p;
        }
    }

    private record Reply(int code, String type, byte[] body) {}

    private static Reply text(String s) {
        return new Reply(200, TEXT, s.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply json(Object o) {
        return new Reply(200, JSON, Util.json(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
        return new Reply(200, HTML, page.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply status(int code, String why) {
        return new Reply(code, TEXT, why.getBytes(StandardCharsets.UTF_8));
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = Util.query(ex.getRequestURI().getRawQuery());
            synchronized (LOCK) {
                r = route(Util.decode(path), q);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = status(500, "server error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body());
        }
    }

    private static Reply route(String path, Map<String, String> q) {
        String low = path.toLowerCase(Locale.US);
        Matcher m;
        if ((m = Pattern.compile("/flags/x/([a-z]{2})\\.gif").matcher(low)).matches())
            return new Reply(200, "image/gif", Util.image("gif", 24, Util.colour(m.group(1)), false));
        if ((m = Pattern.compile("/images/(vehicle|rank|campaign)_(\\w+)\\.png").matcher(low)).matches())
            return image(m.group(1), m.group(2));
        if (low.endsWith("/walkthrough.json")) return walkthrough();
        if (low.startsWith("/tutorial/")) return tutorial(low.substring(10));
        if (low.startsWith("/customer/app/about/"))
            return html("About", "<p>Taxi booking app. Call a taxi, follow it on the map, book ahead, rate your ride.</p>");
        if (low.startsWith("/customer/app/terms/") || low.equals("/terms.html"))
            return html("Terms of use", "<p>Rides are booked with the taxi centre of your city and paid to the driver.</p>");
        if ((m = Pattern.compile("/campaigns/(\\d+)\\.html").matcher(low)).matches()) return campaignPage(m.group(1));
        if ("get_referrers".equals(q.get("action")))
            return json(Util.obj("resultCode", 0, "referrers", new ArrayList<>(store.referrerTree("0").values())));
        String calltype = q.get("calltype");
        if (calltype == null) return q.containsKey("tp") ? campaigns(q) : status(404, "unknown request " + path);
        switch (calltype) {
            case "loginV2": return login(q);
            case "forgotV2": return forgot(q);
            case "registerV2": return register(q);
            case "updateV2": return update(q);
            case "centers": return centers(q);
            case "rate": return rate(q);
            case "call": return call(q);
            default: return status(404, "unknown calltype " + calltype);
        }
    }

    // ---------------------------------------------------------------- account

    private static void sms(User u, String text) {
        System.out.println("SMS to +" + u.prefix + u.mobile + ": " + text);
    }

    private static boolean passwordMatches(User u, String md5) {
        return md5 != null && Util.md5(u.password).equalsIgnoreCase(md5);
    }

    private static Reply login(Map<String, String> q) {
        User u = store.byPhone(q.get("prefix"), q.get("phone"));
        if (u == null || !passwordMatches(u, q.get("pass")))
            return json(Util.obj("error", 1, "result", "WRONG_CREDENTIALS", "resultCode", -3));
        if (q.containsKey("gcm")) u.gcm = q.get("gcm");
        String lastCall = "";
        int cancelled = 0;
        for (Call c : store.calls)
            if (c.user == u) {
                lastCall = c.date;
                if (c.state().equals("cancelled")) cancelled++;
            }
        Map<String, Object> info = Util.obj("email", u.email, "pass", Util.md5(u.password), "fname", u.fname,
                "sname", u.sname, "address", u.address, "city", u.city, "country", u.country, "mobile", u.mobile,
                "serverid", 1, "dateReg", u.dateReg, "activated", true, "canceledCalls", cancelled,
                "dateLastCall", lastCall, "userComment", "", "user_type", 0, "geoX", 0, "geoY", 0,
                "DateTimeFormat", "dd/mm/yyyy", "DistanceUnits", "kms", "Currency", store.settings.get("currency"),
                "CallCenterGetCost", true, "promoCode", u.promo);
        return json(Util.obj("error", 0, "result", "OK", "resultCode", 0, "token", u.token, "info", info));
    }

    private static Reply forgot(Map<String, String> q) {
        User u = store.byPhone(q.get("prefix"), q.get("phone"));
        if (u == null) return json(Util.obj("resultCode", -3));
        sms(u, "Your password is " + u.password);
        return json(Util.obj("resultCode", 0));
    }

    private static Reply register(Map<String, String> q) {
        String mobile = q.getOrDefault("mobile", "").trim(), prefix = q.getOrDefault("cntyCode", "").trim();
        if (!mobile.matches("\\d{4,15}")) return json(Util.obj("resultCode", 2));
        if (store.byPhone(prefix, mobile) != null) return json(Util.obj("resultCode", -1));
        User u = new User();
        u.prefix = prefix;
        u.mobile = mobile;
        u.password = Store.randomPassword();
        u.token = Store.randomToken();
        u.email = q.getOrDefault("email", "");
        u.fname = q.getOrDefault("fname", "");
        u.sname = q.getOrDefault("sname", "");
        u.address = q.getOrDefault("add", "");
        u.city = q.getOrDefault("city", "");
        u.country = q.getOrDefault("cnty", "").toLowerCase(Locale.US);
        u.promo = q.getOrDefault("promoCode", "");
        u.refID = q.containsKey("refID") ? Integer.valueOf(q.get("refID")) : null;
        u.dateReg = now("yyyy-MM-dd'T'HH:mm:ss");
        store.users.add(u);
        sms(u, "Welcome! Your password is " + u.password);
        return json(Util.obj("resultCode", 0));
    }

    /** updateV2: a phone change (mobile sent), a password change (pass sent), else name and
     *  e-mail. */
    private static Reply update(Map<String, String> q) {
        User u = store.byToken(q.get("token"));
        if (u == null) return json(Util.obj("resultCode", -3));
        if (q.containsKey("mobile")) {
            if (!passwordMatches(u, q.get("pass"))) return json(Util.obj("resultCode", -3));
            String mobile = q.get("mobile").trim(), prefix = q.getOrDefault("cntyCode", u.prefix);
            if (!mobile.matches("\\d{4,15}")) return json(Util.obj("resultCode", 2));
            User other = store.byPhone(prefix, mobile);
            if (other != null && other != u) return json(Util.obj("resultCode", -1));
            u.mobile = mobile;
            u.prefix = prefix;
            u.country = q.getOrDefault("cnty", u.country).toLowerCase(Locale.US);
            sms(u, "Your phone number has been changed. Your password is " + u.password);
        } else if (q.containsKey("pass")) {
            String open = q.getOrDefault("passopen", "");
            if (open.isEmpty() || !Util.md5(open).equalsIgnoreCase(q.get("pass"))) return json(Util.obj("resultCode", 2));
            u.password = open;
        } else {
            u.email = q.getOrDefault("email", u.email);
            u.fname = q.getOrDefault("fname", u.fname);
            u.sname = q.getOrDefault("sname", u.sname);
        }
        return json(Util.obj("resultCode", 0));
    }

    private static Reply centers(Map<String, String> q) {
        if (store.byToken(q.get("token")) == null) return text("ERROR");
        StringBuilder b = new StringBuilder("OK");
        for (String[] c : store.cities) b.append("\r\n").append(String.join(";", List.of(c).subList(1, c.length)));
        return text(b.toString());
    }

    // ---------------------------------------------------------------- ratings

    /** action=get lists the call's drivers, one "driver id~taxi no~driver name~plate~model" line
     *  each; action=set stores the ratings of one of them. */
    private static Reply rate(Map<String, String> q) {
        User u = store.byToken(q.get("token"));
        Call c = u == null ? null : store.call(u, q.get("callid"));
        if (c == null) return text("ERROR");
        if ("get".equals(q.get("action"))) {
            StringBuilder b = new StringBuilder("OK");
            for (Assignment a : c.taxis)
                if (a.status != 254)
                    b.append("\r\n").append(String.join("~", a.taxi.driverId, a.taxi.no, a.taxi.driverName, a.taxi.plate, a.taxi.model));
            return text(b.toString());
        }
        if ("set".equals(q.get("action"))) {
            String driver = q.get("ratingDriver"), taxi = q.get("ratingTaxi");
            for (Assignment a : c.taxis)
                if (a.status != 254 && a.taxi.driverId.equals(q.get("driverId")) && a.taxi.no.equals(q.get("taxino"))
                        && driver != null && driver.matches("[1-5]") && taxi != null && taxi.matches("[1-5]")) {
                    c.ratingDriver = driver;
                    c.ratingTaxi = taxi;
                    return text("OK");
                }
        }
        return text("ERROR");
    }

    // ---------------------------------------------------------------- calls

    private static Reply call(Map<String, String> q) {
        String tp = q.getOrDefault("tp", "");
        User u = store.byToken(q.get("token"));
        if (u == null) {
            switch (tp) {
                case "near_json": return json(Util.obj("Result", "ERROR"));
                case "cr_json": return json(Util.obj("response", 0));
                case "gp_json": return json(Util.obj("result", "ERROR"));
                case "lc": return json(Util.obj("status", "ERROR"));
                case "cost": return status(403, "not signed in");
                default: return text("ERROR");
            }
        }
        switch (tp) {
            case "near_json": return nearby(q);
            case "sc": return placeCall(u, q);
            case "cr_json": return callResults(u, q);
            case "gp_json": return positions(u, q);
            case "cc": return cancel(u, q);
            case "cost": return cost(q);
            case "lc": return history(u, q);
            case "la": return appointments(u, q);
            case "sa": return schedule(u, q);
            case "ca": return cancelAppointment(u, q);
            case "msg": return message(u, q);
            default: return status(404, "unknown tp " + tp);
        }
    }

    private static double deg(String micro) {
        return Integer.parseInt(micro.trim()) / 1e6;
    }

    private static boolean typeMatches(Taxi t, String vehType) {
        return vehType == null || vehType.isEmpty() || vehType.equals("-1") || t.type.equals(vehType);
    }

    private static Map<String, Object> position(Taxi t) {
        return Util.obj("taxino", t.no, "lat", Util.micro(t.lat), "lng", Util.micro(t.lng), "orient", t.orient,
                "date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(t.movedAt)),
                "linuxTime", t.movedAt / 1000, "valid", true,
                "poly", Util.polyline(List.of(new double[] {t.prevLat, t.prevLng}, new double[] {t.lat, t.lng})));
    }

    /** Seconds a taxi needs for a distance, at the seed's average speed (the app reads estTime as seconds). */
    private static int seconds(double metres) {
        return (int) Math.max(1, Math.round(metres * 60 / store.number("speed_m_per_min")));
    }

    /** near_json: taxis of the requested type around the map centre; mask 0 free, 1 busy. */
    private static Reply nearby(Map<String, String> q) {
        double lat, lng;
        try {
            lat = deg(q.get("posY"));
            lng = deg(q.get("posX"));
        } catch (RuntimeException e) {
            return json(Util.obj("Result", "ERROR"));
        }
        List<Object> list = new ArrayList<>();
        for (Taxi t : store.taxis) {
            double d = Util.metres(lat, lng, t.lat, t.lng);
            if (d > store.number("near_radius_m") || !typeMatches(t, q.get("vehType"))) continue;
            Map<String, Object> o = position(t);
            o.put("mask", t.busy ? 1 : 0);
            o.put("vehType", t.type);
            o.put("estTime", String.valueOf(seconds(d)));
            list.add(o);
        }
        return json(Util.obj("Result", "OK", "taxis", list));
    }

    /** sc: records the call and sends it the nearest free taxis of the requested type. */
    private static Reply placeCall(User u, Map<String, String> q) {
        Call c = new Call();
        try {
            c.lat = deg(q.get("gy"));
            c.lng = deg(q.get("gx"));
        } catch (RuntimeException e) {
            return text("ERROR");
        }
        int wanted;
        try {
            wanted = Math.max(1, Integer.parseInt(q.getOrDefault("tn", "1").trim()));
        } catch (NumberFormatException e) {
            wanted = 1;
        }
        c.id = store.newId();
        c.user = u;
        c.clientCallId = q.getOrDefault("clientcallid", "");
        c.road = q.getOrDefault("rnm", "");
        c.city = q.getOrDefault("mn", "");
        c.houseNo = q.getOrDefault("rn", "");
        c.note = q.getOrDefault("cm", "");
        c.destination = q.getOrDefault("dn", "");
        c.vehType = q.getOrDefault("vt", "-1");
        c.date = now("yyyy-MM-dd'T'HH:mm:ss.SSS");
        c.wanted = wanted;
        dispatch(c);
        store.calls.add(c);
        return text("OK\r\n" + c.id);
    }

    /** Sends the call the nearest free taxis of its type within reach, as many as it wants;
     *  returns whether any taxi of its type, free or not, is within reach. */
    private static boolean dispatch(Call c) {
        List<Taxi> free = new ArrayList<>();
        boolean any = false;
        for (Taxi t : store.taxis)
            if (typeMatches(t, c.vehType) && Util.metres(c.lat, c.lng, t.lat, t.lng) <= store.number("dispatch_radius_m")) {
                any = true;
                if (!t.busy) free.add(t);
            }
        free.sort(Comparator.comparingDouble(t -> Util.metres(c.lat, c.lng, t.lat, t.lng)));
        for (Taxi t : free.subList(0, Math.min(c.wanted, free.size()))) {
            Assignment a = new Assignment();
            a.id = store.newId();
            a.taxi = t;
            t.busy = true;
            c.taxis.add(a);
        }
        return any;
    }

    /** The user's call with this id; with no id (a call the app lost track of), the one with
     *  the clientcallid the app made for it. */
    private static Call findCall(User u, String id, Map<String, String> q) {
        return id == null || id.isEmpty() ? store.callByClientId(u, q.getOrDefault("clientcallid", "")) : store.call(u, id);
    }

    /** cr_json: 0 = stop (no such call, or cancelled); 2 = no taxi yet, the call waits for one of
     *  the busy taxis within reach to be free; otherwise the taxis sent, or call_res 30 when no
     *  taxi of the call's type is within reach. */
    private static Reply callResults(User u, Map<String, String> q) {
        Call c = findCall(u, q.get("cids"), q);
        if (c == null || c.state().equals("cancelled")) return json(Util.obj("response", 0));
        List<Object> rows = new ArrayList<>();
        if (c.taxis.isEmpty() && dispatch(c) && c.taxis.isEmpty()) return json(Util.obj("response", 2));
        if (c.taxis.isEmpty()) rows.add(Util.obj("call_res", 30, "taxi", ""));
        for (Assignment a : c.taxis)
            if (a.status != 254)
                rows.add(Util.obj("call_res", 1, "taxi", a.taxi.no, "lic_no", a.taxi.plate, "model", a.taxi.model,
                        "call_ID", a.id, "driverid", Integer.parseInt(a.taxi.driverId)));
        return json(Util.obj("response", 1, "Results", rows));
    }

    /** gp_json: each poll moves every coming taxi one step towards the pick-up. A taxi within a
     *  step stops there (status 2, arrived); on the next poll the passenger is on board
     *  (status 3). The stand-in does not drive the ride itself, so the taxi is free again then. */
    private static Reply positions(User u, Map<String, String> q) {
        String[] taxis = q.getOrDefault("taxi", "").split(","), ids = q.getOrDefault("CallID", "").split(",");
        List<Object> list = new ArrayList<>();
        Call call = null;
        for (int i = 0; i < taxis.length; i++) {
            Assignment a = store.assignment(u, i < ids.length ? ids[i] : "", taxis[i]);
            if (a == null) continue;
            Call c = store.callOf(a);
            call = c;
            Taxi t = a.taxi;
            if (a.status == 2) {
                a.status = 3;
                t.busy = false;
            } else if (a.status == 1) {
                double d = Util.metres(t.lat, t.lng, c.lat, c.lng), step = store.number("step_m");
                if (d <= step) {
                    t.moveTo(c.lat, c.lng);
                    a.status = 2;
                } else {
                    t.moveTo(t.lat + (c.lat - t.lat) * step / d, t.lng + (c.lng - t.lng) * step / d);
                }
            }
            Map<String, Object> o = position(t);
            o.put("callStatus", a.status == 254 ? 0 : 1);
            o.put("taxiStatus", a.status);
            list.add(o);
        }
        if (call == null) return json(Util.obj("result", "ERROR"));
        String state = call.state();
        return json(Util.obj("result", "OK", "callStatus", state.equals("cancelled") ? "CANCELLED" : "OK", "taxis", list));
    }

    private static void release(Assignment a) {
        if (a.status == 1 || a.status == 2) {
            a.status = 254;
            a.taxi.busy = false;
        }
    }

    /** cc: CallID is a call (all its taxis stop) or one taxi's assignment id; an empty one
     *  falls back to clientcallid. A call already over can't be cancelled. */
    private static Reply cancel(User u, Map<String, String> q) {
        String id = q.getOrDefault("CallID", "");
        Call c = findCall(u, id, q);
        if (c != null) {
            String state = c.state();
            if (!state.equals("active") && !state.equals("no taxi")) return text("ERROR");
            for (Assignment a : c.taxis) release(a);
            c.cancelled = true;
            return text("OK");
        }
        for (Call k : store.calls)
            for (Assignment a : k.taxis)
                if (k.user == u && String.valueOf(a.id).equals(id) && (a.status == 1 || a.status == 2)) {
                    release(a);
                    return text("OK");
                }
        return text("ERROR");
    }

    /** cost: the seed's tariff over the distance sent (metres), or the straight line. */
    private static Reply cost(Map<String, String> q) {
        double metres;
        try {
            metres = q.containsKey("dist") && !q.get("dist").isEmpty() ? Double.parseDouble(q.get("dist"))
                    : Util.metres(deg(q.get("startY")), deg(q.get("startX")), deg(q.get("endY")), deg(q.get("endX")));
        } catch (RuntimeException e) {
            return status(400, "no distance");
        }
        double fare = Math.max(store.number("tariff_min"), store.number("tariff_start") + store.number("tariff_per_km") * metres / 1000);
        return text(String.format(Locale.US, "%.2f", fare));
    }

    /** lc: the user's calls and appointments (IsRantevou), newest first, at most top of them
     *  (callid other than -1: only that one). */
    private static Reply history(User u, Map<String, String> q) {
        int top = Integer.parseInt(q.getOrDefault("top", "20"));
        String only = q.getOrDefault("callid", "-1");
        TreeMap<Integer, Object> newest = new TreeMap<>(Comparator.reverseOrder());
        for (Call c : store.calls) {
            if (c.user != u) continue;
            List<String> nos = new ArrayList<>();
            for (Assignment a : c.taxis) if (a.status != 254) nos.add(a.taxi.no);
            String state = c.state(), result = state.equals("cancelled") || state.equals("no taxi") ? state : String.join(", ", nos);
            newest.put(c.id, Util.obj("CallID", String.valueOf(c.id), "date", c.date, "RoadName", c.road, "Municipality", c.city,
                    "IsRantevou", false, "Result", result, "Destination", c.destination, "rating_driver", c.ratingDriver,
                    "rating_taxi", c.ratingTaxi, "payment", "", "GeoX", String.format(Locale.US, "%.6f", c.lng),
                    "GeoY", String.format(Locale.US, "%.6f", c.lat)));
        }
        for (Appointment a : store.appointments)
            if (a.user == u && !a.cancelled)
                newest.put(a.id, Util.obj("CallID", String.valueOf(a.id), "date", a.date.replace('/', '-').replace(' ', 'T'),
                        "RoadName", a.address, "Municipality", a.addressNum, "IsRantevou", true, "Result", "",
                        "Destination", a.destination, "rating_driver", "", "rating_taxi", "", "payment", "",
                        "GeoX", String.format(Locale.US, "%.6f", deg(a.lng)), "GeoY", String.format(Locale.US, "%.6f", deg(a.lat))));
        List<Object> list = new ArrayList<>();
        for (Map.Entry<Integer, Object> e : newest.entrySet())
            if (list.size() < top && (only.equals("-1") || only.equals(String.valueOf(e.getKey())))) list.add(e.getValue());
        return json(Util.obj("status", "OK", "Calls", list));
    }

    /** msg: a message to a driver of the user's call (CallID = the taxi's assignment id or the
     *  call id, taxi = taxi number, msg = the text). The driver's terminal is stood in for by
     *  standard output. */
    private static Reply message(User u, Map<String, String> q) {
        String text = q.getOrDefault("msg", "").trim(), taxi = q.getOrDefault("taxi", "");
        Assignment a = null;
        Call c = store.call(u, q.getOrDefault("CallID", ""));
        if (c != null) for (Assignment k : c.taxis) if (k.taxi.no.equals(taxi)) a = k;
        if (a == null) a = store.assignment(u, q.getOrDefault("CallID", ""), taxi);
        if (a == null || text.isEmpty() || a.status == 254) return text("ERROR");
        a.messages.add(text);
        System.out.println("Message to taxi " + a.taxi.no + " (" + a.taxi.driverName + "): " + text);
        return text("OK");
    }

    // ---------------------------------------------------------------- appointments

    private static final String APPOINTMENT_DATE = "yyyy/MM/dd HH:mm:ss";

    /** Text for a "|"-separated line, whose reader also splits on "-". */
    private static String field(String s) {
        return s == null ? "" : s.replaceAll("[|\\-\\r\\n]", " ");
    }

    /** la: the user's appointments between sd and ed (either may be empty), status "0"
     *  scheduled, "1" its time has passed; appstatus 0 asks for scheduled ones only. */
    private static Reply appointments(User u, Map<String, String> q) {
        String from = q.getOrDefault("sd", ""), to = q.getOrDefault("ed", ""), now = now(APPOINTMENT_DATE);
        StringBuilder b = new StringBuilder("OK");
        List<Appointment> list = new ArrayList<>(store.appointments);
        list.sort(Comparator.comparing(a -> a.date));
        for (Appointment a : list) {
            if (a.user != u || a.cancelled || (!from.isEmpty() && a.date.compareTo(from) < 0)
                    || (!to.isEmpty() && a.date.compareTo(to) > 0)) continue;
            String status = a.date.compareTo(now) < 0 ? "1" : "0";
            if ("0".equals(q.get("appstatus")) && !status.equals("0")) continue;
            b.append("\r\n").append(String.join("|", String.valueOf(a.id), a.date, a.lng, a.lat, field(a.destination),
                    field(a.note), field(a.name), field(a.phone), field(a.address), field(a.taxis), field(a.addressNum), status));
        }
        return text(b.toString());
    }

    /** sa: books an appointment, or with appid reschedules one of the user's. */
    private static Reply schedule(User u, Map<String, String> q) {
        String date;
        try {
            SimpleDateFormat f = new SimpleDateFormat(APPOINTMENT_DATE, Locale.US);
            f.setLenient(false);
            date = f.format(f.parse(q.getOrDefault("dt", "")));
            deg(q.get("gx"));
            deg(q.get("gy"));
        } catch (ParseException | RuntimeException e) {
            return text("ERROR");
        }
        Appointment a = null;
        if (q.containsKey("appid")) {
            for (Appointment k : store.appointments)
                if (k.user == u && !k.cancelled && String.valueOf(k.id).equals(q.get("appid"))) a = k;
            if (a == null) return text("ERROR");
        } else {
            a = new Appointment();
            a.id = store.newId();
            a.user = u;
            store.appointments.add(a);
        }
        a.date = date;
        a.lng = q.get("gx").trim();
        a.lat = q.get("gy").trim();
        a.destination = q.getOrDefault("dn", "");
        a.note = q.getOrDefault("cm", "");
        a.name = q.getOrDefault("pn", "");
        a.phone = q.getOrDefault("cp", u.mobile);
        a.address = q.getOrDefault("rnm", "");
        a.taxis = q.getOrDefault("tn", "1");
        a.addressNum = q.getOrDefault("mn", "");
        return text("OK\r\n" + a.id);
    }

    private static Reply cancelAppointment(User u, Map<String, String> q) {
        for (Appointment a : store.appointments)
            if (a.user == u && !a.cancelled && String.valueOf(a.id).equals(q.get("aid"))) {
                a.cancelled = true;
                return text("OK");
            }
        return text("ERROR");
    }

    // ---------------------------------------------------------------- campaigns and points

    private static boolean running(Campaign c) {
        String today = now("yyyy-MM-dd");
        return c.start.compareTo(today) <= 0 && today.compareTo(c.end) <= 0;
    }

    /** Campains.aspx: tp=get (rank, points, campaigns), tp=credit (points for a finished call,
     *  actype=1, acID=call id), tp=claim (spend points on campaign cid). */
    private static Reply campaigns(Map<String, String> q) {
        User u = store.byToken(q.get("token"));
        if (u == null) return json(Util.obj("resultCode", -3));
        switch (q.get("tp")) {
            case "get": {
                String[] r = store.rank(u.pointsTotal);
                boolean el = q.getOrDefault("lang", "").startsWith("el");
                Map<String, Object> rank = Util.obj("id", Integer.parseInt(r[1]), "RankName", el ? r[5] : r[4],
                        "image_url", BASE + "images/rank_" + r[1] + ".png", "pointsMin", Integer.parseInt(r[2]),
                        "pointsMax", Integer.parseInt(r[3]), "RankName_EN", r[4], "RankName_EL", r[5]);
                List<Object> list = new ArrayList<>();
                for (Campaign c : store.campaigns) {
                    List<Object> claims = new ArrayList<>();
                    for (String d : u.claims.getOrDefault(c.id, List.of())) claims.add(Util.obj("date", d, "points", c.cost));
                    String page = BASE + "campaigns/" + c.id + ".html";
                    list.add(Util.obj("id", c.id, "ShowOnFirstScreen", c.firstScreen, "CampaignName", c.name,
                            "date_start", c.start, "date_end", c.end, "active", running(c), "CampaignURL", page,
                            "CampaignImg", BASE + "images/campaign_" + c.id + ".png", "CampaignTerms", page,
                            "CampaignType", c.type, "pointsToActivate", c.needed, "pointsCost", c.cost,
                            "TargetGroupID", c.group, "TargetUserRank", c.rank, "TargetLocationLat", c.lat,
                            "TargetLocationLng", c.lng, "TargetLocationDistMeters", c.metres,
                            "MultiClaimMaxCount", c.maxClaims, "claims", claims, "ParticipateEnabled", true,
                            "InfoEnabled", true, "TermsEnabled", true, "ShareEnabled", true, "InviteEnabled", true,
                            "ShareText", c.name, "ShareLink", page));
                }
                return json(Util.obj("resultCode", 0, "rank", rank, "points_total", u.pointsTotal,
                        "points_used", u.pointsUsed, "campaigns", list));
            }
            case "credit": {
                Call c = store.call(u, q.getOrDefault("acID", ""));
                if (!"1".equals(q.get("actype")) || c == null || c.credited || !c.state().equals("done"))
                    return json(Util.obj("resultCode", 1, "pts", 0));
                int pts = (int) store.number("points_per_call");
                c.credited = true;
                u.pointsTotal += pts;
                return json(Util.obj("resultCode", 0, "pts", pts));
            }
            case "claim": {
                for (Campaign c : store.campaigns) {
                    if (!String.valueOf(c.id).equals(q.get("cid"))) continue;
                    List<String> claims = u.claims.computeIfAbsent(c.id, k -> new ArrayList<>());
                    if (!running(c)) return json(Util.obj("resultCode", 3, "pts", 0));
                    if (c.maxClaims != -1 && claims.size() >= c.maxClaims) return json(Util.obj("resultCode", 2, "pts", 0));
                    if (u.pointsTotal < c.needed || u.pointsTotal - u.pointsUsed < c.cost) return json(Util.obj("resultCode", 1, "pts", 0));
                    claims.add(now("yyyy-MM-dd'T'HH:mm:ss"));
                    u.pointsUsed += c.cost;
                    return json(Util.obj("resultCode", 0, "pts", c.cost));
                }
                return json(Util.obj("resultCode", 3, "pts", 0));
            }
            default: return status(404, "unknown tp " + q.get("tp"));
        }
    }

    private static Reply campaignPage(String id) {
        for (Campaign c : store.campaigns)
            if (String.valueOf(c.id).equals(id))
                return html(c.name, "<p>" + c.terms + "</p><p>From " + c.start + " to " + c.end + ", " + c.cost + " points.</p>");
        return status(404, "no campaign " + id);
    }

    // ---------------------------------------------------------------- pictures and tutorial

    private static Reply image(String kind, String id) {
        boolean known = false;
        if (kind.equals("vehicle")) for (Taxi t : store.taxis) known |= t.type.equals(id);
        if (kind.equals("rank")) for (String[] r : store.ranks) known |= r[1].equals(id);
        if (kind.equals("campaign")) for (Campaign c : store.campaigns) known |= String.valueOf(c.id).equals(id);
        if (!known) return status(404, "no image " + kind + "_" + id);
        return new Reply(200, "image/png", Util.image("png", 48, Util.colour(kind + id), kind.equals("vehicle")));
    }

    /** The walkthrough pages: page_<n>.png (a full square) with overlay page_<n>_over.png (a
     *  disc), and the seed's text for each. */
    private static Reply walkthrough() {
        List<Object> pages = new ArrayList<>();
        for (int i = 1; i <= store.pages.size(); i++)
            pages.add(Util.obj("img", Util.obj("en_US", "page_" + i + ".png"), "oimg", Util.obj("en_US", "page_" + i + "_over.png"),
                    "txt", Util.obj("en_US", store.pages.get(i - 1))));
        return json(Util.obj("base", BASE + "tutorial/", "updated", "2024-01-01", "pages", pages));
    }

    private static Reply tutorial(String name) {
        if (name.equals("walkthrough.json")) return walkthrough();
        if (name.equals("index.aspx") || name.isEmpty()) {
            StringBuilder b = new StringBuilder();
            for (int i = 1; i <= store.pages.size(); i++)
                b.append("<p><img src=\"page_").append(i).append(".png\" width=\"96\" height=\"96\"><br>")
                        .append(store.pages.get(i - 1)).append("</p>");
            return html("How it works", b.toString());
        }
        Matcher m = Pattern.compile("page_(\\d+)(_over)?\\.png").matcher(name);
        if (m.matches() && Integer.parseInt(m.group(1)) >= 1 && Integer.parseInt(m.group(1)) <= store.pages.size())
            return new Reply(200, "image/png", Util.image("png", 96, Util.colour(name), m.group(2) != null));
        return status(404, "no tutorial file " + name);
    }

    static String now(String format) {
        return new SimpleDateFormat(format, Locale.US).format(new Date());
    }
}
