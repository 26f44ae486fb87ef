/*
 * Round-trips a UserRegistration through its JSON form and checks how missing keys, unparsable
 * text and null input are read.
 */
package com.evtelix.mobile.stream.live.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserRegistrationTest {

    @Test
    public void writesEveryFieldAndReadsItBack() throws Exception {
        UserRegistration registration = new UserRegistration();
        assertFalse(registration.hasUserInfo());
        registration.name = "Ana";
        registration.notes = "night shift";
        JSONObject copy = new JSONObject();
        registration.copyValues(copy);
        // Fields never assigned are written as empty strings, not left out: the email was not set
        // and still comes out as "".
        assertEquals("", copy.getString("useremail"));

        UserRegistration read = UserRegistration.fromJson(registration.toJson().toString());
        assertEquals("Ana", read.name);
        assertEquals("night shift", read.notes);
        assertEquals("", read.phone);
        // With a name present hasUserInfo is true; the partial case below shows notes alone are
        // not enough.
        assertTrue(read.hasUserInfo());
    }

    @Test
    public void missingKeysStayNullAndBadJsonGivesAnEmptyRegistration() {
        // Keys absent from the JSON stay null, unlike toJson, which writes unset fields as empty
        // strings.
        UserRegistration partial = UserRegistration.fromJson("{\"usernotes\":\"n\"}");
        assertNull(partial.name);
        assertFalse(partial.hasUserInfo());
        // Unparsable text and null both give a registration with nothing set instead of throwing.
        assertNull(UserRegistration.fromJson("not json").notes);
        assertFalse(UserRegistration.fromJson(null).hasUserInfo());
    }
}
