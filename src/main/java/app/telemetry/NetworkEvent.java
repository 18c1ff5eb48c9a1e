/*
 * Holds one configured network test entry, mostly in final fields, with helpers that classify it
 * by its integer type code. userAgent and videoTestPattern stay null unless given non-empty text.
 * computeHash derives a number from toString and a few fields.
 */
package app.telemetry;

import java.util.ArrayList;
import java.util.Map;

public class NetworkEvent {
    public final int type;
    public final String url;
    public final int durationLimit;
    public final int weight;
    public final long timestamp;
    public final int code;
    public final String name;
    public final ArrayList<String> keys;
    public final ArrayList<String> values;
    public final ArrayList<String> names;
    public final ArrayList<Integer> counts;
    public final ArrayList<Double[]> ranges;
    public String userAgent = null;
    public String videoTestPattern = null;
    public final ArrayList<String[]> urlDecoderValues;
    public final int priority;
    public Map<String, String> extras = null;
    public final String payload;

    public NetworkEvent(final int type, final String url, final int weight, final long timestamp, final int code, final String name, final ArrayList<String> keys, final ArrayList<String> values, final ArrayList<String> names, final ArrayList<Integer> counts, final ArrayList<Double[]> ranges, final String userAgent, final String videoTestPattern, final int durationLimit, final ArrayList<String[]> urlDecoderValues, final int priority, final String payload, final Map<String, String> extras) {
        this.type = type;
        this.url = url;
        this.durationLimit = durationLimit;
        this.weight = weight;
        this.timestamp = timestamp;
        this.code = code;
        this.name = name;
        this.keys = keys;
        this.values = values;
        this.names = names;
        this.counts = counts;
        this.ranges = ranges;
        this.urlDecoderValues = urlDecoderValues;
        this.priority = priority;
        // An empty user agent or pattern stays null. A null one throws NullPointerException here, so callers pass
        // "" for none.
        if (userAgent.length() > 0) {
            this.userAgent = userAgent;
        }
        if (videoTestPattern.length() > 0) {
            this.videoTestPattern = videoTestPattern;
        }
        this.payload = payload;
        this.extras = extras;
    }

    /**
     * Sums the timestamp cast to int (its low 32 bits), weight, 13711 per byte of toString, URL
     * length and durationLimit, with int wraparound. Timestamp 1000, weight 2, a 50-byte toString,
     * a 20-character URL and limit 30 give 1000 + 2 + 685550 + 20 + 30 = 686602.
     */
    public int computeHash() {
        return (int)this.timestamp + this.weight + this.toString().getBytes().length * 13711 + this.url.length() + this.durationLimit;
    }

    /**
     * Type 8 always counts; type 4 only when its URL is https and ends in ".m3u8".
     */
    public boolean isHlsPlaylist() {
        if (type == 8) {
            return true;
        }
        if (type == 4) {
            String listURL = "https://.+\\.(m3u8)$";
            return url.matches(listURL);
        }
        return false;
    }

    /**
     * True for type codes 4, 5, 6, 7, 9, 11 and 12.
     */
    public boolean isStreamType() {
        switch (type) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 11:
            case 12: {
                return true;
            }
        }
        return false;
    }

    /**
     * Type 8 is loadable only through isHlsPlaylist; type 4 is covered by isStreamType whatever
     * its URL.
     */
    public boolean isLoadable() {
        return isStreamType() || isHlsPlaylist();
    }

    /**
     * Omits ranges, user agent, pattern, URL decoder values, priority, payload and extras, so
     * computeHash ignores them too.
     */
    public String toString() {
        return type + ", " + url + ", " + weight + ", " + timestamp + ", " + code + ", " + name + ", " + keys.toString() + ", " + values.toString() + ", " + names.toString() + ", " + counts.toString();
    }

    /**
     * True for 7, 8, 9 and 12, false for every other code.
     */
    public static boolean isSpecialType(final int n) {
        if (n == 7 || n == 8 || n == 9) {
            return true;
        }
        if (n != 12) {
            return false;
        }
        return true;
    }
}
