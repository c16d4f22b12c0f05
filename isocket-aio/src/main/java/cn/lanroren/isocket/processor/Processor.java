/*
 * Handles one decoded message of a session and reports success.
 */
package cn.lanroren.isocket.processor;

import cn.lanroren.isocket.session.Session;

/**
 * Description: 数据处理接口
 */
public interface Processor<T> {

    boolean process(Session<T> session, T data);

}
