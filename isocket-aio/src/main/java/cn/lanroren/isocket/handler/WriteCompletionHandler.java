package cn.lanroren.isocket.handler;

import cn.lanroren.isocket.session.Session;
import cn.lanroren.isocket.session.SessionManager;
import cn.lanroren.isocket.util.BufferUtil;

import java.nio.ByteBuffer;
import java.nio.channels.CompletionHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: 写数据的CompletionHandler
 */
public class WriteCompletionHandler<T> implements CompletionHandler<Integer, ByteBuffer> {

    private static final Logger logger = LoggerFactory.getLogger(WriteCompletionHandler.class);

    private Session<T> session;

    public WriteCompletionHandler(Session<T> session) {
        this.session = session;
    }

    @Override
    public void completed(Integer result, ByteBuffer byteBuffer) {
        logger.debug("write completed:{}", result);
        session.getContext().getSessionListener().writeComplete(session, result);
        // The socket may take only part of the buffer; the rest goes out before any other buffer.
        if (byteBuffer.hasRemaining()) {
            session.continueWrite(byteBuffer);
            return;
        }
        // Freed only now: a direct buffer's memory is read until its last byte is written.
        BufferUtil.free(byteBuffer);
        // writeNext clears the write lock and sends the next queued buffer, so each completed
        // write starts at most one more.
        session.writeNext();
    }

    @Override
    public void failed(Throwable throwable, ByteBuffer byteBuffer) {
        logger.error("aio write fail:", throwable);
        try {
            // The listener sees the failed buffer before the session is closed. Exceptions from
            // either call are only logged at debug level.
            session.getContext().getSessionListener().writeFailed(session, byteBuffer, throwable);
            SessionManager.close(session);
        } catch (Exception e) {
            logger.debug("failed process error!", e);
        }
    }
}
