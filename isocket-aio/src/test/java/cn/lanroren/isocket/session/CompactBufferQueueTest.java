/*
 * Checks that CompactBufferQueue packs small buffers, flipped or not, into fixed-size blocks, and
 * never fills a block after poll hands it out.
 */
package cn.lanroren.isocket.session;

import java.nio.ByteBuffer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CompactBufferQueueTest {

    private static ByteBuffer encoded(int value) {
        // As IntegerProtocol leaves it: written, not flipped.
        return ByteBuffer.allocate(4).putInt(value);
    }

    @Test
    public void smallBuffersMergeAndAHandedOutBlockIsNeverAddedTo() {
        CompactBufferQueue queue = new CompactBufferQueue(8);
        queue.add(encoded(1));
        queue.add((ByteBuffer) encoded(2).flip());
        queue.add(encoded(3));
        // The blocks hold 8 bytes, so 1 and 2 fill the first block exactly and 3 starts a second
        // one.
        assertEquals(2, queue.size());
        ByteBuffer first = queue.poll();
        assertEquals(0, first.position());
        assertEquals(8, first.limit());
        assertEquals(1, first.getInt());
        assertEquals(2, first.getInt());

        ByteBuffer second = queue.poll();
        // second was already handed out, so 4 opens a new block and second keeps limit 4.
        queue.add(encoded(4));
        assertEquals(4, second.limit());
        assertEquals(3, second.getInt());
        assertEquals(4, queue.poll().getInt());
        assertEquals(0, queue.size());
    }
}
