package objects;

/**
 * One taxi coming for the active call, as listed in the call results. distance is the text already
 * formatted for display, e.g. "1.23 km".
 */
public class CallResult {

    private String taxi_no;
    private String plate_no;
    private String taxi_type;
    private String distance;
    private Integer taxi_status;
    private String taxi_call_id;

    public CallResult(String taxi_no, String plate_no, String taxi_type, String distance, Integer taxi_status,
                      String taxi_call_id) {
        this.taxi_no = taxi_no;
        this.plate_no = plate_no;
        this.taxi_type = taxi_type;
        this.distance = distance;
        this.taxi_status = taxi_status;
        this.taxi_call_id = taxi_call_id;
    }

    public String getTaxi_no() {
        return taxi_no;
    }

    public String getPlate_no() {
        return plate_no;
    }

    public String getTaxi_type() {
        return taxi_type;
    }

    public String getDistance() {
        return distance;
    }

    public Integer getTaxi_status() {
        return taxi_status;
    }

    public String getTaxi_call_id() {
        return taxi_call_id;
    }
}
