package misc;

import android.content.Context;
import android.util.Patterns;

/**
 * Checks of what the user typed.
 */
public class CheckIfValidText {

    public static boolean isValidEmailAddress (String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** A phone number without its country prefix: digits only, 6 to 15 of them. */
    public static boolean isValidMobile (String mobile) {
        return mobile != null && mobile.matches("[0-9]{6,15}");
    }

    /** True when the field has been filled in: not null and not only whitespace. */
    public static boolean is_filled_field (Context context, String text) {
        return text != null && !text.trim().isEmpty();
    }
}
