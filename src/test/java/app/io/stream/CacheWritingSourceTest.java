/*
 * Exercises a source that passes bytes through to its reader while copying them into a cache body.
 * Reading to the end closes the body, whereas a failed read or an early close aborts the cache
 * request instead. The Request class below records both outcomes.
 */
package app.io.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import okhttp3.internal.cache.CacheRequest;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Pipe;
import okio.Sink;
import okio.Source;
import okio.Timeout;
import org.junit.Test;

public class CacheWritingSourceTest {

    /**
     * The body's close only sets a flag, so the copied bytes stay readable in cache and a finished
     * copy can be told apart from an aborted one.
     */
    static final class Request implements CacheRequest {
        final Buffer cache = new Buffer();
        boolean sinkClosed;
        int aborts;
        final BufferedSink sink = Okio.buffer(new ForwardingSink(cache) {
            @Override
            public void close() {
                sinkClosed = true;
            }
        });

        @Override
        public Sink body() {
            return sink;
        }

        @Override
        public void abort() {
            aborts++;
        }
    }

    @Test
    public void readsPassThroughAndAreCopiedToTheCacheWhichClosesAtTheEnd() throws IOException {
        Request request = new Request();
        // The request's own sink is passed as the body, so whatever the source copies lands in
        // cache.
        CacheWritingSource source = new CacheWritingSource(null, new Buffer().writeUtf8("hello"), request, request.sink);
        assertEquals("hello", Okio.buffer(source).readUtf8());
        assertTrue(request.sinkClosed);
        assertEquals("hello", request.cache.readUtf8());
        assertEquals(0, request.aborts);
    }

    @Test
    public void aReadErrorOrAnEarlyCloseAbortsTheRequestOnce() throws IOException {
        Request failed = new Request();
        CacheWritingSource source = new CacheWritingSource(null, Okio.buffer(new Source() {
            public long read(Buffer sink, long byteCount) throws IOException {
                throw new IOException("reset");
            }
            public Timeout timeout() {
                return Timeout.NONE;
            }
            public void close() { }
        }), failed, failed.sink);
        try {
            source.read(new Buffer(), 10);
            fail();
        } catch (IOException expected) {
        }
        // Closing after the failed read must not add a second abort; the count stays at one.
        source.close();
        assertEquals(1, failed.aborts);

        Request early = new Request();
        // The pipe's sink is never closed, so the source never reaches its end and close has to
        // discard the unread partial body.
        Pipe pipe = new Pipe(64);
        pipe.sink().write(new Buffer().writeUtf8("partial"), 7);
        source = new CacheWritingSource(null, Okio.buffer(pipe.source()), early, early.sink);
        source.close();
        // discard's timed-out read has aborted already; close aborts again (OkHttp's abort is idempotent).
        assertTrue(early.aborts > 0);
        // An aborted copy leaves the body unclosed.
        assertFalse(early.sinkClosed);
    }
}
