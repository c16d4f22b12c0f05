/*
 * Callback taking only a session, set through setSessionClosedListener.
 */
package cn.lanroren.isocket.listener;

import cn.lanroren.isocket.session.Session;

public interface SessionClosedListener {
    void run(Session session);
}
