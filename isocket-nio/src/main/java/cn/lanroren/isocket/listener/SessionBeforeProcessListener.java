/*
 * Callback taking a session and message, set through setSessionBeforeProcessListener.
 */
package cn.lanroren.isocket.listener;

import cn.lanroren.isocket.session.Session;

public interface SessionBeforeProcessListener {
    void run(Session session, Object msg);
}
