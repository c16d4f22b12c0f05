package cn.lanroren.isocket;

import cn.lanroren.isocket.session.Session;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the Context's Reader and Writer, accepts connections on a thread of its own and makes
 * each a Session.
 */
public class NioServer {

    private static final Logger logger = LoggerFactory.getLogger(NioServer.class);

    private int port;

    private Context context;

    private ServerSocketChannel serverChannel;

    private Thread acceptor;

    public NioServer(int port, Context context) {
        this.port = port;
        this.context = context;
    }

    public void start() throws IOException {
        new Thread(context.getReader()).start();
        new Thread(context.getWriter()).start();
        serverChannel = ServerSocketChannel.open();
        serverChannel.bind(new InetSocketAddress(port));
        acceptor = new Thread(this::accept, "isocket-nio-acceptor");
        acceptor.start();
        logger.info("nio server listen on port:{}", port);
    }

    private void accept() {
        while (serverChannel.isOpen()) {
            try {
                SocketChannel channel = serverChannel.accept();
                channel.configureBlocking(false);
                // Session's constructor doesn't notify create, so it is called here.
                Session session = new Session(channel, context);
                context.getSessionListener().create(session);
            } catch (IOException e) {
                logger.debug("accept stopped:", e);
            }
        }
    }

    public void stop() throws IOException, InterruptedException {
        serverChannel.close();
        // A channel closed while blocked in accept lets go of its socket only once that thread
        // leaves accept, so new connections are refused after the join.
        acceptor.join();
        context.getReader().close();
        context.getWriter().close();
        context.getExecutorService().shutdown();
    }
}
