/*
 * Runs an AIO server on the port in args[0]. Each integer decoded by IntegerProtocol is written
 * back plus one.
 */
package cn.lanroren.isocket.example;

import cn.lanroren.isocket.AioServer;
import cn.lanroren.isocket.Context;
import cn.lanroren.isocket.protocol.IntegerProtocol;

/**
 * Description: 示例, 把收到的每个4字节整数加一后写回. 参数: 端口
 */
public class PlusOneServer {

    public static void main(String[] args) throws Exception {
        Context<Integer> context = new Context<>();
        context.getProtocolList().add(new IntegerProtocol());
        context.setProcessor((session, data) -> {
            session.write(data + 1);
            return true;
        });
        new AioServer<>(Integer.parseInt(args[0]), context).start();
        // join on the current thread never returns, which keeps main alive after start.
        Thread.currentThread().join();
    }
}
