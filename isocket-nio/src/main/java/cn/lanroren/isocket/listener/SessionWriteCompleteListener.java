/*
 * Callback taking a session and a size, set through setSessionWriteCompleteListener.
 */
package cn.lanroren.isocket.listener;

import cn.lanroren.isocket.session.Session;

public interface SessionWriteCompleteListener {
    void run(Session session, int size);
}
