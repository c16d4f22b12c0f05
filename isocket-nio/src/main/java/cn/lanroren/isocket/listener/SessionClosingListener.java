/*
 * Callback taking only a session, set through setSessionClosingListener.
 */
package cn.lanroren.isocket.listener;

import cn.lanroren.isocket.session.Session;

public interface SessionClosingListener {
    void run(Session session);
}
