package cn.lanroren.isocket.session;

import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Gives each session its id and closes sessions.
 */
public class SessionManager {

    private static final AtomicLong SEQUENCE = new AtomicLong();

    /**
     * An id unique to each session of the process; equals, hashCode and the cache key rest on it.
     */
    public static String genId(SocketChannel channel) {
        return String.valueOf(SEQUENCE.incrementAndGet());
    }

    /**
     * Closes the session at once.
     */
    public static void close(Session session) {
        session.close();
    }
}
