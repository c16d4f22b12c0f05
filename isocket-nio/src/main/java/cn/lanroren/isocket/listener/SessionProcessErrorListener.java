/*
 * Callback taking a session, message and error, set through setSessionProcessErrorListener.
 */
package cn.lanroren.isocket.listener;

import cn.lanroren.isocket.session.Session;

public interface SessionProcessErrorListener {
    void run(Session session, Object msg, Throwable e);
}
