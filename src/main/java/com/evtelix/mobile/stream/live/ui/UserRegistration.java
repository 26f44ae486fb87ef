/*
 * Holds a user's name, email, phone and notes and converts them to and from JSON under the keys
 * username, useremail, userphone and usernotes. toJson builds a new object through write, and
 * copyValues writes into an object the caller supplies in the same way. fromJson reads the same
 * keys back and leaves a field null when its key is absent. A null or unparsable input yields an
 * empty registration instead of an exception.
 */
package com.evtelix.mobile.stream.live.ui;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegistration {

    public boolean clearUserData;
    public String name;
    public String email;
    public String phone;
    public String notes;

    public JSONObject toJson() throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        write(jsonObject);
        return jsonObject;
    }

    public JSONObject write(JSONObject jo) throws JSONException {
        // Null fields are written as empty strings, so after a round trip through fromJson a null
        // name comes back as "" and hasUserInfo then reports true.
        jo.put("username", name == null ? "" :name);
        jo.put("useremail", email == null ? "" :email);
        jo.put("userphone", phone == null ? "" :phone);
        jo.put("usernotes", notes == null ? "" :notes);
        return jo;
    }

    public boolean hasUserInfo() {
        // Notes do not count, and an empty string counts as info; only null fields are treated as
        // missing.
        return name != null || email != null || phone != null;
    }


    public static UserRegistration fromJson(String jsonBuff) {

        if (jsonBuff == null) {
            return new UserRegistration();
        }

        try {
            final JSONObject jsonObject = new JSONObject(jsonBuff);
            final UserRegistration foundRegistration = new UserRegistration();
            // has() is checked first because getString throws when a key is missing.
            foundRegistration.name = jsonObject.has("username") ?jsonObject.getString("username") : null;
            foundRegistration.email = jsonObject.has("useremail") ?jsonObject.getString("useremail") : null;
            foundRegistration.phone = jsonObject.has("userphone") ?jsonObject.getString("userphone") : null;
            foundRegistration.notes = jsonObject.has("usernotes") ?jsonObject.getString("usernotes") : null;
            return foundRegistration;
        } catch (JSONException e) {
            e.printStackTrace();
            return new UserRegistration();
        }

    }

    public void copyValues(JSONObject reg) throws JSONException {
       write(reg);
    }
}
