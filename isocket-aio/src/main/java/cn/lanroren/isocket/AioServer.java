/*
 * Opens a listening channel on the configured port and turns each accepted connection into a
 * Session built from the one shared Context. The accept handler starts the next accept before it
 * builds the session, so a new connection can be accepted while the previous session is still
 * being set up. start must run before stop, because stop closes the channel that start opens.
 */
package cn.lanroren.isocket;

import cn.lanroren.isocket.session.Session;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: aio服务端, 每个接入的连接成为一个Session
 */
public class AioServer<T> {

    private static final Logger logger = LoggerFactory.getLogger(AioServer.class);

    private int port;

    private Context<T> context;

    private AsynchronousServerSocketChannel serverChannel;

    public AioServer(int port, Context<T> context) {
        this.port = port;
        this.context = context;
    }

    public void start() throws IOException {
        // InetSocketAddress(port) binds the wildcard address, and port 0 would pick any free port.
        serverChannel = AsynchronousServerSocketChannel.open().bind(new InetSocketAddress(port));
        serverChannel.accept(null, new CompletionHandler<AsynchronousSocketChannel, Void>() {
            @Override
            public void completed(AsynchronousSocketChannel channel, Void attachment) {
                // Accepting goes on first, so a failing session doesn't stop the server.
                serverChannel.accept(null, this);
                // The Session starts reading and notifies onCreate itself.
                new Session<T>(channel, context);
            }

            @Override
            public void failed(Throwable throwable, Void attachment) {
                // Closing the channel in stop usually ends the pending accept here. No new accept
                // is issued, so accepting stops for good.
                logger.debug("accept stopped:", throwable);
            }
        });
        logger.info("aio server listen on port:{}", port);
    }

    public void stop() throws IOException {
        // Throws NullPointerException if start was never called, because serverChannel is still
        // null.
        serverChannel.close();
    }
}
