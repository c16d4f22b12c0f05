/*
 * Callback taking a session and a size, set through setSessionReadCompleteListener.
 */
package cn.lanroren.isocket.listener;

import cn.lanroren.isocket.session.Session;

public interface SessionReadCompleteListener {
    void run(Session session, int size);
}
