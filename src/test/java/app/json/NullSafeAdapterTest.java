/*
 * Checks that the wrapper answers a JSON null by itself and hands any other value to the delegate,
 * which records the token it is given.
 */
package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.jsoncore.JsonAdapter;
import app.jsoncore.JsonReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NullSafeAdapterTest {

    @Test
    public void nullIsConsumedHereAndAValueGoesToTheDelegate() {
        List<JsonReader.Token> seen = new ArrayList<>();
        NullSafeAdapter<String> adapter = new NullSafeAdapter<>(new JsonAdapter<String>() {
            @Override
            public String fromJson(JsonReader reader) {
                seen.add(reader.peek());
                return "value";
            }
        });
        assertNull(adapter.fromJson(new JsonReader(new StringReader("null"))));
        assertEquals("value", adapter.fromJson(new JsonReader(new StringReader("\"x\""))));
        // Only one STRING token was recorded, so the delegate never ran for the null.
        assertEquals(List.of(JsonReader.Token.STRING), seen);
    }
}
