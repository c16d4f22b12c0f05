/*
 * Wraps one socket channel as a connection that reads bytes into its own buffer and decodes them
 * through the context's protocol list into messages. Each message is run by the configured
 * processor on the executor. Outgoing objects are encoded through the same list into ByteBuffers,
 * queued, and written to the channel by whichever thread gets the write semaphore. Between steps
 * the session hands itself back to the context's Reader (readWait) or Writer (writeWait), and
 * pending writes take priority over reads. Closing is either immediate or put off until the write
 * queue drains, and listener callbacks report each stage.
 */
package cn.lanroren.isocket.session;

import cn.lanroren.isocket.Context;
import cn.lanroren.isocket.cache.EhCacheService;
import cn.lanroren.isocket.protocol.Protocol;
import cn.lanroren.isocket.util.BufferUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

import net.sf.ehcache.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Session {

    private static final Logger logger = LoggerFactory.getLogger(Session.class);
    private String sessionId;
    private Context context;
    private SocketChannel channel;
    private ByteBuffer readBuffer;
    private InetSocketAddress localAddress;
    private InetSocketAddress remoteAddress;
    private Map<String, Object> sessionMap = new HashMap<String, Object>();
    /**
     * One permit: only the thread whose tryAcquire succeeds in writeBuffer writes to the channel,
     * and any other caller returns at once without waiting.
     */
    public Semaphore writeLock = new Semaphore(1);
    /**
     * Encoded buffers waiting to be sent; the head is removed only once fully written, so a
     * partial write resumes from that buffer's position.
     */
    private Queue<ByteBuffer> writeCacheQueue;
    private EhCacheService ehCache = null;
    /**
     * Set by close(false); writeBuffer then closes the session once the queue is empty.
     */
    private volatile boolean needClose = false;

    /**
     * Static, so it counts fully written buffers across all sessions; it only appears in a trace
     * log.
     */
    private static volatile int count = 0;

    /**
     * A null channel throws, but any other failure during setup is only logged, so the object is
     * still returned.
     */
    public Session(SocketChannel channel, Context context) {
        if (channel == null) {
            throw new RuntimeException("channel can't be null.");
        }
        this.channel = channel;
        this.context = context;
        try {
            sessionId = SessionManager.genId(channel);
            if (context.isUseCompactQueue()) {
                // Only sizes above 100 are passed on; for example 50 falls back to the queue's
                // no-argument constructor.
                if(context.getCompactBuffSize()>100){
                    writeCacheQueue = new CompactBufferQueue(context.getCompactBuffSize());
                }else{
                    writeCacheQueue = new CompactBufferQueue();
                }
            } else {
                writeCacheQueue = new ConcurrentLinkedQueue<>();
            }
            if (context.isUseEhcache()) {
                logger.info("use ehcache.");
                ehCache = EhCacheService.getInstance(context.getEhCacheConfig());
                // The session itself is the cache key and its write queue the value.
                ehCache.put(new Element(this, writeCacheQueue));
            }
            // Allocated before readWait so the buffer exists when the Reader first calls
            // readBuffer.
            readBuffer = BufferUtil.allocate(context.getReadBuffSize(), context.isUseDirectBuffer());
            logger.trace("initSelectionKey");
            context.getReader().readWait(this);
            logger.trace("initSelectionKey complete.");
        } catch (Exception e) {
            logger.error("create session error!", e);
        }
    }

    /**
     * 循环读取buffer
     */
    public void readNext() {
        // Pending writes are flushed before the session waits for more input, so replies are not
        // held back behind reads.
        if (context.getProtocolList().isEmpty() || context.getProcessor() == null) {
            throw new RuntimeException("protocol or processor not config");
        }
        if (!writeCacheQueue.isEmpty()) {// 如果队列有数据，先写
            writeWait();
        } else {
            logger.trace("readNext writeCacheQueue empty.");
            readWait();
        }
    }

    private void check() {
        // Runs on every write, so the listener is called each time the queue is over the limit;
        // with a limit of 100, queue sizes 101, 102 and so on each trigger limitWarn.
        int size = writeCacheQueue.size();
        if (size > context.getWriteWarnLimit()) {
            context.getSessionListener().limitWarn(this, size);
        }
    }

    public void close() {
        close(true);
    }

    public void close(boolean force) {
        // With nothing left to send there is no reason to wait, so a graceful close becomes
        // immediate.
        if (writeCacheQueue.isEmpty()) {
            force = true;
        }
        if (force) {
            try {
                if (channel.isOpen()) {
                    channel.socket().getOutputStream().flush();
                }
                channel.close();
            } catch (IOException e) {
                logger.error("close session exception", e);
            }
            // Called even when flush or close threw an IOException.
            context.getSessionListener().closed(this);
        } else {
            needClose = true;
            // The actual close happens later, through SessionManager.close, once writeBuffer has
            // emptied the queue.
            context.getSessionListener().closing(this);
        }
    }

    public void readBuffer() {

        try {
            if (!channel.isOpen()) {
                logger.trace("readBuffer not open");
                return;
            }
            // Non-blocking read that appends to whatever partial message is already in the buffer;
            // -1 means the peer ended the stream.
            int read = channel.read(readBuffer);

            logger.trace("read length:{}", read);
            // Called with the raw count, including -1 and 0.
            context.getSessionListener().readComplete(this, read);
            if (read == -1) {
                logger.trace("session:{} read complete.length:{}", getSessionID(), read);
                SessionManager.close(this);
            } else {
                processReadBuffer();
            }
        } catch (Exception e) {
            // Any read or decode error, including the full-buffer case, goes to readError and then
            // closes the session.
            logger.error("readBuffer error:{}", e.getMessage());
            context.getSessionListener().readError(this, readBuffer, e);
            SessionManager.close(this);
        }
    }

    private void processReadBuffer() {
        if (context.getProtocolList().isEmpty() || context.getProcessor() == null) {
            throw new RuntimeException("protocol or processor not config");
        }
        // Switches the buffer from filling to draining so decode sees the bytes read so far.
        readBuffer.flip();
        while (true) {
            final Object finalDataEntry = decode(readBuffer);
            if (finalDataEntry == null) {
                logger.trace("break decode.");
                // Moves undecoded bytes to the front and returns the buffer to filling mode, so
                // the next read appends after them.
                readBuffer.compact();
                // A full buffer with no whole message in it leaves no room to read the rest.
                if (!readBuffer.hasRemaining()) {
                    throw new RuntimeException("read buffer full, message longer than readBuffSize");
                }
                break;
            } else {
                // Messages are submitted in decode order but run on the executor, so their
                // processing may overlap or finish out of order.
                context.getExecutorService().submit(new Runnable() {
                    public void run() {
                        try {
                            context.getSessionListener().beforeProcess(Session.this, finalDataEntry);
                            // If process throws, afterProcess is skipped and only processError is
                            // reported.
                            boolean success = context.getProcessor().process(Session.this, finalDataEntry);
                            context.getSessionListener().afterProcess(Session.this, finalDataEntry);
                            if (success) {
                                context.getSessionListener().processSuccess(Session.this, finalDataEntry);
                            } else {//返回false 算处理失败
                                context.getSessionListener().processError(Session.this, finalDataEntry, new RuntimeException("processor return false"));
                            }
                        } catch (Exception e) {
                            logger.error("nio process fail:", e);
                            context.getSessionListener().processError(Session.this, finalDataEntry, e);
                        }

                    }
                });
            }
        }
        // Re-registers the session for writing or reading once decoding stops.
        readNext();
    }


    /**
     * 读取数据. 可以在附着对象中设置,读取中间状态,避免重头读取.
     *
     * @param buffer
     * @return null when continue read
     */
    private Object decode(ByteBuffer buffer) {
        List<Protocol> protocolList = context.getProtocolList();
        Object result = buffer;
        // Protocols run from last to first; with a list [A, B], B decodes the raw buffer and A
        // decodes B's result. A null from any of them means more bytes are needed.
        for (int i = protocolList.size() - 1; i >= 0; i--) {
            result = protocolList.get(i).decode(result, this);
            if (result == null) {
                return null;
            }
        }
        return result;
    }


    private ByteBuffer encode(Object data) {
        if (data == null) {
            throw new RuntimeException("data can't be null.");
        }
        List<Protocol> protocolList = context.getProtocolList();
        Object result = data;
        // The mirror of decode: with [A, B], A encodes the object and B encodes A's output, so the
        // last protocol must produce the ByteBuffer.
        for (int i = 0; i < protocolList.size(); i++) {
            result = protocolList.get(i).encode(result, this);
        }
        if (result instanceof ByteBuffer) {
            return (ByteBuffer) result;
        } else {
            throw new RuntimeException("last protocol must encode to ByteBuffer,please check protocol chain.");
        }
    }

    public void write(Object data) {
        // Encoding runs on the caller's thread, before the buffer is queued.
        ByteBuffer buffer = encode(data);
        writeCacheQueue.add(buffer);
        check();
        // If another thread holds writeLock this returns at once, and that thread's finally block
        // picks up the new buffer.
        writeBuffer();
    }

    private void writeWait() {
        context.getWriter().writeWait(this);
    }

    public String getSessionID() {
        return sessionId;
    }


    public Context getContext() {
        return context;
    }

    public InetSocketAddress getLocalAddress() {
        // Cached after the first success; on failure the error is logged, null is returned, and
        // the next call tries again.
        if (localAddress == null && channel != null) {
            try {
                localAddress = (InetSocketAddress) channel.getLocalAddress();
            } catch (Exception e) {
                logger.error("getLocalAddress error!", e);
            }
        }
        return localAddress;
    }

    public InetSocketAddress getRemoteAddress() {
        if (remoteAddress == null && channel != null) {
            try {
                remoteAddress = (InetSocketAddress) channel.socket().getRemoteSocketAddress();
            } catch (Exception e) {
                logger.error("getRemoteAddress error!", e);
            }
        }
        return remoteAddress;
    }

    public void writeBuffer() {
        logger.trace("writeBuffer");
        if (writeLock.tryAcquire()) {
            logger.trace("writeBuffer locked");
            try {
                while (!writeCacheQueue.isEmpty()) {

                    ByteBuffer buffer = writeCacheQueue.peek();

                    try {
                        // Writes as much as the socket accepts now, which may be only part of the
                        // buffer.
                        int length = channel.write(buffer);
                        logger.trace("pos2:{} limit:{}", buffer.position(), buffer.limit());
                        if (!buffer.hasRemaining()) {
                            writeCacheQueue.poll();
                            count++;
                            context.getSessionListener().writeComplete(this, length);
                        } else {
                            // The socket cannot take more yet, so the Writer is asked to call back
                            // when it is writable; the head stays queued.
                            writeWait();
                            break;
                        }
                    } catch (Exception e) {
                        logger.error("writeBuffer write error.", e);
                        context.getSessionListener().writeError(this, buffer, e);
                        // After a write error the loop stops, and the remaining queued buffers are
                        // not attempted.
                        SessionManager.close(this);
                        break;
                    }
                }
                if (writeCacheQueue.isEmpty() && needClose) {
                    logger.trace("writeBuffer close.");
                    SessionManager.close(this);
                    // Returns without readWait; the finally block still releases the permit.
                    return;
                }
                // Everything was sent, so the session goes back to waiting for input.
                readWait();
            } catch (Exception e) {
                logger.error("writeBuffer writeCacheQueue error.", e);
            } finally {
                logger.trace("writeBuffer lock release. count:{}", count);
                writeLock.release();
                // Checked after the release, so a buffer queued by a caller that failed
                // tryAcquire meanwhile still gets written through the Writer.
                if (!writeCacheQueue.isEmpty()) {
                    writeWait();
                }
            }
        } else {
            logger.trace("writeBuffer locked false.");
        }
    }


    private void readWait() {
        context.getReader().readWait(this);
    }

    public SocketChannel getChannel() {
        return channel;
    }

    public void setAttribute(String key, Object value) {
        sessionMap.put(key, value);
    }

    public Object getAttribute(String key) {
        return sessionMap.get(key);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Session session = (Session) obj;
        // Two sessions are equal when their ids match, whatever channel they hold; hashCode uses
        // the same id.
        return sessionId != null ? sessionId.equals(session.sessionId) : session.sessionId == null;
    }

    @Override
    public int hashCode() {
        return sessionId != null ? sessionId.hashCode() : 0;
    }

    public int getWriteQueueSize() {
        return writeCacheQueue.size();
    }

    public int getReadBufferPosition() {
        // Between reads the buffer is in filling mode, so this is the number of undecoded bytes
        // kept by compact.
        return readBuffer.position();
    }

    public int getReadBufferLimit() {
        return readBuffer.limit();
    }

    public int getReadBufferCapacity() {
        return readBuffer.capacity();
    }

}
