/*
 * Constants shared across the app: preference keys, request codes, integer codes grouped by name
 * prefix, map defaults, push-message sender and type codes, and timer periods. Several groups
 * reuse the same small integers 0 to 5. A code therefore only has meaning next to the group it is
 * compared with, and a value from one group can match a constant of another by accident.
 */
package definitions;

public class Definitions {

    /**
     * Keys under which the login data, token and user settings are stored. Changing a value leaves
     * data already saved under the old key unread.
     */
    public static final String USERNAME = "saved_username";
    public static final String PASSWORD = "saved_password";
    public static final String OPEN_PASSWORD = "saved_open_password";
    public static final String HAS_SAVED_CREDENTIALS = "saved_credentials";
    public static final String TOKEN = "saved_token";

    public static final String USER_LANGUAGE = "saved_user_lang";
    public static final String USER_DISTANCE_METRICS = "saved_user_distance_metrics";
    public static final String USER_INTERVAL_TIME = "saved_user_interval_time";

    /**
     * Package-private, unlike the other keys, so only code in the definitions package can use it.
     */
    static final String REMIND_RENDEZ_VOUS = "REMIND_RENDEZ_VOUS";

    public static final int EMAIL = 3;
    public static final int WEBSITE = 2;
    public static final int PHONE = 1;

    /**
     * The user states are not in a meaningful order (USER_NOT_ACTIVE is 0, USER_DOESNT_EXIST is
     * 3), so compare them by name, not by range.
     */
    public static final int USER_EXISTS = 1;
    public static final int USER_DOESNT_EXIST = 3;
    public static final int USER_NOT_ACTIVE = 0;
    public static final int USER_WRONG_PASSWORD = 2;

    public static final int UPDATE_ALL = 0;
    public static final int UPDATE_PASSWORD = 1;
    public static final int UPDATE_TELEPHONE = 2;

    public static final int OPEN_INFO = 1;
    public static final int CLOSE_INFO = 2;

    public static final int INVITE = 1;
    public static final int SHARE = 2;

    public static final int HIDE_SIDE_BACK = 2;
    public static final int SHOW_SIDE_BACK = 1;

    public static final int MAP_NEARBY = 0;
    public static final int MAP_COMING = 1;

    public static final int MSG_CALL_FROM_SPLASH = 1;
    public static final int MSG_CALL_FROM_SIDE_BAR = 2;

    public static final int CAMPAIGN_FIRST_SCREEN = 1;
    public static final int CAMPAIGN_LIST = 2;

    public static final int CHOOSE_COUNTRY_REGISTER = 1;
    public static final int CHOOSE_COUNTRY_ACCOUNT = 2;
    public static final int CHOOSE_USER_LANGUAGE = 3;
    public static final int CHOOSE_USER_LANGUAGE_ON_LOGIN = 4;
    public static final int CHOOSE_TELEPHONE_FLAG_ON_LOGIN = 5;

    public static final int CITY_LIST_FULL = 1;
    public static final int CITY_LIST_SUPPORT_SMS = 2;

    /**
     * Cancel reasons run 0 to 2; 0 is the user, so an int left at its default reads as a user
     * cancel.
     */
    public static final int CALL_CANCELED_BY_USER = 0;
    public static final int CALL_CANCELED_BY_DRIVER = 1;
    public static final int CALL_CANCELED_AUTOMATICALLY = 2;

    /**
     * These are boxed Integers, so == against another Integer compares references, while equals
     * compares the values.
     */
    public static final Integer ESTIMATED_TIME_METHOD_CLAIM_DURATIONS = 1;
    public static final Integer ESTIMATED_TIME_METHOD_FROM_NEAR = 2;

    public final static Boolean SATA = true;

    /**
     * theme to schedule_button (0 to 3) and call_date to app_new_date (1 to 4) are two separate
     * sets that share values.
     */
    public static final int theme = 0;
    public static final int confirm_button = 1;
    public static final int call_button = 2;
    public static final int schedule_button = 3;
    public static final int call_date = 1;
    public static final int app_from_date = 2;
    public static final int app_to_date = 3;
    public static final int app_new_date = 4;

    public static final int MILES = 1;
    public static final int KILOMETERS = 2;

    /**
     * google maps
     */
    public static final double CITY_LAT = 40.659472;
    /**
     * Latitude and longitude are in degrees. The zoom constants are Google Maps zoom levels, where
     * a higher number shows a smaller area.
     */
    public static final double CITY_LONG = 22.931112;
    public static final int CITY_ZOOM_LEVEL_18300 = 16;
    public static final int CITY_ZOOM_LEVEL = 12;

    /**
     * sender values
     */
    public static final String SENDER_IQTAXI = "0";
    /**
     * Sender codes are strings "0" to "5", so they must be compared with equals, not with int
     * values.
     */
    public static final String SENDER_CLIENT = "1";
    public static final String SENDER_CENTER = "2";
    public static final String SENDER_DRIVER = "3";
    public static final String SENDER_CAMPAIGNS = "4";
    public static final String SENDER_GENERAL = "5";

    public static final String PUSH_MSG_TYPE_GENERAL = "0";
    public static final String PUSH_MSG_TYPE_HISTORY = "1";
    public static final String PUSH_MSG_TYPE_LOST = "2";

    public static final String REMIND_RENDEZ_VOUS_ID = "rendez_vous_req";
    public static final int   RENDEZ_VOUS_NOTIFICATION_ID = 101;
    /**
     * Request and notification codes; the private ones can be read only inside this class.
     */
    private static final int REMIND_RENDEZ_VOUS_REQ_CODE = 1000;
    private static final int PLAY_SERVICES_REQUEST_CODE = 100;

    /**
     * JSON constants name
     */
    public static final String JSON_KEY_ITEMS = "items";
    private static final String JSON_KEY_ITEM_LIST = "item_list";
    private static final String JSON_KEY_DETAILS = "details";

    private static final String DEMO_MODE = "";

    /**
     * Max errors loading the city the client is in
     */
    private static final int MAX_GEOCODER_ERRORS = 5;

    /**
     * Protected, so readable from the definitions package and from subclasses of Definitions.
     */
    protected static final long UPDATE_TAXI_TIMER_PERIOD = 5000;
    protected static final long GEOCODE_TIMER_TIMEOUT = 750;



}
