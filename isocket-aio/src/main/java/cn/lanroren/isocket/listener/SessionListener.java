/*
 * Callbacks a session fires at each stage of its life: creation, each read and write completing or
 * failing, the steps around processing every decoded message, a warning when queued writes pile
 * up, and closing and closed.
 */
package cn.lanroren.isocket.listener;

import cn.lanroren.isocket.session.Session;

import java.nio.ByteBuffer;

/**
 * Description: session 监听
 */
public interface SessionListener {

    void onCreate(Session<?> session);

    void readComplete(Session<?> session, int result);

    void readFailed(Session<?> session, ByteBuffer byteBuffer, Throwable throwable);

    void beforeProcess(Session<?> session, Object data);

    void afterProcess(Session<?> session, Object data);

    void processSuccess(Session<?> session, Object data);

    void processFailed(Session<?> session, Object data, Throwable e);

    void writeFailed(Session<?> session, ByteBuffer byteBuffer, Throwable throwable);

    void writeComplete(Session<?> session, int result);

    /**
     * cacheSize is the number of buffers in the session's write queue when it exceeds the
     * context's warn limit.
     */
    void writeWarn(Session<?> session, int cacheSize);

    void closing(Session<?> session);

    void closed(Session<?> session);

}
