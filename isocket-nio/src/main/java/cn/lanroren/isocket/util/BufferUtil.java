/*
 * Returns a buffer of the given size, off the Java heap when direct is true, otherwise
 * heap-backed.
 */
package cn.lanroren.isocket.util;

import java.nio.ByteBuffer;

/**
 * Allocates the sessions' read buffers.
 */
public class BufferUtil {

    public static ByteBuffer allocate(int size, boolean direct) {
        return direct ? ByteBuffer.allocateDirect(size) : ByteBuffer.allocate(size);
    }
}
