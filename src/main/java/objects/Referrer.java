package objects;

/**
 * One entry of the "How did you find us?" list. tp 1 is a leaf that can be chosen; otherwise
 * groups holds the JSON array text of the entries under it. Missing numbers are -1.
 */
public class Referrer {

    private Integer tp;
    private Integer id;
    private Integer sid;
    private Integer idx;
    private String name;
    private String groups;

    public Referrer(Integer tp, Integer id, Integer sid, Integer idx, String name, String groups) {
        this.tp = tp;
        this.id = id;
        this.sid = sid;
        this.idx = idx;
        this.name = name;
        this.groups = groups;
    }

    public Integer getTp() {
        return tp;
    }

    public Integer getId() {
        return id;
    }

    public Integer getSid() {
        return sid;
    }

    public Integer getIdx() {
        return idx;
    }

    public String getName() {
        return name;
    }

    public String getGroups() {
        return groups;
    }

    public void setGroups(String groups) {
        this.groups = groups;
    }
}
