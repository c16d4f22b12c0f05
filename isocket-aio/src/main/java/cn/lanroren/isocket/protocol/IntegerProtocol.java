/*
 * Frames each message as a single four-byte int, in the buffer's byte order.
 */
package cn.lanroren.isocket.protocol;

import cn.lanroren.isocket.session.Session;

import java.nio.ByteBuffer;

/**
 * Description: 处理整形
 */
public class IntegerProtocol implements Protocol<ByteBuffer, Integer> {

    private static final int INT_LENGTH = 4;

    @Override
    public Integer decode(ByteBuffer readBuffer, Session<?> session) {
        // With fewer than four bytes left, nothing is consumed, and null tells the session to wait
        // for more data.
        if (readBuffer.remaining() < INT_LENGTH) {
            return null;
        }
        return readBuffer.getInt();
    }

    @Override
    public ByteBuffer encode(Integer integer, Session<?> session) {
        // The buffer comes back at position 4, not flipped; Session.writeBuffer flips it to
        // position 0, limit 4 before sending.
        ByteBuffer buffer = ByteBuffer.allocate(INT_LENGTH);
        buffer.putInt(integer);
        return buffer;
    }
}
