/*
 * Runs a real AioServer on a free port with an IntegerProtocol chain and talks to it over a plain
 * blocking socket, checking replies and the events a proxy listener records. Each event goes to a
 * shared list that awaitEvent polls for about five seconds. The session seen in any event is kept,
 * so the test thread can write to it or close it. After each test the client and the server are
 * closed.
 */
package cn.lanroren.isocket;

import cn.lanroren.isocket.listener.SessionListener;
import cn.lanroren.isocket.processor.Processor;
import cn.lanroren.isocket.protocol.IntegerProtocol;
import cn.lanroren.isocket.protocol.Protocol;
import cn.lanroren.isocket.session.Session;
import cn.lanroren.isocket.session.SessionManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AioServerTest {

    /**
     * Each event as its name, followed by its last argument unless that is the session.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Set from server threads by the listener proxy and read by the test thread.
     */
    private volatile Session<?> session;

    private final Context<Integer> context = new Context<>();

    private AioServer<Integer> server;

    private Socket client;

    private DataOutputStream out;

    private DataInputStream in;

    /**
     * Call once per test, after any setting that Session reads only at creation, such as
     * readBuffSize.
     */
    private Context<Integer> start(Processor<Integer> processor, boolean compact) throws Exception {
        context.getProtocolList().add(new IntegerProtocol());
        context.setProcessor(processor);
        context.setUseCompactQueue(compact);
        // The one compact flag also picks a direct read buffer, so a single test covers both
        // options.
        context.setUseDirectBuffer(compact);
        // The proxy stands in for every SessionListener method, so each event is recorded without
        // a full listener class.
        context.setSessionListener((SessionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{SessionListener.class}, (proxy, method, args) -> {
                    Object last = args[args.length - 1];
                    if (last instanceof Session) {
                        session = (Session<?>) last;
                        events.add(method.getName());
                    } else {
                        events.add(method.getName() + " " + last);
                    }
                    return null;
                }));
        // Asks the OS for a free port and releases it before the server binds that port.
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        server = new AioServer<>(port, context);
        server.start();
        client = new Socket("127.0.0.1", port);
        // A blocking read fails after 5 s instead of hanging the test.
        client.setSoTimeout(5000);
        out = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));
        in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
        // Waiting here makes sure the session field is set before a test uses it.
        awaitEvent("onCreate");
        return context;
    }

    private static final Processor<Integer> PLUS_ONE = (s, data) -> {
        s.write(data + 1);
        return true;
    };

    @After
    public void stop() throws Exception {
        client.close();
        server.stop();
    }

    private void awaitEvent(String event) throws InterruptedException {
        // 500 tries of 10 ms each give roughly five seconds.
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            Thread.sleep(10);
        }
        assertTrue(event + " in " + events, events.contains(event));
    }

    private long count(String event) {
        return events.stream().filter(event::equals).count();
    }

    /**
     * Holding the session's lock keeps the first write's completion from sending more, so the
     * rest stay queued until the lock is left.
     */
    private void queueWrites(int count, boolean closeGracefully) {
        synchronized (session) {
            for (int i = 0; i < count; i++) {
                session.write(i);
            }
            if (closeGracefully) {
                // Closing while still holding the lock leaves writes queued, so the close takes
                // the graceful path and fires closing.
                SessionManager.close(session, false);
            }
        }
    }

    private void assertClosedOnceWhenClientCloses() throws Exception {
        client.close();
        awaitEvent("closed");
        // Gives a second, duplicate closed event time to appear before the count is checked.
        Thread.sleep(100);
        assertEquals(1, count("closed"));
    }

    private void assertReadsZeroTo(int count) throws IOException {
        for (int i = 0; i < count; i++) {
            assertEquals(i, in.readInt());
        }
    }

    @Test
    public void answersEachIntegerPlusOneInOrder() throws Exception {
        start(PLUS_ONE, false);
        // The chunks split ints across reads: 6 bytes decode 1 and keep 2 bytes, 7 more finish 2,
        // give 3 and leave 1 byte, and the last 3 finish 4, so the replies are 2 to 5.
        out.write(new byte[]{0, 0, 0, 1, 0, 0});
        out.flush();
        // Gives each chunk time to arrive as its own read.
        Thread.sleep(50);
        out.write(new byte[]{0, 2, 0, 0, 0, 3, 0});
        out.flush();
        Thread.sleep(50);
        out.write(new byte[]{0, 0, 4});
        out.flush();
        for (int expected = 2; expected <= 5; expected++) {
            assertEquals(expected, in.readInt());
        }
    }

    @Test
    public void listenerSeesEachEventAndFailedProcessingKeepsServing() throws Exception {
        RuntimeException boom = new IllegalStateException("boom");
        start((s, data) -> {
            // 0 returns false, which reports processFailed null; 1 throws, which reports
            // processFailed boom with no afterProcess; 7 is answered with 8.
            if (data == 1) {
                throw boom;
            }
            return data != 0 && PLUS_ONE.process(s, data);
        }, false);
        out.writeInt(0);
        out.writeInt(1);
        out.writeInt(7);
        out.flush();
        assertEquals(8, in.readInt());
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("readComplete ")));
        for (String event : new String[]{"beforeProcess 7", "afterProcess 7", "processSuccess 7",
                "writeComplete 4", "processFailed null", "processFailed " + boom}) {
            awaitEvent(event);
        }
        assertFalse(events.contains("afterProcess 1"));
        assertClosedOnceWhenClientCloses();
    }

    @Test
    public void gracefulCloseSendsQueuedWritesFirst() throws Exception {
        start(PLUS_ONE, false);
        // All 100 writes are queued, then a graceful close, so closing fires once and the client
        // still gets 0 to 99 before end of stream.
        queueWrites(100, true);
        assertEquals(1, count("closing"));
        assertReadsZeroTo(100);
        assertEquals(-1, in.read());
        assertClosedOnceWhenClientCloses();
    }

    @Test
    public void largeDirectReplyToASlowReaderIsSentWholeBeforeAGracefulClose() throws Exception {
        start(PLUS_ONE, false);
        // Encodes each reply as 8 MB of it in one direct buffer, more than the sockets hold while
        // the client doesn't read.
        context.getProtocolList().add(new Protocol<ByteBuffer, ByteBuffer>() {
            @Override
            public ByteBuffer decode(ByteBuffer buffer, Session<?> s) {
                return buffer;
            }

            @Override
            public ByteBuffer encode(ByteBuffer buffer, Session<?> s) {
                // 8 << 20 bytes hold 2 << 20 ints, which the loop below reads back.
                ByteBuffer reply = ByteBuffer.allocateDirect(8 << 20);
                while (reply.hasRemaining()) {
                    reply.putInt(buffer.getInt(0));
                }
                return reply;
            }
        });
        out.writeInt(6);
        out.flush();
        // Lets the large write start before the graceful close, so the close has to wait for it.
        Thread.sleep(200);
        SessionManager.close(session, false);
        for (int i = 0; i < 2 << 20; i++) {
            assertEquals(7, in.readInt());
        }
        assertEquals(-1, in.read());
    }

    @Test
    public void messageLongerThanTheReadBufferFailsTheReadAndClosesTheSession() throws Exception {
        // Set before start, because the read buffer is sized when the session is built; 2 bytes
        // fill up before a 4-byte int is complete, which fails the read.
        context.setReadBuffSize(2);
        start(PLUS_ONE, false);
        out.writeInt(1);
        out.flush();
        awaitEvent("closed");
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("readFailed ")));
    }

    @Test
    public void gracefulCloseWithNothingQueuedClosesOnce() throws Exception {
        start(PLUS_ONE, false);
        // With nothing queued and no write in flight, the graceful close closes at once and sends
        // no closing event.
        SessionManager.close(session, false);
        assertEquals(-1, in.read());
        Thread.sleep(100);
        assertEquals(1, count("closed"));
        assertEquals(0, count("closing"));
    }

    @Test
    public void writeWarnReportsQueueAboveLimit() throws Exception {
        // The limit is changed after start and still applies, because check reads it from the
        // Context each time.
        start(PLUS_ONE, false).setWriteWarnLimit(10);
        queueWrites(100, false);
        assertReadsZeroTo(100);
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("writeWarn ")
                && Integer.parseInt(e.substring(10)) > 10));
    }

    @Test
    public void compactQueueAndDirectBufferDeliverBurstInOrder() throws Exception {
        // One request makes the processor write 0 up to data - 1, so 100000 ints go through
        // default blocks of 1024 ints each.
        start((s, data) -> {
            for (int i = 0; i < data; i++) {
                s.write(i);
            }
            return true;
        }, true);
        out.writeInt(100000);
        out.flush();
        assertReadsZeroTo(100000);
    }
}
