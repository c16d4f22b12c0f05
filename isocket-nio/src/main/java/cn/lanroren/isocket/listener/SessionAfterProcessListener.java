/*
 * Callback taking a session and message, set through setSessionAfterProcessListener.
 */
package cn.lanroren.isocket.listener;

import cn.lanroren.isocket.session.Session;

public interface SessionAfterProcessListener {
    void run(Session session, Object msg);
}
