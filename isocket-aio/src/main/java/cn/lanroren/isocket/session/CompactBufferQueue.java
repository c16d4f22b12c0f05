/*
 * Write queue that copies small buffers into shared blocks, so the channel makes fewer and larger
 * writes. offer keeps filling the open tail block until a buffer no longer fits, then seals that
 * block and starts a new one. poll and peek seal the head first when it is the open block, so a
 * block is never appended to after it has been handed out. offer, poll, peek and size synchronize
 * on the queue.
 */
package cn.lanroren.isocket.session;

import java.nio.ByteBuffer;
import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Description: 合并小buffer的写队列. 写入进行中时加入的小buffer被复制进一个compactBuffSize大小的块,
 * 放不下的buffer开始下一个块. poll交出的块处于读模式(position 0), 交出后不再追加.
 */
public class CompactBufferQueue extends AbstractQueue<ByteBuffer> {

    /**
     * Used when the Context size is 100 or less, so 1024 four-byte ints fit in one block.
     */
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
        // The bytes Session.writeBuffer would send: at position 0 up to the limit, otherwise up to
        // the position.
        if (buffer.position() != 0) {
            buffer.flip();
        }
        // Example with blocks of 4096: if 10 bytes are free, a 4-byte buffer is copied in, while a
        // 12-byte buffer seals the block and starts a new one.
        if (openBlock != null && openBlock.remaining() >= buffer.remaining()) {
            openBlock.put(buffer);
            return true;
        }
        closeOpenBlock();
        // A buffer larger than one block is queued as is, not copied, so the caller must not
        // change it afterwards.
        if (buffer.remaining() > compactBuffSize) {
            blocks.add(buffer);
        } else {
            // Blocks are always heap buffers, whatever the direct-buffer setting.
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
            // flip sets the limit to the filled length and the position to 0, which is the read
            // mode Session.writeBuffer sends as is.
            openBlock.flip();
            openBlock = null;
        }
    }
}
