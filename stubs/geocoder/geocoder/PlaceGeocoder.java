// Stand-in for the device's geocoder (android.location.Geocoder), which needs the phone's location
// service and can't be had under Robolectric. A Robolectric shadow, registered for every run in
// src/test/resources/robolectric.properties. It answers from its input and a small place list
// (stubs/geocoder/places.txt): reverse geocoding gives the street and city of the nearest place,
// forward geocoding finds the places whose name, street or city contains the text.
package geocoder;

import android.location.Address;
import android.location.Geocoder;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class PlaceGeocoder {
    private static List<String[]> places;

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        List<Address> found = new ArrayList<>();
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        for (String[] place : places()) {
            double d = distance(latitude, longitude, Double.parseDouble(place[3]), Double.parseDouble(place[4]));
            if (d < best) {
                best = d;
                nearest = place;
            }
        }
        if (nearest != null && maxResults > 0) found.add(address(nearest, latitude, longitude));
        return found;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        List<Address> found = new ArrayList<>();
        String wanted = locationName.trim().toLowerCase(Locale.ROOT);
        for (String[] place : places()) {
            if (found.size() >= maxResults || wanted.isEmpty()) break;
            if ((place[0] + " " + place[1] + " " + place[2]).toLowerCase(Locale.ROOT).contains(wanted))
                found.add(address(place, Double.parseDouble(place[3]), Double.parseDouble(place[4])));
        }
        return found;
    }

    private static Address address(String[] place, double latitude, double longitude) {
        Address address = new Address(Locale.getDefault());
        address.setFeatureName(place[0]);
        address.setAddressLine(0, place[1]);
        address.setAddressLine(1, place[2]);
        address.setThoroughfare(place[1]);
        address.setLocality(place[2]);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    /** Rough distance for choosing the nearest place (equirectangular, good enough at city scale). */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double x = Math.toRadians(lng2 - lng1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double y = Math.toRadians(lat2 - lat1);
        return Math.sqrt(x * x + y * y);
    }

    private static synchronized List<String[]> places() throws IOException {
        if (places == null) {
            List<String[]> read = new ArrayList<>();
            for (String line : Files.readAllLines(placesFile(), StandardCharsets.UTF_8))
                if (!line.isEmpty() && !line.startsWith("#")) read.add(line.split(";"));
            places = read;
        }
        return places;
    }

    private static Path placesFile() {
        Path here = Paths.get("stubs/geocoder/places.txt");
        if (Files.exists(here)) return here;
        try {
            Path classes = Paths.get(PlaceGeocoder.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return classes.resolve("../../stubs/geocoder/places.txt").normalize();
        } catch (Exception e) {
            return here;
        }
    }
}
