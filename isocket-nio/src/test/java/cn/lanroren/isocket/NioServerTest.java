/*
 * Runs a real NioServer on a free local port against a plain blocking Socket client and checks
 * what the client receives and which session events fire. Each test builds a Context through
 * context(), whose listener records every callback as a string in events. start() then connects
 * and waits for "create", and awaitEvent polls the list because the server reports events on its
 * own schedule. The tests cover echoing, processor errors, read errors that close the session,
 * large replies with back pressure, graceful and immediate close, compact queues, ehcache storage
 * and refusing connections after stop.
 */
package cn.lanroren.isocket;

import cn.lanroren.isocket.cache.EhCacheService;
import cn.lanroren.isocket.listener.DefaultSessionListener;
import cn.lanroren.isocket.processor.Processor;
import cn.lanroren.isocket.protocol.ByteBufferProtocol;
import cn.lanroren.isocket.protocol.Protocol;
import cn.lanroren.isocket.session.Session;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.ehcache.CacheManager;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class NioServerTest {

    /**
     * Returning true is what makes the server report processSuccess; a processor that returns
     * false gets "processError processor return false" instead.
     */
    private static final Processor<ByteBuffer> ECHO = (session, request) -> {
        session.write(request);
        return true;
    };

    /**
     * Some megabytes, more than the sockets' buffers hold while the client doesn't read.
     */
    private static final byte[] BIG_REPLY = new byte[8 << 20];

    static {
        // The prime period 251 does not line up with the 65536-byte chunks: chunk 1 starts at
        // value 65536 % 251 = 25. A chunk that is lost, repeated or reordered therefore breaks
        // assertArrayEquals.
        for (int i = 0; i < BIG_REPLY.length; i++) {
            BIG_REPLY[i] = (byte) (i % 251);
        }
    }

    /**
     * The server adds to this list while the test thread reads it, so contains() needs a list that
     * can be iterated during concurrent adds.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Set by the create listener; volatile so the test thread sees the session once "create" has
     * been observed.
     */
    private volatile Session session;

    private NioServer server;

    private int port;

    private Socket client;

    private OutputStream out;

    private DataInputStream in;

    /**
     * The protocol sits at index 0, which the read-buffer test replaces, and a null processor is
     * allowed. Sizes are appended to the readComplete and limitWarn events, and exception messages
     * to the error events.
     */
    private Context context(Processor<ByteBuffer> processor) {
        Context context = new Context();
        context.getProtocolList().add(new ByteBufferProtocol());
        context.setProcessor(processor);
        DefaultSessionListener listener = new DefaultSessionListener();
        listener.setSessionCreateListener(s -> {
            session = s;
            events.add("create");
        });
        listener.setSessionReadCompleteListener((s, size) -> events.add("readComplete " + size));
        listener.setSessionReadErrorListener((s, buffer, e) -> events.add("readError " + e.getMessage()));
        listener.setSessionBeforeProcessListener((s, msg) -> events.add("beforeProcess"));
        listener.setSessionAfterProcessListener((s, msg) -> events.add("afterProcess"));
        listener.setSessionProcessSuccessListener((s, msg) -> events.add("processSuccess"));
        listener.setSessionProcessErrorListener((s, msg, e) -> events.add("processError " + e.getMessage()));
        listener.setSessionWriteCompleteListener((s, size) -> events.add("writeComplete"));
        listener.setSessionLimitWarnListener((s, size) -> events.add("limitWarn " + size));
        listener.setSessionClosingListener(s -> events.add("closing"));
        listener.setSessionClosedListener(s -> events.add("closed"));
        context.setSessionListener(listener);
        return context;
    }

    private void start(Context context) throws Exception {
        // Port 0 lets the OS choose a free port; the probe is closed so NioServer can bind it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        server = new NioServer(port, context);
        server.start();
        client = new Socket("127.0.0.1", port);
        // A reply that never comes fails with a SocketTimeoutException after 10 seconds instead of
        // hanging the test.
        client.setSoTimeout(10000);
        out = client.getOutputStream();
        in = new DataInputStream(client.getInputStream());
        // After this wait, session is set for the tests that use it directly.
        awaitEvent("create");
    }

    @After
    public void stop() throws Exception {
        client.close();
        server.stop();
    }

    /**
     * Polls at most 500 times at 10 ms, about 5 seconds. The match is exact, so "readComplete 1"
     * does not match "readComplete 12", and the failure message lists every event.
     */
    private void awaitEvent(String event) throws InterruptedException {
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            Thread.sleep(10);
        }
        assertTrue(event + " in " + events, events.contains(event));
    }

    private void send(String text) throws Exception {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * 8388608 / 65536 = 128 writes, each a buffer viewing the next 64 KiB slice of the shared
     * array.
     */
    private static void writeBigReply(Session session) {
        for (int offset = 0; offset < BIG_REPLY.length; offset += 65536) {
            session.write(ByteBuffer.wrap(BIG_REPLY, offset, 65536));
        }
    }

    /**
     * The 300 ms pause lets the server fill the socket buffers and keep the rest pending before
     * readFully drains all 8 MiB.
     */
    private void assertReadsBigReplySlowly() throws Exception {
        Thread.sleep(300);
        byte[] reply = new byte[BIG_REPLY.length];
        in.readFully(reply);
        assertArrayEquals(BIG_REPLY, reply);
    }

    @Test
    public void echoesTextSentInPieces() throws Exception {
        start(context(ECHO));
        String text = "hello, selector world";
        for (int i = 0; i < text.length(); i += 6) {
            send(text.substring(i, Math.min(i + 6, text.length())));
            Thread.sleep(30);
        }
        byte[] echoed = new byte[text.length()];
        in.readFully(echoed);
        assertEquals(text, new String(echoed, StandardCharsets.UTF_8));
    }

    @Test
    public void listenersSeeEachEventAndProcessErrors() throws Exception {
        // "f" makes the processor return false and "t" makes it throw "boom". Neither closes the
        // session, because "ok" is still echoed afterwards.
        start(context((s, request) -> {
            if (request.get(0) == 't') {
                throw new IllegalStateException("boom");
            }
            return request.get(0) != 'f' && ECHO.process(s, request);
        }));
        send("f");
        awaitEvent("processError processor return false");
        send("t");
        awaitEvent("processError boom");
        send("ok");
        assertEquals('o', in.read());
        assertEquals('k', in.read());
        // Each of these comes from a successful cycle; "readComplete 1" matches the one-byte
        // sends.
        for (String event : new String[]{"readComplete 1", "beforeProcess", "afterProcess", "processSuccess",
                "writeComplete"}) {
            awaitEvent(event);
        }
        // The server reads end of stream, which appears as "readComplete -1" by the time "closed"
        // is seen.
        client.close();
        awaitEvent("closed");
        assertTrue(events.contains("readComplete -1"));
    }

    @Test
    public void missingProcessorFailsTheFirstReadAndClosesTheSession() throws Exception {
        // With no processor the first read fails, the session closes, and the client sees end of
        // stream.
        start(context(null));
        send("x");
        awaitEvent("readError protocol or processor not config");
        awaitEvent("closed");
        assertEquals(-1, in.read());
    }

    @Test
    public void messageLongerThanTheReadBufferFailsTheReadAndClosesTheSession() throws Exception {
        Context context = context(ECHO);
        // Five bytes of "hello" fill the 4-byte buffer while the decoder returns null, so no room
        // is left for a message.
        context.setReadBuffSize(4);
        // Never finds a whole message, as with one longer than any read buffer.
        context.getProtocolList().set(0, new Protocol<ByteBuffer, ByteBuffer>() {
            @Override
            public ByteBuffer decode(ByteBuffer buffer, Session s) {
                return null;
            }

            @Override
            public ByteBuffer encode(ByteBuffer buffer, Session s) {
                return buffer;
            }
        });
        start(context);
        send("hello");
        awaitEvent("readError read buffer full, message longer than readBuffSize");
        awaitEvent("closed");
    }

    @Test
    public void largeReplyGoesOnThroughTheWriterAndWarnsAboveTheLimit() throws Exception {
        // Queuing 128 buffers exceeds the limit of 8, so a "limitWarn" event is expected;
        // substring(10) drops "limitWarn " and leaves the size, as in "limitWarn 9" → 9.
        Context context = context((s, request) -> {
            writeBigReply(s);
            return true;
        });
        context.setWriteWarnLimit(8);
        start(context);
        send("go");
        assertReadsBigReplySlowly();
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("limitWarn ")
                && Integer.parseInt(e.substring(10)) > 8));
    }

    @Test
    public void gracefulCloseSendsQueuedDataThenCloses() throws Exception {
        // close(false) comes after the whole reply is queued.
        start(context((s, request) -> {
            writeBigReply(s);
            s.close(false);
            return true;
        }));
        send("go");
        awaitEvent("closing");
        // The client has not read yet, so the pending data keeps the session in closing; "closed"
        // may only follow once the client has drained it and sees -1.
        assertFalse(events.contains("closed"));
        assertReadsBigReplySlowly();
        assertEquals(-1, in.read());
        awaitEvent("closed");
    }

    @Test
    public void closeNowClosesWithoutClosing() throws Exception {
        start(context(ECHO));
        // close() without an argument skips the closing phase, so the exact event list is just
        // create and closed.
        session.close();
        assertEquals(-1, in.read());
        assertEquals("[create, closed]", events.toString());
    }

    @Test
    public void compactQueueAndDirectBufferDeliverManySmallWritesInOrder() throws Exception {
        Context context = context((s, request) -> {
            for (int i = 0; i < 20000; i++) {
                // putInt(0, i) is absolute, leaving position 0 and limit 4, so each buffer is
                // ready to write without flip; 20000 of them are 80000 bytes, checked in order.
                s.write(ByteBuffer.allocate(4).putInt(0, i));
            }
            return true;
        });
        context.setUseCompactQueue(true);
        context.setUseDirectBuffer(true);
        start(context);
        send("go");
        for (int i = 0; i < 20000; i++) {
            assertEquals(i, in.readInt());
        }
    }

    @Test
    public void ehcacheHoldsTheSessionsWriteQueue() throws Exception {
        Context context = context(ECHO);
        // The ehcache write queue is kept in the cache manager named "isocket" and keyed by the
        // session object itself.
        context.setUseEhcache(true);
        start(context);
        Object queue = CacheManager.getCacheManager("isocket").getCache(EhCacheService.WRITE_QUEUE_CACHE)
                .get(session).getObjectValue();
        assertTrue(queue instanceof Queue);
    }

    @Test
    public void refusesConnectionsAfterStop() throws Exception {
        start(context(ECHO));
        server.stop();
        try {
            new Socket("127.0.0.1", port).close();
            fail("connected after stop");
        } catch (ConnectException expected) {
        }
    }
}
