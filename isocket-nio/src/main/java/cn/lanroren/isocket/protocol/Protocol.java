/*
 * Converts between low-level data L and high-level messages H, per session.
 */
package cn.lanroren.isocket.protocol;

import cn.lanroren.isocket.session.Session;

public interface Protocol<L, H> {

    H decode(L lowLevelData, Session session);

    L encode(H highLevelMsg, Session session);

}
