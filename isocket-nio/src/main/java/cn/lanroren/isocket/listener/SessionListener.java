/*
 * Declares the session event hooks together with one setter per hook for a single-method callback.
 * There are twelve event methods and twelve setters, and each setter's callback has a run method
 * whose parameters match its event method. For example, readError and SessionReadErrorListener.run
 * both take a session, a ByteBuffer and a Throwable. Closing and closed are separate hooks, as are
 * beforeProcess and afterProcess, so an implementation can act on both sides of a step.
 */
package cn.lanroren.isocket.listener;

import cn.lanroren.isocket.session.Session;

import java.nio.ByteBuffer;

public interface SessionListener {

    void create(Session session);

    void readComplete(Session session, int length);

    /**
     * Gets the buffer involved in the failed read and the thrown error.
     */
    void readError(Session session, ByteBuffer msg, Throwable e);

    void beforeProcess(Session session, Object msg);

    void afterProcess(Session session, Object msg);

    void processSuccess(Session session, Object msg);

    void processError(Session session, Object msg, Throwable e);

    /**
     * Gets the buffer involved in the failed write and the thrown error.
     */
    void writeError(Session session, ByteBuffer msg, Throwable e);

    void writeComplete(Session session, int length);

    void limitWarn(Session session, int size);

    void closing(Session session);

    void closed(Session session);

    void setSessionCreateListener(SessionCreateListener sessionCreateListener);

    void setSessionReadCompleteListener(SessionReadCompleteListener sessionReadCompleteListener);

    void setSessionReadErrorListener(SessionReadErrorListener sessionReadErrorListener);

    void setSessionBeforeProcessListener(SessionBeforeProcessListener sessionBeforeProcessListener);

    void setSessionProcessSuccessListener(SessionProcessSuccessListener sessionProcessSuccessListener);

    void setSessionProcessErrorListener(SessionProcessErrorListener sessionProcessErrorListener);

    void setSessionAfterProcessListener(SessionAfterProcessListener sessionAfterProcessListener);

    void setSessionWriteCompleteListener(SessionWriteCompleteListener sessionWriteCompleteListener);

    void setSessionWriteErrorListener(SessionWriteErrorListener sessionWriteErrorListener);

    void setSessionLimitWarnListener(SessionLimitWarnListener sessionLimitWarnListener);

    void setSessionClosingListener(SessionClosingListener sessionClosingListener);

    void setSessionClosedListener(SessionClosedListener sessionClosedListener);
}
