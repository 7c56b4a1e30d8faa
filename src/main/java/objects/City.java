/*
 * Holds one taxi centre's id, name, contact details and two support flags as the server gave them;
 * the constructor stores them and the getters return them unchanged.
 */
package objects;

/**
 * One city (taxi centre) from the calltype=centers reply: id;name;phone;email;sms;internet.
 */
public class City {

    private String id;
    private String name;
    private String phone;
    private String email;
    /**
     * Boxed flags may be null, and unboxing a null one in a condition throws NullPointerException.
     */
    private Boolean support_sms;
    private Boolean support_internet;

    public City(String id, String name, String phone, String email, Boolean support_sms, Boolean support_internet) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.support_sms = support_sms;
        this.support_internet = support_internet;
    }

    /**
     * Returns the id field; the getter's name differs from the field's, so search for both when
     * renaming.
     */
    public String getCityID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public Boolean getSupport_sms() {
        return support_sms;
    }

    public Boolean getSupport_internet() {
        return support_internet;
    }
}
