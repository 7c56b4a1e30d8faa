package misc;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Turns request parameters into "&key=value&key=value..." in insertion order. The values go in as
 * they are: callers encode the ones that need it and turn the first "&" into "?" (or append the
 * result after their own "?calltype=...").
 */
public class JsonParamsToString {

    public static String convertToString (JSONObject params) {
        StringBuilder params_string = new StringBuilder();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            params_string.append("&").append(key).append("=").append(String.valueOf(params.opt(key)));
        }
        return params_string.toString();
    }
}
