/*
 * Carries one scheduled call exactly as the server listed it. The constructor stores every value,
 * and the getters hand the same text back with no parsing, trimming or null checks in between, so
 * an instance never changes after construction.
 */
package objects;

/**
 * One appointment (scheduled call) from the tp=la reply. Every field is kept as the text the
 * server sent. app_status is "0" for scheduled and "1" for processed.
 */
public class Appointment {

    private String id;
    private String date;
    /**
     * Longitude and latitude stay text, so any numeric use has to parse them first.
     */
    private String lng;
    private String lat;
    private String destination;
    private String note;
    private String name;
    private String phone;
    private String pick_address;
    private String taxi_num;
    private String address_num;
    private String app_status;

    /**
     * The parameter order puts lng before lat, the reverse of the usual latitude-first order; both
     * are Strings, so swapped arguments still compile.
     */
    public Appointment(String id, String date, String lng, String lat, String destination, String note,
                       String name, String phone, String pick_address, String taxi_num, String address_num,
                       String app_status) {
        this.id = id;
        this.date = date;
        this.lng = lng;
        this.lat = lat;
        this.destination = destination;
        this.note = note;
        this.name = name;
        this.phone = phone;
        this.pick_address = pick_address;
        this.taxi_num = taxi_num;
        this.address_num = address_num;
        this.app_status = app_status;
    }

    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getLng() {
        return lng;
    }

    public String getLat() {
        return lat;
    }

    public String getDestination() {
        return destination;
    }

    public String getNote() {
        return note;
    }

    public String getPick_address() {
        return pick_address;
    }

    public String getTaxi_num() {
        return taxi_num;
    }

    public String getAddress_num() {
        return address_num;
    }

    /**
     * Compare against "0" or "1" as strings; any other text passes through unchanged.
     */
    public String getApp_status() {
        return app_status;
    }
}
