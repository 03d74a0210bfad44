/*
 * Exercises Util's shared helpers: typed reads from a Gson JsonObject with fallbacks, hex and
 * duration formatting, authorization-error detection, the debug log's line format, and readStream
 * on a multibyte character.
 */
package mpp.library;

import static org.junit.Assert.*;

import com.google.gson.JsonParser;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void sharedHelpers() throws Exception {
        JsonObject json = JsonParser.parseString("{\"port\":\"4025\",\"bad\":\"x\",\"none\":null,\"on\":true,\"sub\":{\"a\":1}}").getAsJsonObject();
        // The string "4025" is parsed to an int, while the unparsable "x" and the JSON null fall
        // back to the given default.
        assertEquals(4025, Util.get(json, "port", 0));
        assertEquals(7, Util.get(json, "bad", 7));
        assertEquals(7L, Util.get(json, "none", 7L));
        assertEquals("dflt", Util.get(json, "missing", "dflt"));
        assertTrue(Util.get(json, "on", false));
        assertEquals(1, Util.getJson(json, "sub").get("a").getAsInt());
        // A member that is not an object gives null rather than an exception.
        assertNull(Util.getJson(json, "port"));

        assertEquals("0aff", Util.getHexString(Util.getBytes("0aff")));
        // 90061 s is 1 day (86400) + 1 h (3600) + 1 min (60) + 1 s; 3600 yields "1h0s", so zero
        // minutes are dropped but seconds stay.
        assertEquals("1d1h1m1s", Util.getDurationString(90061));
        assertEquals("1h0s", Util.getDurationString(3600));
        assertTrue(Util.isAuthorizationError(new Exception("Could not Authenticate")));
        assertFalse(Util.isAuthorizationError((String) null));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Util.Log.logStream = new PrintStream(out, true);
        try {
            Util.Log.startDebugging(new String[]{"mppOnly"});
            Util.Log.d("mppOther", "first\nsecond");
            Util.Log.stopDebugging();
        } finally {
            // logStream is static; restoring null keeps later tests from writing into this buffer.
            Util.Log.logStream = null;
        }
        // Fields are tab-separated: level, a non-empty field, tag, message; each further message
        // line is prefixed by three tabs.
        assertTrue(out.toString(), out.toString().matches("D\t[^\t]+\tmppOther\tfirst\n\t\t\tsecond\n"));
    }

    @Test
    public void readStreamKeepsCharacterSplitAcrossReads() throws Exception {
        // the two bytes of "é" fall on both sides of the first 1024-byte read
        String text = "a".repeat(1023) + "é";
        assertEquals(text, Util.readStream(new ByteArrayInputStream(text.getBytes())));
    }
}
