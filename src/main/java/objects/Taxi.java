package objects;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

/**
 * One taxi shown on the map, either a nearby taxi or a taxi coming for the active call. lat and lng
 * are microdegrees as the server sends them; last_coordinate is the same position in degrees and
 * is null while no valid position has arrived. poly is the encoded route and polyline its
 * (invisible) map polyline. Nearby taxis have no call_status/taxi_status; coming taxis have no
 * mask, type or est_time. equals() is left as identity, since the map code removes taxis from its
 * lists by reference.
 */
public class Taxi {

    private String taxino;
    private Integer lat;
    private Integer lng;
    private Integer orient;
    private String date;
    private Integer mask;
    private String type;
    private Integer est_time;
    private Long linux_time;
    private Boolean valid;
    private String poly;
    private Polyline polyline;
    private LatLng last_coordinate;
    private Marker marker;
    private Integer call_status;
    private Integer taxi_status;

    public Taxi(String taxino, Integer lat, Integer lng, Integer orient, String date, Integer mask, String type,
                Integer est_time, Long linux_time, Boolean valid, String poly, Polyline polyline,
                LatLng last_coordinate, Marker marker, Integer call_status, Integer taxi_status) {
        this.taxino = taxino;
        this.lat = lat;
        this.lng = lng;
        this.orient = orient;
        this.date = date;
        this.mask = mask;
        this.type = type;
        this.est_time = est_time;
        this.linux_time = linux_time;
        this.valid = valid;
        this.poly = poly;
        this.polyline = polyline;
        this.last_coordinate = last_coordinate;
        this.marker = marker;
        this.call_status = call_status;
        this.taxi_status = taxi_status;
    }

    public String getTaxino() {
        return taxino;
    }

    public Integer getLat() {
        return lat;
    }

    public void setLat(Integer lat) {
        this.lat = lat;
    }

    public Integer getLng() {
        return lng;
    }

    public void setLng(Integer lng) {
        this.lng = lng;
    }

    public Integer getOrient() {
        return orient;
    }

    public void setOrient(Integer orient) {
        this.orient = orient;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Integer getMask() {
        return mask;
    }

    public void setMask(Integer mask) {
        this.mask = mask;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getEst_time() {
        return est_time;
    }

    public void setEst_time(Integer est_time) {
        this.est_time = est_time;
    }

    public Long getLinux_time() {
        return linux_time;
    }

    public void setLinux_time(Long linux_time) {
        this.linux_time = linux_time;
    }

    public Boolean getValid() {
        return valid;
    }

    public void setValid(Boolean valid) {
        this.valid = valid;
    }

    public String getPoly() {
        return poly;
    }

    public void setPoly(String poly) {
        this.poly = poly;
    }

    public Polyline getPolyline() {
        return polyline;
    }

    public void setPolyline(Polyline polyline) {
        this.polyline = polyline;
    }

    public LatLng getLast_coordinate() {
        return last_coordinate;
    }

    public void setLast_coordinate(LatLng last_coordinate) {
        this.last_coordinate = last_coordinate;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public Integer getCall_status() {
        return call_status;
    }

    public void setCall_status(Integer call_status) {
        this.call_status = call_status;
    }

    public Integer getTaxi_status() {
        return taxi_status;
    }

    public void setTaxi_status(Integer taxi_status) {
        this.taxi_status = taxi_status;
    }
}
