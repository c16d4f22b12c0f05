/*
 * Callback taking a session, buffer and error, set through setSessionWriteErrorListener.
 */
package cn.lanroren.isocket.listener;

import cn.lanroren.isocket.session.Session;

import java.nio.ByteBuffer;

public interface SessionWriteErrorListener {
    void run(Session session, ByteBuffer buffer, Throwable e);
}
