/*
 * Holds one history entry as the server sent it: the constructor stores each value once and the
 * getters return it untouched, with no parsing or checks. Every field is text except IsRantevou, a
 * boxed Boolean that may be null.
 */
package objects;

/**
 * One past call from the call history. GeoX is the longitude and GeoY the latitude, both as the
 * server sent them.
 */
public class Call {

    private String CallID;
    private String date;
    private String RoadName;
    private String Municipality;
    private Boolean IsRantevou;
    private String Result;
    private String Destination;
    /**
     * Ratings and payment are kept as text, so the caller has to parse them before doing
     * arithmetic or comparing them as numbers.
     */
    private String rating_driver;
    private String rating_taxi;
    private String payment;
    private String GeoX;
    private String GeoY;

    /**
     * GeoX comes before GeoY, which puts longitude before latitude; both are Strings, so swapping
     * them compiles silently.
     */
    public Call(String CallID, String date, String RoadName, String Municipality, Boolean IsRantevou,
                String Result, String Destination, String rating_driver, String rating_taxi,
                String payment, String GeoX, String GeoY) {
        this.CallID = CallID;
        this.date = date;
        this.RoadName = RoadName;
        this.Municipality = Municipality;
        this.IsRantevou = IsRantevou;
        this.Result = Result;
        this.Destination = Destination;
        this.rating_driver = rating_driver;
        this.rating_taxi = rating_taxi;
        this.payment = payment;
        this.GeoX = GeoX;
        this.GeoY = GeoY;
    }

    public String getCallID() {
        return CallID;
    }

    public String getDate() {
        return date;
    }

    public String getRoadName() {
        return RoadName;
    }

    public String getMunicipality() {
        return Municipality;
    }

    public String getResult() {
        return Result;
    }

    public String getDestination() {
        return Destination;
    }

    public String getRating_driver() {
        return rating_driver;
    }

    public String getRating_taxi() {
        return rating_taxi;
    }

    public String getPayment() {
        return payment;
    }

    /**
     * Longitude text; pair it with getGeoY for a map position and build the LatLng as (GeoY,
     * GeoX), since LatLng takes latitude first.
     */
    public String getGeoX() {
        return GeoX;
    }

    public String getGeoY() {
        return GeoY;
    }
}
