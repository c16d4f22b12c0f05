/*
 * Callback taking a session and a size, set through setSessionLimitWarnListener.
 */
package cn.lanroren.isocket.listener;

import cn.lanroren.isocket.session.Session;

public interface SessionLimitWarnListener {
    void run(Session session, int size);
}
