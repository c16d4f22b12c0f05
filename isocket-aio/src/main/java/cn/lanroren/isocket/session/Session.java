/*
 * Wraps one asynchronous socket channel. Reads land in a single reused buffer that
 * processReadBuffer decodes through the protocol chain and hands to the processor. Outgoing
 * objects are encoded, queued and written one buffer at a time: writeLocked marks a write in
 * flight, and the write handler calls writeNext to release it and start the next buffer. Closing
 * is either immediate, or graceful, finishing once the queue drains.
 */
package cn.lanroren.isocket.session;

import cn.lanroren.isocket.Context;
import cn.lanroren.isocket.handler.ReadCompletionHandler;
import cn.lanroren.isocket.handler.WriteCompletionHandler;
import cn.lanroren.isocket.protocol.Protocol;
import cn.lanroren.isocket.util.BufferUtil;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: socket通信会话
 */
public class Session<T> {

    private static final Logger logger = LoggerFactory.getLogger(Session.class);

    /**
     * Status goes from opened to closing or closed; reads stop in any status but opened, while
     * writes stop only once closed.
     */
    private static final byte SESSION_STATUS_OPENED = 1;

    private static final byte SESSION_STATUS_CLOSING = 2;

    private static final byte SESSION_STATUS_CLOSED = 3;

    private String sessionId;

    private Context<T> context;

    private AsynchronousSocketChannel channel;

    /**
     * Between reads this holds any undecoded tail of earlier data, so a message split across reads
     * is joined.
     */
    private ByteBuffer readBuffer;

    private byte status = SESSION_STATUS_OPENED;

    private Object attachment;

    private SocketAddress localAddress;

    private SocketAddress remoteAddress;

    private Queue<ByteBuffer> writeCacheQueue;

    private ReadCompletionHandler<T> readCompletionHandler;

    private WriteCompletionHandler<T> writeCompletionHandler;

    /**
     * An asynchronous channel allows one pending write at a time, so while this is true new
     * buffers are queued instead of written.
     */
    private volatile boolean writeLocked = false;

    private volatile boolean readLocked = false;

    public Session(AsynchronousSocketChannel channel, Context<T> context) {
        this.readCompletionHandler = new ReadCompletionHandler<>(this);
        this.writeCompletionHandler = new WriteCompletionHandler<>(this);
        this.channel = channel;
        this.context = context;
        this.sessionId = SessionManager.genId(channel);
        if (context.isUseCompactQueue()) {
            // The configured size is used only above 100; otherwise the queue keeps its own
            // default.
            if(context.getCompactBuffSize()>100){
                this.writeCacheQueue = new CompactBufferQueue(context.getCompactBuffSize());
            } else {
                this.writeCacheQueue = new CompactBufferQueue();
            }

        } else {
            this.writeCacheQueue = new ConcurrentLinkedQueue<>();
        }
        this.readBuffer = BufferUtil.allocate(context.getReadBuffSize(), context.isUseDirectBuffer());
        // The first read is already pending when onCreate runs.
        readNext();
        this.context.getSessionListener().onCreate(this);
    }

    /**
     * Synchronized on the same monitor as write, so no buffer can be queued between releasing the
     * lock and checking the queue; writeBuffer relocks when a buffer is taken.
     */
    public synchronized void writeNext() {
        logger.debug("writeNext");
        if (this.status == SESSION_STATUS_CLOSED) {
            logger.info("writeNext give up, session status:{}", this.status);
            return;
        }
        setWriteLocked(false);
        if (!this.writeCacheQueue.isEmpty()) {
            ByteBuffer byteBuffer = this.writeCacheQueue.poll();
            writeBuffer(byteBuffer);
        } else if (this.status == SESSION_STATUS_CLOSING) {
            // A graceful close finishes once the last queued write is done.
            close(false);
        }
        check();
    }

    public synchronized void readNext() {
        logger.debug("readNext");
        if (this.status != SESSION_STATUS_OPENED) {
            logger.info("readNext give up, session status:{}", this.status);
            return;
        }
        setReadLocked(false);
        continueRead();
        check();
    }

    /**
     * 检查 并处理需要告警的情况
     */
    private void check() {
        // writeWarn fires on every read or write step while the queue stays above the limit, not
        // just once on crossing it.
        int cacheSize = this.writeCacheQueue.size();
        if (cacheSize > context.getWriteWarnLimit()) {
            this.context.getSessionListener().writeWarn(this, cacheSize);
        }
    }

    /**
     * 继续读取数据
     */
    private void continueRead() {
        logger.debug("continueRead");
        setReadLocked(true);
        this.channel.read(this.readBuffer, this.readBuffer, this.readCompletionHandler);
    }

    /**
     * The write handler also calls this to resend a partly written buffer's remaining bytes; the
     * lock stays held meanwhile.
     */
    public void continueWrite(ByteBuffer buffer) {
        logger.debug("continueWrite");
        this.channel.write(buffer, buffer, this.writeCompletionHandler);
    }

    private void writeBuffer(ByteBuffer buffer) {
        logger.debug("writeBuffer");
        try {
            setWriteLocked(true);
            // A buffer with position past zero is taken as still being filled and flipped; one at
            // position zero is sent as is.
            if (buffer.position() != 0) {
                buffer.flip();
            }
            continueWrite(buffer);
        } catch (Exception e) {
            logger.error("writeBuffer error!", e);
        } finally {
            if (this.status == SESSION_STATUS_CLOSED) {
                SessionManager.close(this);
            }
        }
    }

    private synchronized void write(ByteBuffer buffer) {
        this.writeCacheQueue.add(buffer);
        if (!isWriteLocked()) {
            writeNext();
        }
    }

    void close() {
        close(true);
    }

    /**
     * withNow shuts both directions, closes the channel and fires closed; otherwise it closes only
     * if nothing is queued or in flight, else fires closing. A null channel means an earlier close
     * succeeded, so later calls return.
     */
    synchronized void close(boolean withNow) {
        if (this.channel == null) {
            return;
        }
        this.status = withNow ? SESSION_STATUS_CLOSED : SESSION_STATUS_CLOSING;
        if (withNow) {
            try {
                this.channel.shutdownInput();
            } catch (IOException e) {
                logger.debug(e.getMessage(), e);
            }
            try {
                this.channel.shutdownOutput();
            } catch (IOException e) {
                logger.debug(e.getMessage(), e);
            }
            try {
                this.channel.close();
                this.channel = null;
            } catch (IOException e) {
                logger.error("close session exception", e);
            }
            this.context.getSessionListener().closed(this);
        } else {
            //nothing left to write, close now
            if (writeCacheQueue.size() == 0 && !isWriteLocked()) {
                close(true);
            } else {
                // The close finishes later, when writeNext finds the queue drained and calls
                // close(false) again.
                this.context.getSessionListener().closing(this);
            }
        }
    }

    /**
     * Decodes and processes messages until the chain returns null; a processor exception is
     * reported as processFailed and decoding goes on with the next message.
     */
    public void processReadBuffer() {
        readBuffer.flip();
        T dataEntry;
        while ((dataEntry = (T) decode(readBuffer)) != null) {
            try {
                this.context.getSessionListener().beforeProcess(this, dataEntry);
                boolean success = this.context.getProcessor().process(this, dataEntry);
                this.context.getSessionListener().afterProcess(this, dataEntry);
                if (success) {
                    this.context.getSessionListener().processSuccess(this, dataEntry);
                } else {
                    this.context.getSessionListener().processFailed(this, dataEntry, null);
                }
            } catch (Exception e) {
                this.context.getSessionListener().processFailed(this, dataEntry, e);
            }
        }
        logger.debug("break decode.");
        // A pending graceful close is retried, since writes made while processing may already have
        // finished.
        if (this.status == SESSION_STATUS_CLOSING) {
            close(false);
            return;
        } else if (this.status == SESSION_STATUS_CLOSED) {
            return;
        }
        // All consumed: clear. Some consumed: compact, e.g. 10 bytes with 8 consumed leaves 2 at
        // the front and position 2. None consumed: undo the flip so the next read appends.
        if (readBuffer.remaining() == 0) {
            readBuffer.clear();
        } else {
            if (readBuffer.position() > 0) {
                readBuffer.compact();
            } else {
                readBuffer.position(readBuffer.limit());
                readBuffer.limit(readBuffer.capacity());
            }
        }
        // A full buffer with no whole message in it leaves no room to read the rest.
        if (!readBuffer.hasRemaining()) {
            // Reported through the read handler's failed method, as a failed read would be.
            this.readCompletionHandler.failed(
                    new RuntimeException("read buffer full, message longer than readBuffSize"), readBuffer);
            return;
        }
        this.check();
    }

    /**
     * @return 不够的话返回null
     */
    private Object decode(ByteBuffer readBuffer) {
        List<Protocol> protocolList = context.getProtocolList();
        Object inputData = readBuffer;
        // Decoding runs the protocols from last to first, encode from first to last, so the list
        // goes from application type down to bytes; a null is passed on to the next protocol.
        for (int i = protocolList.size() - 1; i >= 0; i--) {
            Protocol protocol = protocolList.get(i);
            inputData = protocol.decode(inputData, this);
        }
        return inputData;
    }

    private ByteBuffer encode(Object object) {
        List<Protocol> protocolList = context.getProtocolList();
        Object outputData = object;
        for (int i = 0; i < protocolList.size(); i++) {
            Protocol protocol = protocolList.get(i);
            outputData = protocol.encode(outputData, this);
        }
        // A chain that does not end in a ByteBuffer closes the session and yields null.
        if (outputData instanceof ByteBuffer) {
            return (ByteBuffer) outputData;
        }
        logger.error("protocol not encode to ByteBuffer,please check protocol chain.");
        SessionManager.close(this);
        return null;
    }

    public void write(Object t) {
        ByteBuffer byteBuffer = encode(t);
        this.write(byteBuffer);
    }

    public String getSessionID() {
        return sessionId;
    }

    public Context<T> getContext() {
        return context;
    }

    public <T> T getAttachment() {
        return (T) this.attachment;
    }

    public <T> void setAttachment(T attachment) {
        this.attachment = attachment;
        logger.info("setAttachment:{}", attachment.getClass());
    }

    public synchronized boolean isWriteLocked() {
        return writeLocked;
    }

    public synchronized void setWriteLocked(boolean writeLocked) {
        this.writeLocked = writeLocked;
    }

    public boolean isReadLocked() {
        return readLocked;
    }

    public void setReadLocked(boolean readLocked) {
        this.readLocked = readLocked;
    }

    /**
     * Looked up once and cached; null if first asked after close or if the lookup fails.
     */
    public SocketAddress getLocalAddress() {
        if (this.localAddress == null && this.channel != null) {
            try {
                this.localAddress = this.channel.getLocalAddress();
            } catch (IOException e) {
                logger.error("getLocalAddress error!", e);
            }
        }
        return localAddress;
    }

    public SocketAddress getRemoteAddress() {
        if (this.remoteAddress == null && this.channel != null) {
            try {
                this.remoteAddress = this.channel.getRemoteAddress();
            } catch (IOException e) {
                logger.error("getRemoteAddress error!", e);
            }
        }
        return remoteAddress;
    }
}
