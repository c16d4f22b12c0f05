/*
 * Passes raw ByteBuffers through, copying everything remaining on decode and returning buffers
 * unchanged on encode.
 */
package cn.lanroren.isocket.protocol;

import cn.lanroren.isocket.session.Session;

import java.nio.ByteBuffer;

public class ByteBufferProtocol implements Protocol<ByteBuffer, ByteBuffer> {

    private static final short LENGTH = LenType.BYTE.len();

    @Override
    public ByteBuffer decode(ByteBuffer lowLevelData, Session session) {
        // Too few bytes yields null and leaves the buffer position unmoved.
        if (lowLevelData.remaining() < LENGTH) {
            return null;
        }
        // Copies every remaining byte, so 5 remaining gives a 5-byte buffer and moves the source
        // position to its limit.
        byte[] data = new byte[lowLevelData.remaining()];
        lowLevelData.get(data);
        return ByteBuffer.wrap(data);
    }

    @Override
    public ByteBuffer encode(ByteBuffer highLevelMsg, Session session) {
        return highLevelMsg;
    }
}
