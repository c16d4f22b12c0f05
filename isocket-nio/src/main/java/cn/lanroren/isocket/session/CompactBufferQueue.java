package cn.lanroren.isocket.session;

import java.nio.ByteBuffer;
import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A write queue that copies small buffers into one open block of compactBuffSize bytes while it
 * has room; a buffer that doesn't fit starts the next block. A buffer's bytes run from its
 * position to its limit. A block handed out by peek or poll is in read mode and is never added
 * to afterwards.
 */
public class CompactBufferQueue extends AbstractQueue<ByteBuffer> {

    private static final int DEFAULT_COMPACT_BUFF_SIZE = 4096;

    private final int compactBuffSize;

    private final LinkedList<ByteBuffer> blocks = new LinkedList<>();

    /**
     * The last block, still in fill mode and open for more bytes; null when there is none.
     */
    private ByteBuffer openBlock;

    public CompactBufferQueue() {
        this(DEFAULT_COMPACT_BUFF_SIZE);
    }

    public CompactBufferQueue(int compactBuffSize) {
        this.compactBuffSize = compactBuffSize;
    }

    @Override
    public synchronized boolean offer(ByteBuffer buffer) {
        if (openBlock != null && openBlock.remaining() >= buffer.remaining()) {
            openBlock.put(buffer);
            return true;
        }
        closeOpenBlock();
        if (buffer.remaining() > compactBuffSize) {
            blocks.add(buffer);
        } else {
            openBlock = ByteBuffer.allocate(compactBuffSize);
            openBlock.put(buffer);
            blocks.add(openBlock);
        }
        return true;
    }

    @Override
    public synchronized ByteBuffer poll() {
        handOutHead();
        return blocks.poll();
    }

    @Override
    public synchronized ByteBuffer peek() {
        handOutHead();
        return blocks.peek();
    }

    @Override
    public synchronized int size() {
        return blocks.size();
    }

    @Override
    public Iterator<ByteBuffer> iterator() {
        return blocks.iterator();
    }

    private void handOutHead() {
        if (openBlock != null && blocks.peek() == openBlock) {
            closeOpenBlock();
        }
    }

    private void closeOpenBlock() {
        if (openBlock != null) {
            openBlock.flip();
            openBlock = null;
        }
    }
}
