/*
 * Converts a JSON array of server objects into QtServer entries holding a host, throughput strings
 * and coordinates. Missing string keys give null and missing coordinates give -32768. The first
 * exception ends parsing, and the servers read before it are returned.
 */
package app.telemetry;

import java.util.ArrayList;

import com.tutelatechnologies.sdk.framework.LogLevel;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerListParser {
    /**
     * A null array throws inside the try, so it yields an empty list after a warning is logged.
     */
    public static ArrayList<QtServer> parseServers(JSONArray serverList){
        ArrayList<QtServer> servers = new ArrayList<>();

        try {
            for (int s = 0; s < serverList.length(); s++) {
                JSONObject tempServer = serverList.getJSONObject(s);

                // Every non-null entry is added, even if all its keys are missing.
                if (tempServer != null) {
                    QtServer server = new QtServer();
                    if (tempServer.has("server")) {
                        server.host = tempServer.getString("server");
                    } else {
                        server.host = null;
                    }

                    if (tempServer.has("downloadThroughput")) {
                        server.downloadThroughput = tempServer.getString("downloadThroughput");
                    } else {
                        server.downloadThroughput = null;
                    }

                    if (tempServer.has("uploadThroughput")) {
                        server.uploadThroughput = tempServer.getString("uploadThroughput");
                    } else {
                        server.uploadThroughput = null;
                    }

                    // getDouble throws for a non-numeric value, which ends the whole loop rather
                    // than skipping just this entry.
                    if (tempServer.has("latitude")) {
                        server.latitude = tempServer.getDouble("latitude");
                    } else {
                        server.latitude = -32768;
                    }

                    if (tempServer.has("longitude")) {
                        server.longitude = tempServer.getDouble("longitude");
                    } else {
                        server.longitude = -32768;
                    }

                    servers.add(server);
                }
            }
        } catch (Exception e) {
            Logging.logToSink(LogLevel.WARNING.level,"TTQoSQT", " JSONException getting QT server array: " + e.getLocalizedMessage(), e);
        }
        return servers;

    }
    public static class QtServer {
        public String host;
        public String downloadThroughput;
        public String uploadThroughput;
        public double latitude;
        public double longitude;
        /**
         * Both coordinates start at -32768, the same value the parser assigns for a missing key.
         */
        public QtServer(){ longitude =  latitude = -32768; }

        @Override
        public String toString() {
            // Strings are quoted even when null, giving "null" in quotes, while coordinates are
            // bare numbers, e.g. {"server": "null",...,"longitude": -32768.0,"latitude":
            // -32768.0}.
            return "{\"server\": \"" + host + "\",\"downloadThroughput\": \"" + downloadThroughput + "\",\"uploadThroughput\": \"" + uploadThroughput + "\",\"longitude\": " + longitude + ",\"latitude\": " + latitude + "}";
        }
    }

}
