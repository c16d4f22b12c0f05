/*
 * Callback taking a session and a result, set through setSessionProcessSuccessListener.
 */
package cn.lanroren.isocket.listener;

import cn.lanroren.isocket.session.Session;

public interface SessionProcessSuccessListener {
    void run(Session session, Object result);
}
