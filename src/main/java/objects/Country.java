/*
 * Builds Country values from the static name, code and prefix table. fetchCountries lists them for
 * pickers and narrows the list to the language codes when either language-choice constant is
 * passed; countryFromISO2 looks up one row by its code. Each call creates fresh Country objects,
 * so lists are independent of each other and two objects for the same country are equal only by
 * their fields, never by identity. Output always keeps the table's order, which is alphabetical by
 * English name.
 */
package objects;

import android.content.Context;

import definitions.Definitions;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A country with its English name, ISO 3166 two-letter code and international dialing prefix
 * (shown before the mobile number, e.g. "+357"). The countries come from the static table below.
 */
public class Country {

    /**
     * The countries, sorted by name: name, ISO2 code, dialing prefix.
     */
    private static final String[][] COUNTRIES = {
            {"Afghanistan", "AF", "+93"},
            {"Aland Islands", "AX", "+358"},
            {"Albania", "AL", "+355"},
            {"Algeria", "DZ", "+213"},
            {"American Samoa", "AS", "+1"},
            {"Andorra", "AD", "+376"},
            {"Angola", "AO", "+244"},
            {"Anguilla", "AI", "+1"},
            {"Antigua and Barbuda", "AG", "+1"},
            {"Argentina", "AR", "+54"},
            {"Armenia", "AM", "+374"},
            {"Aruba", "AW", "+297"},
            {"Ascension Island", "AC", "+247"},
            {"Australia", "AU", "+61"},
            {"Austria", "AT", "+43"},
            {"Azerbaijan", "AZ", "+994"},
            {"Bahamas", "BS", "+1"},
            {"Bahrain", "BH", "+973"},
            {"Bangladesh", "BD", "+880"},
            {"Barbados", "BB", "+1"},
            {"Belarus", "BY", "+375"},
            {"Belgium", "BE", "+32"},
            {"Belize", "BZ", "+501"},
            {"Benin", "BJ", "+229"},
            {"Bermuda", "BM", "+1"},
            {"Bhutan", "BT", "+975"},
            {"Bolivia", "BO", "+591"},
            {"Bosnia and Herzegovina", "BA", "+387"},
            {"Botswana", "BW", "+267"},
            {"Brazil", "BR", "+55"},
            {"British Indian Ocean Territory", "IO", "+246"},
            {"British Virgin Islands", "VG", "+1"},
            {"Brunei", "BN", "+673"},
            {"Bulgaria", "BG", "+359"},
            {"Burkina Faso", "BF", "+226"},
            {"Burundi", "BI", "+257"},
            {"Cambodia", "KH", "+855"},
            {"Cameroon", "CM", "+237"},
            {"Canada", "CA", "+1"},
            {"Cape Verde", "CV", "+238"},
            {"Caribbean Netherlands", "BQ", "+599"},
            {"Cayman Islands", "KY", "+1"},
            {"Central African Republic", "CF", "+236"},
            {"Chad", "TD", "+235"},
            {"Chile", "CL", "+56"},
            {"China", "CN", "+86"},
            {"Christmas Island", "CX", "+61"},
            {"Cocos (Keeling) Islands", "CC", "+61"},
            {"Colombia", "CO", "+57"},
            {"Comoros", "KM", "+269"},
            {"Cook Islands", "CK", "+682"},
            {"Costa Rica", "CR", "+506"},
            {"Cote d'Ivoire", "CI", "+225"},
            {"Croatia", "HR", "+385"},
            {"Cuba", "CU", "+53"},
            {"Curacao", "CW", "+599"},
            {"Cyprus", "CY", "+357"},
            {"Czechia", "CZ", "+420"},
            {"Democratic Republic of the Congo", "CD", "+243"},
            {"Denmark", "DK", "+45"},
            {"Djibouti", "DJ", "+253"},
            {"Dominica", "DM", "+1"},
            {"Dominican Republic", "DO", "+1"},
            {"Ecuador", "EC", "+593"},
            {"Egypt", "EG", "+20"},
            {"El Salvador", "SV", "+503"},
            {"Equatorial Guinea", "GQ", "+240"},
            {"Eritrea", "ER", "+291"},
            {"Estonia", "EE", "+372"},
            {"Eswatini", "SZ", "+268"},
            {"Ethiopia", "ET", "+251"},
            {"Falkland Islands", "FK", "+500"},
            {"Faroe Islands", "FO", "+298"},
            {"Fiji", "FJ", "+679"},
            {"Finland", "FI", "+358"},
            {"France", "FR", "+33"},
            {"French Guiana", "GF", "+594"},
            {"French Polynesia", "PF", "+689"},
            {"Gabon", "GA", "+241"},
            {"Gambia", "GM", "+220"},
            {"Georgia", "GE", "+995"},
            {"Germany", "DE", "+49"},
            {"Ghana", "GH", "+233"},
            {"Gibraltar", "GI", "+350"},
            {"Greece", "GR", "+30"},
            {"Greenland", "GL", "+299"},
            {"Grenada", "GD", "+1"},
            {"Guadeloupe", "GP", "+590"},
            {"Guam", "GU", "+1"},
            {"Guatemala", "GT", "+502"},
            {"Guernsey", "GG", "+44"},
            {"Guinea", "GN", "+224"},
            {"Guinea-Bissau", "GW", "+245"},
            {"Guyana", "GY", "+592"},
            {"Haiti", "HT", "+509"},
            {"Honduras", "HN", "+504"},
            {"Hong Kong", "HK", "+852"},
            {"Hungary", "HU", "+36"},
            {"Iceland", "IS", "+354"},
            {"India", "IN", "+91"},
            {"Indonesia", "ID", "+62"},
            {"Iran", "IR", "+98"},
            {"Iraq", "IQ", "+964"},
            {"Ireland", "IE", "+353"},
            {"Isle of Man", "IM", "+44"},
            {"Israel", "IL", "+972"},
            {"Italy", "IT", "+39"},
            {"Jamaica", "JM", "+1"},
            {"Japan", "JP", "+81"},
            {"Jersey", "JE", "+44"},
            {"Jordan", "JO", "+962"},
            {"Kazakhstan", "KZ", "+7"},
            {"Kenya", "KE", "+254"},
            {"Kiribati", "KI", "+686"},
            {"Kosovo", "XK", "+383"},
            {"Kuwait", "KW", "+965"},
            {"Kyrgyzstan", "KG", "+996"},
            {"Laos", "LA", "+856"},
            {"Latvia", "LV", "+371"},
            {"Lebanon", "LB", "+961"},
            {"Lesotho", "LS", "+266"},
            {"Liberia", "LR", "+231"},
            {"Libya", "LY", "+218"},
            {"Liechtenstein", "LI", "+423"},
            {"Lithuania", "LT", "+370"},
            {"Luxembourg", "LU", "+352"},
            {"Macau", "MO", "+853"},
            {"Madagascar", "MG", "+261"},
            {"Malawi", "MW", "+265"},
            {"Malaysia", "MY", "+60"},
            {"Maldives", "MV", "+960"},
            {"Mali", "ML", "+223"},
            {"Malta", "MT", "+356"},
            {"Marshall Islands", "MH", "+692"},
            {"Martinique", "MQ", "+596"},
            {"Mauritania", "MR", "+222"},
            {"Mauritius", "MU", "+230"},
            {"Mayotte", "YT", "+262"},
            {"Mexico", "MX", "+52"},
            {"Micronesia", "FM", "+691"},
            {"Moldova", "MD", "+373"},
            {"Monaco", "MC", "+377"},
            {"Mongolia", "MN", "+976"},
            {"Montenegro", "ME", "+382"},
            {"Montserrat", "MS", "+1"},
            {"Morocco", "MA", "+212"},
            {"Mozambique", "MZ", "+258"},
            {"Myanmar", "MM", "+95"},
            {"Namibia", "NA", "+264"},
            {"Nauru", "NR", "+674"},
            {"Nepal", "NP", "+977"},
            {"Netherlands", "NL", "+31"},
            {"New Caledonia", "NC", "+687"},
            {"New Zealand", "NZ", "+64"},
            {"Nicaragua", "NI", "+505"},
            {"Niger", "NE", "+227"},
            {"Nigeria", "NG", "+234"},
            {"Niue", "NU", "+683"},
            {"Norfolk Island", "NF", "+672"},
            {"North Korea", "KP", "+850"},
            {"North Macedonia", "MK", "+389"},
            {"Northern Mariana Islands", "MP", "+1"},
            {"Norway", "NO", "+47"},
            {"Oman", "OM", "+968"},
            {"Pakistan", "PK", "+92"},
            {"Palau", "PW", "+680"},
            {"Palestine", "PS", "+970"},
            {"Panama", "PA", "+507"},
            {"Papua New Guinea", "PG", "+675"},
            {"Paraguay", "PY", "+595"},
            {"Peru", "PE", "+51"},
            {"Philippines", "PH", "+63"},
            {"Poland", "PL", "+48"},
            {"Portugal", "PT", "+351"},
            {"Puerto Rico", "PR", "+1"},
            {"Qatar", "QA", "+974"},
            {"Republic of the Congo", "CG", "+242"},
            {"Reunion", "RE", "+262"},
            {"Romania", "RO", "+40"},
            {"Russia", "RU", "+7"},
            {"Rwanda", "RW", "+250"},
            {"Saint Barthelemy", "BL", "+590"},
            {"Saint Helena", "SH", "+290"},
            {"Saint Kitts and Nevis", "KN", "+1"},
            {"Saint Lucia", "LC", "+1"},
            {"Saint Martin", "MF", "+590"},
            {"Saint Pierre and Miquelon", "PM", "+508"},
            {"Saint Vincent and the Grenadines", "VC", "+1"},
            {"Samoa", "WS", "+685"},
            {"San Marino", "SM", "+378"},
            {"Sao Tome and Principe", "ST", "+239"},
            {"Saudi Arabia", "SA", "+966"},
            {"Senegal", "SN", "+221"},
            {"Serbia", "RS", "+381"},
            {"Seychelles", "SC", "+248"},
            {"Sierra Leone", "SL", "+232"},
            {"Singapore", "SG", "+65"},
            {"Sint Maarten", "SX", "+1"},
            {"Slovakia", "SK", "+421"},
            {"Slovenia", "SI", "+386"},
            {"Solomon Islands", "SB", "+677"},
            {"Somalia", "SO", "+252"},
            {"South Africa", "ZA", "+27"},
            {"South Korea", "KR", "+82"},
            {"South Sudan", "SS", "+211"},
            {"Spain", "ES", "+34"},
            {"Sri Lanka", "LK", "+94"},
            {"Sudan", "SD", "+249"},
            {"Suriname", "SR", "+597"},
            {"Svalbard and Jan Mayen", "SJ", "+47"},
            {"Sweden", "SE", "+46"},
            {"Switzerland", "CH", "+41"},
            {"Syria", "SY", "+963"},
            {"Taiwan", "TW", "+886"},
            {"Tajikistan", "TJ", "+992"},
            {"Tanzania", "TZ", "+255"},
            {"Thailand", "TH", "+66"},
            {"Timor-Leste", "TL", "+670"},
            {"Togo", "TG", "+228"},
            {"Tokelau", "TK", "+690"},
            {"Tonga", "TO", "+676"},
            {"Trinidad and Tobago", "TT", "+1"},
            {"Tristan da Cunha", "TA", "+290"},
            {"Tunisia", "TN", "+216"},
            {"Turkey", "TR", "+90"},
            {"Turkmenistan", "TM", "+993"},
            {"Turks and Caicos Islands", "TC", "+1"},
            {"Tuvalu", "TV", "+688"},
            {"U.S. Virgin Islands", "VI", "+1"},
            {"Uganda", "UG", "+256"},
            {"Ukraine", "UA", "+380"},
            {"United Arab Emirates", "AE", "+971"},
            {"United Kingdom", "GB", "+44"},
            {"United States", "US", "+1"},
            {"Uruguay", "UY", "+598"},
            {"Uzbekistan", "UZ", "+998"},
            {"Vanuatu", "VU", "+678"},
            {"Vatican City", "VA", "+39"},
            {"Venezuela", "VE", "+58"},
            {"Vietnam", "VN", "+84"},
            {"Wallis and Futuna", "WF", "+681"},
            {"Western Sahara", "EH", "+212"},
            {"Yemen", "YE", "+967"},
            {"Zambia", "ZM", "+260"},
            {"Zimbabwe", "ZW", "+263"},
    };

    /**
     * The countries offered as languages (ChooseCountryDialogFragment maps these ISO2 codes to a
     * language for the settings and login language choices).
     */
    private static final String[] LANGUAGE_COUNTRIES = {"DE", "ES", "GR", "TR", "RO", "SA", "US", "GB"};

    /**
     * English display name exactly as written in the table, e.g. "Cote d'Ivoire" without accents.
     */
    private String name;
    /**
     * Upper-case two-letter code copied from the table, even when the lookup was asked with lower
     * case.
     */
    private String iso2;
    /**
     * Dialing prefix with its leading "+"; many countries share one, e.g. "+1" for both Canada and
     * Jamaica and "+44" for Jersey and the United Kingdom, so the prefix alone cannot identify a
     * country.
     */
    private String phone;

    /**
     * Stores the three values without checks; the two factory methods always pass table columns in
     * name, code, prefix order, but any other caller can pass anything, including null.
     */
    public Country(String name, String iso2, String phone) {
        this.name = name;
        this.iso2 = iso2;
        this.phone = phone;
    }

    /**
     * The same text that toString returns.
     */
    public String getName() {
        return name;
    }

    /**
     * For a country built by countryFromISO2 with "cy" this still returns "CY", because the object
     * is built from the table row, not from the argument.
     */
    public String getIso2() {
        return iso2;
    }

    /**
     * Already includes the "+", so a full number is this prefix followed by the local digits, e.g.
     * "+357" and "12345678" give "+35712345678".
     */
    public String getPhone() {
        return phone;
    }

    /**
     * The plain ArrayAdapter row shows this text.
     */
    @Override
    public String toString() {
        // Changing this text changes every list row that uses the plain adapter, and any
        // ArrayAdapter filtering, which matches on toString.
        return name;
    }

    /**
     * The countries for a list. who_called 3 (settings language) and 4 (login language) get only
     * the language countries; every other caller gets all countries.
     */
    public static ArrayList<Country> fetchCountries(Context ctx, int who_called) {
        // A new list on every call, so the caller may sort, filter or edit it without affecting
        // later calls.
        ArrayList<Country> countries = new ArrayList<>();

        // Walks the table in order, so the result keeps the alphabetical order of the names.
        for (String[] country_i : COUNTRIES) {
            // Only the two language constants trigger filtering; the membership test is
            // case-sensitive, so codes in LANGUAGE_COUNTRIES must be upper case like the table.
            // All eight listed codes appear in the table, so a language caller gets exactly eight
            // rows, in table order: Germany, Greece, Romania, Saudi Arabia, Spain, Turkey, United
            // Kingdom, United States; Cyprus ("CY") is skipped.
            if ((who_called == Definitions.CHOOSE_USER_LANGUAGE || who_called == Definitions.CHOOSE_USER_LANGUAGE_ON_LOGIN) && !Arrays.asList(LANGUAGE_COUNTRIES).contains(country_i[1])) {
                continue;
            }
            // Column positions matter: index 0 is the name, 1 the code and 2 the prefix, matching
            // the constructor's order.
            countries.add(new Country(country_i[0], country_i[1], country_i[2]));
        }

        // For any caller value other than the two language constants, the list holds every table
        // row.
        return countries;
    }

    /**
     * The country with this ISO2 code, in any letter case, or null when the code is unknown.
     */
    public static Country countryFromISO2(Context ctx, String iso2) {
        // Linear scan over the table; the first row whose code matches wins.
        for (String[] country_i : COUNTRIES) {
            // Calling equalsIgnoreCase on the table's string means a null argument matches no row
            // and the loop ends with null instead of throwing; "cy" and "Cy" both match "CY".
            if (country_i[1].equalsIgnoreCase(iso2)) {
                return new Country(country_i[0], country_i[1], country_i[2]);
            }
        }

        // An unknown code such as "ZZ" returns null, so callers must check the result before
        // calling its getters.
        return null;
    }
}
