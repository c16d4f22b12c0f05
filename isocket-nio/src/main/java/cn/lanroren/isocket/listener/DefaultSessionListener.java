/*
 * Implements SessionListener by passing each session event to at most one callback per event, set
 * through its setter; an event with no callback does nothing. Setting a callback replaces the
 * earlier one, and setting null turns the event off. Callbacks run on whichever thread raises the
 * event, so a slow callback holds up that thread's reading, writing or processing.
 */
package cn.lanroren.isocket.listener;

import cn.lanroren.isocket.session.Session;

import java.nio.ByteBuffer;

/**
 * Keeps one listener per event, set through its setter; each event runs its listener when one is
 * set.
 */
public class DefaultSessionListener implements SessionListener {

    private SessionCreateListener sessionCreateListener;

    private SessionReadCompleteListener sessionReadCompleteListener;

    private SessionReadErrorListener sessionReadErrorListener;

    private SessionBeforeProcessListener sessionBeforeProcessListener;

    private SessionAfterProcessListener sessionAfterProcessListener;

    private SessionProcessSuccessListener sessionProcessSuccessListener;

    private SessionProcessErrorListener sessionProcessErrorListener;

    private SessionWriteErrorListener sessionWriteErrorListener;

    private SessionWriteCompleteListener sessionWriteCompleteListener;

    private SessionLimitWarnListener sessionLimitWarnListener;

    private SessionClosingListener sessionClosingListener;

    private SessionClosedListener sessionClosedListener;

    /**
     * NioServer calls this after the Session constructor returns, so the session has already asked
     * the Reader for reads.
     */
    @Override
    public void create(Session session) {
        if (sessionCreateListener != null) {
            sessionCreateListener.run(session);
        }
    }

    /**
     * length is the raw result of channel.read. It is 0 when nothing arrived and -1 when the peer
     * closed its side; on -1 the session is closed right after this returns.
     */
    @Override
    public void readComplete(Session session, int length) {
        if (sessionReadCompleteListener != null) {
            sessionReadCompleteListener.run(session, length);
        }
    }

    /**
     * msg is the session's own read buffer as the failure left it. This also receives the error
     * raised when a partial message fills the whole buffer, and the session is closed afterwards.
     */
    @Override
    public void readError(Session session, ByteBuffer msg, Throwable e) {
        if (sessionReadErrorListener != null) {
            sessionReadErrorListener.run(session, msg, e);
        }
    }

    /**
     * Runs on the Context executor, not the reading thread, with msg already decoded by the whole
     * protocol chain.
     */
    @Override
    public void beforeProcess(Session session, Object msg) {
        if (sessionBeforeProcessListener != null) {
            sessionBeforeProcessListener.run(session, msg);
        }
    }

    /**
     * Runs only when the processor returns without throwing, and then before processSuccess or
     * processError; if the processor throws, this is skipped.
     */
    @Override
    public void afterProcess(Session session, Object msg) {
        if (sessionAfterProcessListener != null) {
            sessionAfterProcessListener.run(session, msg);
        }
    }

    @Override
    public void processSuccess(Session session, Object msg) {
        if (sessionProcessSuccessListener != null) {
            sessionProcessSuccessListener.run(session, msg);
        }
    }

    /**
     * e is whatever the processor or a before/after callback threw, or a RuntimeException created
     * when the processor returned false.
     */
    @Override
    public void processError(Session session, Object msg, Throwable e) {
        if (sessionProcessErrorListener != null) {
            sessionProcessErrorListener.run(session, msg, e);
        }
    }

    /**
     * msg is the queue head that failed, possibly part-written; the session is closed after this
     * returns.
     */
    @Override
    public void writeError(Session session, ByteBuffer msg, Throwable e) {
        if (sessionWriteErrorListener != null) {
            sessionWriteErrorListener.run(session, msg, e);
        }
    }

    /**
     * length is only what the last channel.write returned, so a buffer sent over several writes
     * reports its final part, not its full size.
     */
    @Override
    public void writeComplete(Session session, int length) {
        if (sessionWriteCompleteListener != null) {
            sessionWriteCompleteListener.run(session, length);
        }
    }

    /**
     * size is the write queue's entry count, checked on every Session.write once above
     * writeWarnLimit. With the compact queue it counts blocks, not messages.
     */
    @Override
    public void limitWarn(Session session, int size) {
        if (sessionLimitWarnListener != null) {
            sessionLimitWarnListener.run(session, size);
        }
    }

    /**
     * Fires on close(false) while buffers are still queued; the channel stays open until the queue
     * drains.
     */
    @Override
    public void closing(Session session) {
        if (sessionClosingListener != null) {
            sessionClosingListener.run(session);
        }
    }

    /**
     * Fires after channel.close, from close(true) or from close(false) when nothing was queued.
     */
    @Override
    public void closed(Session session) {
        if (sessionClosedListener != null) {
            sessionClosedListener.run(session);
        }
    }

    @Override
    public void setSessionCreateListener(SessionCreateListener sessionCreateListener) {
        this.sessionCreateListener = sessionCreateListener;
    }

    @Override
    public void setSessionReadCompleteListener(SessionReadCompleteListener sessionReadCompleteListener) {
        this.sessionReadCompleteListener = sessionReadCompleteListener;
    }

    @Override
    public void setSessionReadErrorListener(SessionReadErrorListener sessionReadErrorListener) {
        this.sessionReadErrorListener = sessionReadErrorListener;
    }

    @Override
    public void setSessionBeforeProcessListener(SessionBeforeProcessListener sessionBeforeProcessListener) {
        this.sessionBeforeProcessListener = sessionBeforeProcessListener;
    }

    @Override
    public void setSessionAfterProcessListener(SessionAfterProcessListener sessionAfterProcessListener) {
        this.sessionAfterProcessListener = sessionAfterProcessListener;
    }

    @Override
    public void setSessionProcessSuccessListener(SessionProcessSuccessListener sessionProcessSuccessListener) {
        this.sessionProcessSuccessListener = sessionProcessSuccessListener;
    }

    @Override
    public void setSessionProcessErrorListener(SessionProcessErrorListener sessionProcessErrorListener) {
        this.sessionProcessErrorListener = sessionProcessErrorListener;
    }

    @Override
    public void setSessionWriteErrorListener(SessionWriteErrorListener sessionWriteErrorListener) {
        this.sessionWriteErrorListener = sessionWriteErrorListener;
    }

    @Override
    public void setSessionWriteCompleteListener(SessionWriteCompleteListener sessionWriteCompleteListener) {
        this.sessionWriteCompleteListener = sessionWriteCompleteListener;
    }

    @Override
    public void setSessionLimitWarnListener(SessionLimitWarnListener sessionLimitWarnListener) {
        this.sessionLimitWarnListener = sessionLimitWarnListener;
    }

    @Override
    public void setSessionClosingListener(SessionClosingListener sessionClosingListener) {
        this.sessionClosingListener = sessionClosingListener;
    }

    @Override
    public void setSessionClosedListener(SessionClosedListener sessionClosedListener) {
        this.sessionClosedListener = sessionClosedListener;
    }
}
