/*
 * Part of the taxi-server stand-in (see TaxiServer.java): the state it keeps in memory (users,
 * taxis, calls, appointments, ratings, points) and the loading of its seed file, seed.txt.
 */
package taxiserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {
    static final class User {
        String prefix, mobile, password, email, fname, sname, country, token, dateReg, gcm = "", promo = "";
        String address = "", city = "";
        Integer refID;
        int pointsTotal, pointsUsed;
        final Map<Integer, List<String>> claims = new HashMap<>();
    }

    static final class Taxi {
        String no, type, plate, model, driverId, driverName;
        double lat, lng, prevLat, prevLng;
        int orient;
        long movedAt = System.currentTimeMillis();
        boolean busy;

        void moveTo(double newLat, double newLng) {
            if (newLat != lat || newLng != lng) orient = Util.bearing(lat, lng, newLat, newLng);
            prevLat = lat;
            prevLng = lng;
            lat = newLat;
            lng = newLng;
            movedAt = System.currentTimeMillis();
        }
    }

    /** One taxi sent to a call. Status: 1 coming, 2 at the pick-up, 3 passenger on board,
     *  254 no longer serving the call (cancelled). */
    static final class Assignment {
        int id, status = 1;
        Taxi taxi;
        final List<String> messages = new ArrayList<>();
    }

    static final class Call {
        int id;
        User user;
        String clientCallId, road, city, houseNo, note, destination, vehType, date;
        double lat, lng;
        int wanted;
        boolean cancelled, credited;
        String ratingDriver = "", ratingTaxi = "";
        final List<Assignment> taxis = new ArrayList<>();

        String state() {
            if (cancelled) return "cancelled";
            if (taxis.isEmpty()) return "no taxi";
            boolean boarded = false, open = false;
            for (Assignment a : taxis) {
                boarded |= a.status == 3;
                open |= a.status == 1 || a.status == 2;
            }
            return open ? "active" : boarded ? "done" : "cancelled";
        }
    }

    static final class Appointment {
        int id;
        User user;
        String date, lng, lat, destination, note, name, phone, address, taxis, addressNum;
        boolean cancelled;
    }

    static final class Campaign {
        int id, type, cost, maxClaims, needed;
        String start, end, name, terms;
        boolean firstScreen;
        Integer group, rank, metres;
        Double lat, lng;
    }

    final Map<String, String> settings = new HashMap<>();
    final List<User> users = new ArrayList<>();
    final List<Taxi> taxis = new ArrayList<>();
    final List<Call> calls = new ArrayList<>();
    final List<Appointment> appointments = new ArrayList<>();
    final List<String[]> cities = new ArrayList<>();
    final List<String[]> referrers = new ArrayList<>();
    final List<String[]> ranks = new ArrayList<>();
    final List<Campaign> campaigns = new ArrayList<>();
    final List<String> pages = new ArrayList<>();
    private int nextId = 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Reads the seed: one record a line, fields split on ';', '#' starts a comment line. */
    static Store load(Path seed) {
        Store s = new Store();
        List<String> lines;
        try {
            lines = Files.readAllLines(seed, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("taxi server stand-in: cannot read seed " + seed.toAbsolutePath(), e);
        }
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split(";", -1);
            switch (f[0]) {
                case "setting": s.settings.put(f[1], f[2]); break;
                case "user": {
                    User u = new User();
                    u.prefix = f[1]; u.mobile = f[2]; u.password = f[3]; u.email = f[4];
                    u.fname = f[5]; u.sname = f[6]; u.country = f[7]; u.token = f[8];
                    u.pointsTotal = Integer.parseInt(f[9]);
                    u.dateReg = TaxiServer.now("yyyy-MM-dd'T'HH:mm:ss");
                    s.users.add(u);
                    break;
                }
                case "taxi": {
                    Taxi t = new Taxi();
                    t.no = f[1]; t.type = f[2];
                    t.lat = t.prevLat = Double.parseDouble(f[3]);
                    t.lng = t.prevLng = Double.parseDouble(f[4]);
                    t.plate = f[5]; t.model = f[6]; t.driverId = f[7]; t.driverName = f[8];
                    s.taxis.add(t);
                    break;
                }
                case "city": s.cities.add(f); break;
                case "referrer": s.referrers.add(f); break;
                case "rank": s.ranks.add(f); break;
                case "campaign": {
                    Campaign c = new Campaign();
                    c.id = Integer.parseInt(f[1]); c.type = Integer.parseInt(f[2]);
                    c.cost = Integer.parseInt(f[3]); c.maxClaims = Integer.parseInt(f[4]);
                    c.start = f[5]; c.end = f[6]; c.firstScreen = f[7].equals("1");
                    c.name = f[8]; c.terms = f[9];
                    c.needed = f.length > 10 && !f[10].isEmpty() ? Integer.parseInt(f[10]) : c.cost;
                    if (f.length > 11 && !f[11].isEmpty()) c.group = Integer.valueOf(f[11]);
                    if (f.length > 12 && !f[12].isEmpty()) c.rank = Integer.valueOf(f[12]);
                    if (f.length > 15 && !f[15].isEmpty()) {
                        c.lat = Double.valueOf(f[13]); c.lng = Double.valueOf(f[14]); c.metres = Integer.valueOf(f[15]);
                    }
                    s.campaigns.add(c);
                    break;
                }
                case "page": s.pages.add(f[1]); break;
                default: throw new IllegalStateException("taxi server stand-in: bad seed line: " + line);
            }
        }
        return s;
    }

    double number(String setting) {
        return Double.parseDouble(settings.get(setting));
    }

    int newId() {
        return ++nextId;
    }

    static String randomToken() {
        return String.format("%032x", new java.math.BigInteger(128, RANDOM));
    }

    static String randomPassword() {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }

    User byToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (User u : users) if (u.token.equals(token)) return u;
        return null;
    }

    /** The account of a phone number; the country prefix, when sent, must match too. */
    User byPhone(String prefix, String mobile) {
        if (mobile == null) return null;
        for (User u : users)
            if (u.mobile.equals(mobile.trim()) && (prefix == null || prefix.isEmpty() || u.prefix.equals(prefix.trim()))) return u;
        return null;
    }

    Call call(User u, String id) {
        for (Call c : calls) if (c.user == u && String.valueOf(c.id).equals(id)) return c;
        return null;
    }

    Call callByClientId(User u, String clientCallId) {
        for (Call c : calls) if (c.user == u && c.clientCallId.equals(clientCallId) && !clientCallId.isEmpty()) return c;
        return null;
    }

    /** The user's assignment with this id, or else the one of this taxi on the user's latest
     *  call that has it. */
    Assignment assignment(User u, String id, String taxiNo) {
        Assignment byTaxi = null;
        for (Call c : calls) {
            if (c.user != u) continue;
            for (Assignment a : c.taxis) {
                if (String.valueOf(a.id).equals(id)) return a;
                if (a.taxi.no.equals(taxiNo)) byTaxi = a;
            }
        }
        return byTaxi;
    }

    Call callOf(Assignment a) {
        for (Call c : calls) if (c.taxis.contains(a)) return c;
        return null;
    }

    /** The rank row whose points range holds the given points (the last one above all). */
    String[] rank(int points) {
        String[] r = ranks.get(0);
        for (String[] k : ranks) if (points >= Integer.parseInt(k[2])) r = k;
        return r;
    }

    Map<String, Object> referrerTree(String parent) {
        Map<String, Object> groups = new LinkedHashMap<>();
        for (String[] r : referrers) {
            if (!r[2].equals(parent)) continue;
            Map<String, Object> sub = referrerTree(r[1]);
            int id = Integer.parseInt(r[1]);
            Map<String, Object> o = Util.obj("tp", sub.isEmpty() ? 1 : 0, "id", id, "sid", id,
                    "idx", Integer.parseInt(r[3]), "name", r[4]);
            if (!sub.isEmpty()) o.put("groups", new ArrayList<>(sub.values()));
            groups.put(r[1], o);
        }
        return groups;
    }
}
