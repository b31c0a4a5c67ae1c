/*
 * Stores Java's native types in memcached: the marker flag of a value's type (MemCachedClient's
 * MARKER_*, MARKER_OTHERS for any other type) and the value's bytes, big-endian numbers, UTF-8
 * text, a Date as its milliseconds; and the value back from its bytes and flag.
 */
package stc.skymobi.netty.handler.codec.memcached;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import stc.skymobi.netty.client.MemCachedClient;

/**
 * The switch and instanceof chains here must stay consistent, so that the flag getMarkerFlag gives
 * selects in decode the same layout that encode wrote.
 */
public class NativeHandler {

    /**
     * The checks run in order and return the first match; null matches no instanceof and gets
     * MARKER_OTHERS.
     */
    public static int getMarkerFlag(Object value) {
        if (value instanceof Byte) {
            return MemCachedClient.MARKER_BYTE;
        } else if (value instanceof Boolean) {
            return MemCachedClient.MARKER_BOOLEAN;
        } else if (value instanceof Integer) {
            return MemCachedClient.MARKER_INTEGER;
        } else if (value instanceof Long) {
            return MemCachedClient.MARKER_LONG;
        } else if (value instanceof Character) {
            return MemCachedClient.MARKER_CHARACTER;
        } else if (value instanceof String) {
            return MemCachedClient.MARKER_STRING;
        } else if (value instanceof StringBuffer) {
            return MemCachedClient.MARKER_STRINGBUFFER;
        } else if (value instanceof Float) {
            return MemCachedClient.MARKER_FLOAT;
        } else if (value instanceof Short) {
            return MemCachedClient.MARKER_SHORT;
        } else if (value instanceof Double) {
            return MemCachedClient.MARKER_DOUBLE;
        } else if (value instanceof Date) {
            return MemCachedClient.MARKER_DATE;
        } else if (value instanceof StringBuilder) {
            return MemCachedClient.MARKER_STRINGBUILDER;
        } else if (value instanceof byte[]) {
            return MemCachedClient.MARKER_BYTEARR;
        }
        return MemCachedClient.MARKER_OTHERS;
    }

    /**
     * Fixed-width types use ByteBuffer's default big-endian order; for example, Integer 1 encodes
     * as 00 00 00 01 and a Date as its 8-byte millisecond count.
     */
    public static byte[] encode(Object value) {
        if (value instanceof Byte) {
            return new byte[] { (Byte) value };
        } else if (value instanceof Boolean) {
            // true is stored as 1 and false as 0.
            return new byte[] { (byte) ((Boolean) value ? 1 : 0) };
        } else if (value instanceof Integer) {
            return ByteBuffer.allocate(4).putInt((Integer) value).array();
        } else if (value instanceof Long) {
            return ByteBuffer.allocate(8).putLong((Long) value).array();
        } else if (value instanceof Character) {
            return ByteBuffer.allocate(2).putChar((Character) value).array();
        } else if (value instanceof Float) {
            return ByteBuffer.allocate(4).putFloat((Float) value).array();
        } else if (value instanceof Short) {
            return ByteBuffer.allocate(2).putShort((Short) value).array();
        } else if (value instanceof Double) {
            return ByteBuffer.allocate(8).putDouble((Double) value).array();
        } else if (value instanceof Date) {
            return ByteBuffer.allocate(8).putLong(((Date) value).getTime()).array();
        } else if (value instanceof byte[]) {
            // The caller's array is returned as is, not copied.
            return (byte[]) value;
        }
        // String, StringBuffer and StringBuilder
        return value.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads from the start of the bytes; fewer bytes than the flag's type needs make the
     * ByteBuffer getter throw BufferUnderflowException.
     */
    public static Object decode(byte[] bytes, int flag) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        switch (flag) {
        case MemCachedClient.MARKER_BYTE:
            return buffer.get();
        case MemCachedClient.MARKER_BOOLEAN:
            // Any nonzero byte decodes as true.
            return buffer.get() != 0;
        case MemCachedClient.MARKER_INTEGER:
            return buffer.getInt();
        case MemCachedClient.MARKER_LONG:
            return buffer.getLong();
        case MemCachedClient.MARKER_CHARACTER:
            return buffer.getChar();
        case MemCachedClient.MARKER_FLOAT:
            return buffer.getFloat();
        case MemCachedClient.MARKER_SHORT:
            return buffer.getShort();
        case MemCachedClient.MARKER_DOUBLE:
            return buffer.getDouble();
        case MemCachedClient.MARKER_DATE:
            return new Date(buffer.getLong());
        case MemCachedClient.MARKER_BYTEARR:
            // Returns the given array itself.
            return bytes;
        case MemCachedClient.MARKER_STRINGBUFFER:
            return new StringBuffer(new String(bytes, StandardCharsets.UTF_8));
        case MemCachedClient.MARKER_STRINGBUILDER:
            return new StringBuilder(new String(bytes, StandardCharsets.UTF_8));
        // The default branch covers MARKER_STRING and any flag not listed above, decoding the
        // bytes as UTF-8 text.
        default:
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
