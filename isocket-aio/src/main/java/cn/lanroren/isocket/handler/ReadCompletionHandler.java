/*
 * Drives each session's read loop, one handler per session, with the session's read buffer as the
 * attachment. On completion it reports the byte count, then either closes the session at end of
 * stream or decodes what is buffered and issues the next read. On failure it reports readFailed
 * and closes at once; processReadBuffer also calls failed itself when the buffer fills without a
 * whole message.
 */
package cn.lanroren.isocket.handler;

import cn.lanroren.isocket.session.Session;
import cn.lanroren.isocket.session.SessionManager;

import java.nio.ByteBuffer;
import java.nio.channels.CompletionHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: 读数据的CompletionHandler
 */
public class ReadCompletionHandler<T> implements CompletionHandler<Integer, ByteBuffer> {

    private static final Logger logger = LoggerFactory.getLogger(ReadCompletionHandler.class);

    private Session<T> session;

    public ReadCompletionHandler(Session<T> session) {
        this.session = session;
    }

    @Override
    public void completed(Integer result, ByteBuffer byteBuffer) {
        logger.debug("read completed:{}", result);
        session.getContext().getSessionListener().readComplete(session, result);
        // -1 means the peer closed its side.
        if (result == -1) {
            SessionManager.close(session);
            return;
        }
        // Must run before readNext: it flips the buffer, then compacts it back into fill mode, and
        // the next read writes into that same buffer.
        session.processReadBuffer();
        session.readNext();
    }

    @Override
    public void failed(Throwable throwable, ByteBuffer byteBuffer) {
        logger.error("aio read fail:", throwable);
        // A listener or close exception is caught here so that it does not escape the completion
        // handler.
        try {
            session.getContext().getSessionListener().readFailed(session, byteBuffer, throwable);
            SessionManager.close(session);
        } catch (Exception e) {
            logger.debug("failed process error!", e);
        }
    }
}
