/*
 * Checks CodecProfileNames lookups: a single profile or level constant within a known codec family
 * maps to its name, and anything else returns the shared unknown marker.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CodecProfileNamesTest {

    @Test
    public void namesProfilesAndLevelsByFamily() {
        assertEquals("AVCProfileHigh", CodecProfileNames.codecProfileName(1, 8));
        assertEquals("HEVCProfileMain10", CodecProfileNames.codecProfileName(7, 2));
        assertEquals("MPEG4Level3b", CodecProfileNames.codecLevelName(3, 24));
        // a combined bit mask or an unknown family is no name
        assertEquals(CodecProfileNames.unknownProfile, CodecProfileNames.codecProfileName(1, 3));
        assertEquals(CodecProfileNames.unknownLevel, CodecProfileNames.codecLevelName(9, 1));
    }
}
