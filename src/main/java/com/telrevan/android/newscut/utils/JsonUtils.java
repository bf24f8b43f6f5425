/*
 * Turns a server reply shaped like {"action": ..., "data": ...} into result objects appended to a
 * caller-supplied list. The static execute method branches on the "action" string: "login" adds
 * one result, "register" adds one result per element of the "data" array, and any other action
 * adds a string map only when "data" is neither an object nor an array. Replies without an
 * "action" key add nothing. The list is the only output, since the return value carries no
 * information.
 */
package com.telrevan.android.newscut.utils;

import android.content.Context;
import android.util.Log;

import com.telrevan.android.newscut.models.ActionResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    private static final String TAG = "JsonUtils";
    private Context mContext;

    public JsonUtils(Context context) {
        this.mContext = context;
    }

    /*
    * login: Handler for user login
    * register: Handler for user registration
    * */
    public static boolean execute(JSONObject data, List<Object> linkedList) throws IllegalArgumentException, IllegalAccessException, JSONException {
        Log.v(TAG, "execute...");
        if (data.has("action")) {
            Log.d(TAG, "Parsing :: Action....");
            switch (data.getString("action")) {

                case "login":
                    linkedList.add(resolveLoginResponse((JSONObject) data.get("data")));
                    break;
                case "register":
                    // A cast failure here throws ClassCastException, not JSONException, when
                    // "data" is not an array.
                    JSONArray contactsResponse = (JSONArray) data.get("data");
                    // One entry per array element, in array order; for example, a three-element
                    // "data" array adds three results, and an empty array adds none.
                    for (int i = 0; i < contactsResponse.length(); i++) {
                        linkedList.add(resolveRegisterResponse((JSONObject) contactsResponse.get(i)));
                    }
                    break;
                default:
                    // In org.json, get throws JSONException when the key is absent, so a reply
                    // with an unknown action and no "data" key propagates that exception to the
                    // caller.
                    if (data.get("data") != null) {
                        if (data.get("data") instanceof JSONObject) {
                            Log.e(TAG, "JSONObject not resolved...");
                        } else if (data.get("data") instanceof JSONArray) {
                            Log.e(TAG, "JSONArray not resolved...");
                        } else {
                            // Copies every top-level key of the whole reply, including "action"
                            // and "data" themselves; for example, {"action":"ping","data":"ok"}
                            // yields the map {action=ping, data=ok}.
                            Map<String, String> cMap = new HashMap<>();
                            for (Iterator<String> i = data.keys(); i.hasNext(); ) {
                                String key = i.next();
                                cMap.put(key, data.getString(key));
                            }
                            linkedList.add(cMap);
                        }
                    }
                    break;
            }
        }
        return true;
    }

    private static ActionResponse resolveLoginResponse(JSONObject loginResponse) {
        return new ActionResponse(); //FIXME: Should implement JSON models
    }

    private static ActionResponse resolveRegisterResponse(JSONObject registerResponse) {
        return new ActionResponse(); //FIXME: Should implement JSON models
    }
}
