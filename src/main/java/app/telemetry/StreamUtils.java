package app.telemetry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils {

    public static final int bufferSize = ByteUnits.KILOBYTE;

    // Reads up to maxBytes bytes, or the whole stream when maxBytes is -1
    public static byte[] readBytes(InputStream stream, int maxBytes) throws IOException {
        // Returns at once without touching the stream.
        if (maxBytes == 0) {
            return new byte[0];
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(StreamUtils.bufferSize);
        int count=0;
        while (true) {
            // The limit is checked before each read. With maxBytes 3 on a 5-byte stream, 3 bytes
            // are returned and 3 consumed.
            if (maxBytes != -1 && count++ >= maxBytes) {
                break;
            }
            int data = stream.read();
            if (data == -1) {
                break;
            }
            buffer.write((byte) data);
        }
        return buffer.toByteArray();
    }
}
