/*
 * Keeps a rolling history of strings in an 11-slot array. add writes at writeIndex and drags
 * readIndex along behind it. drain copies from readIndex to lastWritten, wrapping past the array
 * end when needed, then resets every index and flag.
 */
package app.telemetry;

import java.util.ArrayList;
import java.util.List;

// Fixed ring of 11 slots; drain() returns the held entries oldest first and clears the buffer
public class CircularStringBuffer {

    public String[] entries;
    public int writeIndex = 0;
    public int lastWritten = 0;
    public int readIndex = 0;
    public boolean wrapped = false;
    public boolean empty = true;

    public CircularStringBuffer() {
        writeIndex = 0;
        readIndex = 0;
        lastWritten = 0;
        entries = new String[11];
    }

    public void add(String value) {
        entries[writeIndex] = value;
        empty = false;
        lastWritten = writeIndex;

        if (wrapped) {
            wrapped = false;
            readIndex++;
        } else if (readIndex <= writeIndex) {
            // Here readIndex trails writeIndex by length - 2 slots. At writeIndex 10 this gives 1,
            // so after eleven adds drain returns slots 1 to 10, the ten newest values.
            int tentative = writeIndex + 1 - entries.length + 1;
            if (tentative >= 0) {
                readIndex = tentative;
            }
        } else {
            // The length terms cancel, leaving writeIndex + 2. For example, writing slot 1 after a
            // wrap sets readIndex to 3.
            readIndex = writeIndex + 1 + entries.length - entries.length + 1;
        }

        if (readIndex == entries.length) {
            readIndex = 0;
        }

        if (writeIndex == entries.length - 1) {
            writeIndex = 0;
            wrapped = true;
        } else {
            writeIndex++;
        }
    }

    public List<String> drain() {
        List<String> result = new ArrayList<>();
        if (empty) {
            return result;
        }

        if (readIndex < lastWritten) {
            for (int i = readIndex; i < lastWritten + 1; i++) {
                result.add(entries[i]);
            }
        } else if (readIndex > lastWritten) {
            // When the held range crosses the array end, the tail from readIndex is copied first
            // and then slots 0 to lastWritten, keeping oldest-first order.
            for (int i = readIndex; i < entries.length; i++) {
                result.add(entries[i]);
            }
            for (int i = 0; i < lastWritten + 1; i++) {
                result.add(entries[i]);
            }
        } else if (readIndex == 0 && lastWritten == 0) {
            // Both indices at 0 means exactly one add since the last drain.
            result.add(entries[0]);
        }

        // Without this reset, the next add would continue from stale positions and drain would
        // return entries from before this drain.
        writeIndex = 0;
        lastWritten = 0;
        readIndex = 0;
        wrapped = false;
        empty = true;
        return result;
    }
}
