/*
 * Checks how JsonUtils.execute turns a reply's action and data into entries appended to the given
 * list. A login or register reply adds one ActionResponse for object data and one per element for
 * array data. Scalar data adds a map holding the action and the data as text. Replies that execute
 * cannot resolve add nothing.
 */
package com.telrevan.android.newscut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telrevan.android.newscut.models.ActionResponse;
import com.telrevan.android.newscut.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

    @Test
    public void repliesAddTheirEntries() throws Exception {
        List<Object> entries = new ArrayList<>();
        // The login reply returns true and adds one entry; the register reply's two-element array
        // adds two more, for three in all.
        assertTrue(JsonUtils.execute(new JSONObject("{\"action\":\"login\",\"data\":{\"id\":1}}"), entries));
        JsonUtils.execute(new JSONObject("{\"action\":\"register\",\"data\":[{\"id\":1},{\"id\":2}]}"), entries);
        assertEquals(3, entries.size());
        for (Object entry : entries) assertTrue(entry instanceof ActionResponse);

        JsonUtils.execute(new JSONObject("{\"action\":\"count\",\"data\":7}"), entries);
        Map<?, ?> scalar = (Map<?, ?>) entries.get(3);
        System.gc(); // the reply is gone; its entries stay
        assertEquals("count", scalar.get("action"));
        // The scalar 7 is kept as the string 7, not as a number.
        assertEquals("7", scalar.get("data"));
    }

    @Test
    public void unresolvedRepliesAddNothing() throws Exception {
        List<Object> entries = new ArrayList<>();
        JsonUtils.execute(new JSONObject("{\"data\":1}"), entries);
        // An unknown action adds nothing, whether its data is an object or an array, just like a
        // reply with no action.
        JsonUtils.execute(new JSONObject("{\"action\":\"other\",\"data\":{\"a\":1}}"), entries);
        JsonUtils.execute(new JSONObject("{\"action\":\"other\",\"data\":[1]}"), entries);
        assertEquals(0, entries.size());
    }

    @Test(expected = JSONException.class)
    public void aReplyWithoutDataFails() throws Exception {
        // data is required: an action without it throws JSONException instead of adding nothing.
        JsonUtils.execute(new JSONObject("{\"action\":\"count\"}"), new ArrayList<>());
    }
}
