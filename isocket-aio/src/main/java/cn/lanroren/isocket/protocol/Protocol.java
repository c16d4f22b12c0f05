package cn.lanroren.isocket.protocol;

import cn.lanroren.isocket.session.Session;

/**
 * Description: 协议处理接口
 */
public interface Protocol<L, H> {

    /**
     * @param lowerObj 前级处理的结果
     * @param session  会话对象
     * @return 已解码的数据
     */
    H decode(L lowerObj, Session<?> session);

    /**
     * @param higherObj 返回值
     * @param session   会话对象
     * @return 已编码的数据
     */
    L encode(H higherObj, Session<?> session);

}
