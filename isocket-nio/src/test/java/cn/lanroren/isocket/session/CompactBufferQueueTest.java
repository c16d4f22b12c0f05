/*
 * Checks how CompactBufferQueue merges small buffers into blocks of a fixed capacity, and that a
 * block handed out by peek stays closed to later adds.
 */
package cn.lanroren.isocket.session;

import java.nio.ByteBuffer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CompactBufferQueueTest {

    /**
     * The 99 sits before the position, so only the given values remain to be read and compared.
     */
    private static ByteBuffer bytes(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length + 1);
        buffer.put((byte) 99);
        for (int value : values) {
            buffer.put((byte) value);
        }
        // Position 1: the leading byte is not part of what is written.
        buffer.position(1);
        return buffer;
    }

    @Test
    public void smallBuffersMergeAndABlockHandedOutByPeekIsNeverAddedTo() {
        // With capacity 4, [1,2] and [3] share one 3-byte block, and [4,5] needs 2 bytes but only
        // 1 is left, so it opens a second block. That gives size 2, with size counting blocks.
        CompactBufferQueue queue = new CompactBufferQueue(4);
        queue.add(bytes(1, 2));
        queue.add(bytes(3));
        queue.add(bytes(4, 5));
        assertEquals(2, queue.size());
        ByteBuffer first = queue.poll();
        assertEquals(ByteBuffer.wrap(new byte[]{1, 2, 3}), first);

        ByteBuffer second = queue.peek();
        // [6] would fit beside [4,5], but that block was peeked, so [6] goes to a new block. The
        // peeked buffer stays [4,5] and the count is again two blocks.
        queue.add(bytes(6));
        assertEquals(ByteBuffer.wrap(new byte[]{4, 5}), second);
        assertEquals(2, queue.size());
    }
}
