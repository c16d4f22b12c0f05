/*
 * Handles one request of type T for a session, returning a boolean.
 */
package cn.lanroren.isocket.processor;

import cn.lanroren.isocket.session.Session;

public interface Processor<T> {
    boolean process(Session session, T request);
}
