/*
 * Wraps a response body source so that each chunk read from it is also copied into a cache body
 * sink. Reaching end of stream closes the sink, while a read failure or an early close aborts the
 * cache request. The closed flag is shared by read() and close(), so the sink close or the abort
 * happens at most once per instance.
 */
package app.io.stream;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.internal.cache.CacheInterceptor;
import okhttp3.internal.cache.CacheRequest;
import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Source;
import okio.Timeout;

public class CacheWritingSource implements Source {
    /**
     * Set once the sink has been closed or the cache request aborted. read() and close() both
     * check it, so whichever finishes first decides the outcome.
     */
    public boolean closed;
    public final BufferedSource source;
    public final CacheRequest cacheRequest;
    public final BufferedSink sink;

    public CacheWritingSource(
            CacheInterceptor cacheEditor,
            BufferedSource source,
            CacheRequest cacheRequest,
            BufferedSink sink) {
        this.source = source;
        this.cacheRequest = cacheRequest;
        this.sink = sink;
    }

    @Override
    public long read(Buffer buffer, long byteCount) throws IOException {
        long bytesRead;
        try {
            bytesRead = source.read(buffer, byteCount);
        } catch (IOException e) {
            if (!closed) {
                closed = true;
                cacheRequest.abort();
            }
            throw e;
        }

        // Past this check bytesRead is positive, and source.read appended those bytes at the end
        // of buffer. The copy below therefore starts at buffer.size() - bytesRead: a buffer
        // holding 10 bytes that gains 5 copies from offset 10, length 5.
        if (bytesRead == -1) {
            if (!closed) {
                closed = true;
                sink.close();
            }
            return -1;
        }

        // Copy the bytes just read into the cache body
        buffer.copyTo(sink.buffer(), buffer.size() - bytesRead, bytesRead);
        // Only full segments are pushed on to the underlying sink; a partial tail stays buffered
        // in sink until it fills or the sink is closed.
        sink.emitCompleteSegments();
        return bytesRead;
    }

    @Override
    public Timeout timeout() {
        return source.timeout();
    }

    @Override
    public void close() throws IOException {
        // discard drains the rest of the body through read() for up to 100 ms. If it reaches the
        // end, read() has already set closed and closed the sink. If it does not, the body is
        // incomplete and the cache request is aborted.
        if (!closed && !okhttp3.internal.Util.discard(this, 100, TimeUnit.MILLISECONDS)) {
            closed = true;
            cacheRequest.abort();
        }
        source.close();
    }
}
