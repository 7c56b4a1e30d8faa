package objects;

/**
 * One driver of a past call, from a "~"-separated line of the calltype=rate&action=get reply.
 * The fields are taken in this order: id~taxi_num~name~detail_1~detail_2. The last two are kept
 * as received; nothing reads them.
 */
public class Driver {

    private String id;
    private String taxi_num;
    private String name;
    private String detail_1;
    private String detail_2;

    public Driver(String id, String taxi_num, String name, String detail_1, String detail_2) {
        this.id = id;
        this.taxi_num = taxi_num;
        this.name = name;
        this.detail_1 = detail_1;
        this.detail_2 = detail_2;
    }

    public String getId() {
        return id;
    }

    public String getTaxi_num() {
        return taxi_num;
    }

    public String getName() {
        return name;
    }
}
