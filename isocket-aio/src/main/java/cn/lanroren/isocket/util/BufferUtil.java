package cn.lanroren.isocket.util;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: ByteBuffer 分配与释放
 */
public class BufferUtil {

    private static final Logger logger = LoggerFactory.getLogger(BufferUtil.class);

    public static ByteBuffer allocate(int size, boolean direct) {
        return direct ? ByteBuffer.allocateDirect(size) : ByteBuffer.allocate(size);
    }

    /**
     * Releases a direct buffer's memory at once. A heap buffer is left untouched, since the
     * garbage collector frees it once nothing, not even a pending write, still reads it.
     */
    public static void free(ByteBuffer buffer) {
        if (buffer == null || !buffer.isDirect()) {
            return;
        }
        try {
            Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            field.setAccessible(true);
            Object unsafe = field.get(null);
            unsafe.getClass().getMethod("invokeCleaner", ByteBuffer.class).invoke(unsafe, buffer);
        } catch (Exception e) {
            logger.debug("free direct buffer fail, left to gc.", e);
        }
    }
}
