/*
 * Logs each session event at debug level with the session id and does nothing else, so replacing
 * it changes no session behaviour.
 */
package cn.lanroren.isocket.listener;

import cn.lanroren.isocket.session.Session;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: 默认的session监听, 在debug级别记录每个事件
 */
public class DefaultSessionListener implements SessionListener {

    private static final Logger logger = LoggerFactory.getLogger(DefaultSessionListener.class);

    @Override
    public void onCreate(Session<?> session) {
        // By this point the session's first read has already been issued.
        logger.debug("session:{} create", session.getSessionID());
    }

    @Override
    public void readComplete(Session<?> session, int result) {
        logger.debug("session:{} read complete:{}", session.getSessionID(), result);
    }

    @Override
    public void readFailed(Session<?> session, ByteBuffer byteBuffer, Throwable throwable) {
        // The throwable is passed as the extra last argument, which SLF4J logs as a stack trace
        // rather than as a placeholder value.
        logger.debug("session:{} read failed", session.getSessionID(), throwable);
    }

    @Override
    public void beforeProcess(Session<?> session, Object data) {
        logger.debug("session:{} before process:{}", session.getSessionID(), data);
    }

    @Override
    public void afterProcess(Session<?> session, Object data) {
        logger.debug("session:{} after process:{}", session.getSessionID(), data);
    }

    @Override
    public void processSuccess(Session<?> session, Object data) {
        logger.debug("session:{} process success:{}", session.getSessionID(), data);
    }

    @Override
    public void processFailed(Session<?> session, Object data, Throwable e) {
        // data fills the placeholder and e goes out as the exception; e is null when process
        // returned false instead of throwing.
        logger.debug("session:{} process failed:{}", session.getSessionID(), data, e);
    }

    @Override
    public void writeFailed(Session<?> session, ByteBuffer byteBuffer, Throwable throwable) {
        logger.debug("session:{} write failed", session.getSessionID(), throwable);
    }

    /**
     * result is the count from one channel write; one encoded int gives 4 in the tests.
     */
    @Override
    public void writeComplete(Session<?> session, int result) {
        logger.debug("session:{} write complete:{}", session.getSessionID(), result);
    }

    /**
     * cacheSize counts queued buffers, not bytes, and is reported only above writeWarnLimit.
     */
    @Override
    public void writeWarn(Session<?> session, int cacheSize) {
        logger.debug("session:{} write warn, cache size:{}", session.getSessionID(), cacheSize);
    }

    /**
     * Sent only by a graceful close that still has writes queued or in flight; closed follows once
     * they drain.
     */
    @Override
    public void closing(Session<?> session) {
        logger.debug("session:{} closing", session.getSessionID());
    }

    @Override
    public void closed(Session<?> session) {
        logger.debug("session:{} closed", session.getSessionID());
    }
}
