/*
 * Width in bytes of a length field: one, two or four.
 */
package cn.lanroren.isocket.protocol;

/**
 * Description: 长度类型
 */

public enum LenType {

    BYTE((short) 1),

    SHORT((short) 2),

    INT((short) 4),

    ;

    LenType(short len) {
        this.len = len;
    }

    private short len;

    public short len() {
        return this.len;
    }

}
