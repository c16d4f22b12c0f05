package cn.lanroren.isocket.session;

import java.nio.channels.AsynchronousSocketChannel;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Description: session id 生成与关闭
 */
public class SessionManager {

    private static final AtomicLong SEQUENCE = new AtomicLong();

    /**
     * @return an id unique to each session of this process
     */
    public static String genId(AsynchronousSocketChannel channel) {
        return String.valueOf(SEQUENCE.incrementAndGet());
    }

    /**
     * Closes the session at once.
     */
    public static void close(Session<?> session) {
        session.close();
    }

    /**
     * @param withNow false closes gracefully: status CLOSING, the closing event, queued writes still sent
     */
    public static void close(Session<?> session, boolean withNow) {
        session.close(withNow);
    }
}
