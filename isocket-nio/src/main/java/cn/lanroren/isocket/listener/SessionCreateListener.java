/*
 * Callback taking only a session, set through setSessionCreateListener.
 */
package cn.lanroren.isocket.listener;

import cn.lanroren.isocket.session.Session;

public interface SessionCreateListener {
    void run(Session session);
}
