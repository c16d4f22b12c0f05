/*
 * Builds a Context with ByteBufferProtocol and a processor that writes each request back and
 * returns true. It then starts a NioServer on the port parsed from args[0].
 */
package cn.lanroren.isocket.example;

import cn.lanroren.isocket.Context;
import cn.lanroren.isocket.NioServer;
import cn.lanroren.isocket.processor.Processor;
import cn.lanroren.isocket.protocol.ByteBufferProtocol;

import java.nio.ByteBuffer;

/**
 * Example: an echo server that writes back each ByteBuffer it gets. Argument: the port.
 */
public class EchoServer {

    public static void main(String[] args) throws Exception {
        Context context = new Context();
        context.getProtocolList().add(new ByteBufferProtocol());
        Processor<ByteBuffer> echo = (session, request) -> {
            session.write(request);
            return true;
        };
        context.setProcessor(echo);
        // A missing argument throws ArrayIndexOutOfBoundsException and a non-numeric one
        // NumberFormatException, before any server exists.
        new NioServer(Integer.parseInt(args[0]), context).start();
    }
}
