/*
 * Holds the country chosen in registration in static fields, which keep their values for the life
 * of the process or until a setter overwrites them. Only setters are public; the fields are
 * package-private, so only code in this package can read them.
 */
package definitions;

/**
 * The country picked in the registration country list. Held statically, like the other handlers.
 */
public class CountrySelected {

    /**
     * False until setCountry_selected(true) is called; the other fields are 0 or null until set.
     */
    static boolean country_selected;
    static int country_index;
    static String country_phone;
    static String country_name;
    static String country_iso2;

    public static void setCountry_selected (boolean selected) {
        country_selected = selected;
    }
    public static void setCountry_index (int index) {
        country_index = index;
    }
    public static void setCountry_phone (String phone) {
        country_phone = phone;
    }
    public static void setCountry_name (String name) {
        country_name = name;
    }
    public static void setCountry_iso2 (String iso2) {
        country_iso2 = iso2;
    }
}
