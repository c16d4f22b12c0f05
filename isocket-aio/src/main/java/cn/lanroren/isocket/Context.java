/*
 * Holds the settings that each Session reads when it is built and again while it runs: read buffer
 * size and kind, write queue choice, warning threshold, listener, processor and protocol chain.
 * One Context is shared by every session of a server. The getters return the live fields, so a
 * change made after start reaches sessions that are already open, as the tests do with the
 * protocol list and the warn limit.
 */
package cn.lanroren.isocket;

import cn.lanroren.isocket.listener.DefaultSessionListener;
import cn.lanroren.isocket.listener.SessionListener;
import cn.lanroren.isocket.processor.Processor;
import cn.lanroren.isocket.protocol.Protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 服务配置, 每个Session从这里读取协议链、处理器、监听和缓冲设置
 */
public class Context<T> {

    /**
     * This is the capacity of each session's read buffer. One encoded message longer than this
     * fills the buffer without decoding, which fails the read and closes the session.
     */
    private int readBuffSize = 1024;

    /**
     * writeWarn fires whenever the write queue holds more than this many buffers, checked after
     * reads and writes.
     */
    private int writeWarnLimit = 100;

    /**
     * When true, sessions queue writes in a CompactBufferQueue, which merges small buffers into
     * blocks, instead of a ConcurrentLinkedQueue.
     */
    private boolean useCompactQueue = false;

    /**
     * Only a size above 100 is used; otherwise CompactBufferQueue takes its own default.
     */
    private int compactBuffSize;

    /**
     * Affects only the read buffer; CompactBufferQueue allocates its blocks on the heap.
     */
    private boolean useDirectBuffer = false;

    private SessionListener sessionListener = new DefaultSessionListener();

    /**
     * Has no default, so it must be set before a session decodes its first message.
     */
    private Processor<T> processor;

    /**
     * Encoding runs first to last, decoding last to first.
     */
    private List<Protocol> protocolList = new ArrayList<>();

    public int getReadBuffSize() {
        return readBuffSize;
    }

    public void setReadBuffSize(int readBuffSize) {
        this.readBuffSize = readBuffSize;
    }

    public int getWriteWarnLimit() {
        return writeWarnLimit;
    }

    public void setWriteWarnLimit(int writeWarnLimit) {
        this.writeWarnLimit = writeWarnLimit;
    }

    public boolean isUseCompactQueue() {
        return useCompactQueue;
    }

    public void setUseCompactQueue(boolean useCompactQueue) {
        this.useCompactQueue = useCompactQueue;
    }

    public int getCompactBuffSize() {
        return compactBuffSize;
    }

    public void setCompactBuffSize(int compactBuffSize) {
        this.compactBuffSize = compactBuffSize;
    }

    public boolean isUseDirectBuffer() {
        return useDirectBuffer;
    }

    public void setUseDirectBuffer(boolean useDirectBuffer) {
        this.useDirectBuffer = useDirectBuffer;
    }

    public SessionListener getSessionListener() {
        return sessionListener;
    }

    public void setSessionListener(SessionListener sessionListener) {
        this.sessionListener = sessionListener;
    }

    public Processor<T> getProcessor() {
        return processor;
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public List<Protocol> getProtocolList() {
        return protocolList;
    }

    /**
     * Sessions fetch the list on each decode and encode, so a replacement takes effect on the next
     * message.
     */
    public void setProtocolList(List<Protocol> protocolList) {
        this.protocolList = protocolList;
    }
}
