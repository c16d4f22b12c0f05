package cn.lanroren.isocket;

import cn.lanroren.isocket.handler.Reader;
import cn.lanroren.isocket.handler.Writer;
import cn.lanroren.isocket.listener.DefaultSessionListener;
import cn.lanroren.isocket.listener.SessionListener;
import cn.lanroren.isocket.processor.Processor;
import cn.lanroren.isocket.protocol.Protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Settings shared by every session of a server: the protocol chain, the processor, the listener,
 * the buffer and queue options, the one Reader and Writer, and the executor that runs processing.
 */
public class Context {

    private boolean useCompactQueue = false;

    /**
     * Used only when above 100; otherwise CompactBufferQueue takes its own default.
     */
    private int compactBuffSize;

    private boolean useEhcache = false;

    /**
     * Classpath resource of the Ehcache configuration.
     */
    private String ehCacheConfig = "/isocket-ehcache.xml";

    private int readBuffSize = 1024;

    private boolean useDirectBuffer = false;

    private int writeWarnLimit = 100;

    private Reader reader = new Reader();

    private Writer writer = new Writer();

    /**
     * Decoding runs the list from last to first, encoding from first to last.
     */
    private List<Protocol> protocolList = new ArrayList<>();

    private Processor processor;

    private SessionListener sessionListener = new DefaultSessionListener();

    /**
     * A single thread by default, so messages are processed in the order they were read.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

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

    public boolean isUseEhcache() {
        return useEhcache;
    }

    public void setUseEhcache(boolean useEhcache) {
        this.useEhcache = useEhcache;
    }

    public String getEhCacheConfig() {
        return ehCacheConfig;
    }

    public void setEhCacheConfig(String ehCacheConfig) {
        this.ehCacheConfig = ehCacheConfig;
    }

    public int getReadBuffSize() {
        return readBuffSize;
    }

    public void setReadBuffSize(int readBuffSize) {
        this.readBuffSize = readBuffSize;
    }

    public boolean isUseDirectBuffer() {
        return useDirectBuffer;
    }

    public void setUseDirectBuffer(boolean useDirectBuffer) {
        this.useDirectBuffer = useDirectBuffer;
    }

    public int getWriteWarnLimit() {
        return writeWarnLimit;
    }

    public void setWriteWarnLimit(int writeWarnLimit) {
        this.writeWarnLimit = writeWarnLimit;
    }

    public Reader getReader() {
        return reader;
    }

    public Writer getWriter() {
        return writer;
    }

    public List<Protocol> getProtocolList() {
        return protocolList;
    }

    public void setProtocolList(List<Protocol> protocolList) {
        this.protocolList = protocolList;
    }

    public Processor getProcessor() {
        return processor;
    }

    public void setProcessor(Processor processor) {
        this.processor = processor;
    }

    public SessionListener getSessionListener() {
        return sessionListener;
    }

    public void setSessionListener(SessionListener sessionListener) {
        this.sessionListener = sessionListener;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }
}
