/*
 * Static helpers that parse a JSON-RPC result's toString() text as a net.minidev JSON object and
 * read one member from it. Parse errors come out as org.json JSONException.
 */
package dk.melnetix.lib.jsonrpc;

import android.support.annotation.NonNull;

import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;

import org.json.JSONException;

/**
 * Instances class for parsing json 'n stuff 'n thangs
 */

public class JsonRpcParser {
    public static final String TAG = JsonRpcParser.class.getName();

    public static String getData(Object result) throws JSONException {
        JSONParser parser = new JSONParser(1984);
        net.minidev.json.JSONObject jsonObject;

        String response = result.toString();

        try {
            jsonObject = (net.minidev.json.JSONObject) parser.parse(response);
        } catch (ParseException e) {
            throw new JSONException(e.toString());
        }

        // If the result has no "data" member, get returns null and toString throws
        // NullPointerException.
        return jsonObject.get("data").toString();
    }

    public static boolean getResult(@NonNull Object result) throws JSONException {
        JSONParser parser = new JSONParser(1984);
        net.minidev.json.JSONObject jsonObject;

        String response = result.toString();

        try {
            jsonObject = (net.minidev.json.JSONObject) parser.parse(response);
        } catch (ParseException e) {
            throw new JSONException(e.toString());
        }

        // True only when the member's text is exactly "true", so a boolean true or the string
        // "true" both match, while 1 does not.
        return jsonObject.get("result").toString().equals("true");
    }


}
