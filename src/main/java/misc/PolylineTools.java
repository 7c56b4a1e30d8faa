/*
 * Decodes an encoded polyline into LatLng points by reading a latitude delta and then a longitude
 * delta for each point and keeping running sums of both.
 */
package misc;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Encoded polylines (the Google encoded polyline format, 5 decimal places).
 */
public class PolylineTools {

    public static List<LatLng> Decode (String encoded) {
        List<LatLng> points = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int result = 0;
            int shift = 0;
            int b;
            do {
                // Each character minus 63 carries 5 data bits; bit 0x20 set means another chunk
                // follows. A string that ends mid-value makes charAt throw.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // Bit 0 marks a negative delta: a result of 3 gives ~1 = -2, while 2 gives 1.
            lat += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);

            result = 0;
            shift = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lng += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);

            // Sums are in units of 1e-5 degrees, so 3850000 becomes 38.5.
            points.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return points;
    }
}
