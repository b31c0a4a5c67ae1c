/*
 * Stand-in for the outside stc.skymobi.bean.tlv package (no registry serves it): the fields marked
 * @TLVAttribute across a class hierarchy, and the conversion of their values to and from bytes
 * (big-endian numbers, UTF-8 strings, raw byte arrays).
 */
package stc.skymobi.bean.tlv;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stc.skymobi.bean.tlv.annotation.TLVAttribute;

public class TLVFields {

    public static List<Field> of(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> cls = type; cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                if (field.isAnnotationPresent(TLVAttribute.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    public static byte[] toBytes(Object value) {
        if (value instanceof byte[]) {
            return (byte[]) value;
        } else if (value instanceof String) {
            return ((String) value).getBytes(StandardCharsets.UTF_8);
        } else if (value instanceof Byte) {
            return new byte[] { (Byte) value };
        } else if (value instanceof Short) {
            return ByteBuffer.allocate(2).putShort((Short) value).array();
        } else if (value instanceof Integer) {
            return ByteBuffer.allocate(4).putInt((Integer) value).array();
        } else if (value instanceof Long) {
            return ByteBuffer.allocate(8).putLong((Long) value).array();
        }
        throw new IllegalArgumentException("unsupported TLV value " + value.getClass());
    }

    public static Object fromBytes(Class<?> type, byte[] bytes) {
        if (type == byte[].class) {
            return bytes;
        } else if (type == String.class) {
            return new String(bytes, StandardCharsets.UTF_8);
        } else if (type == byte.class || type == Byte.class) {
            return bytes[0];
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        if (type == short.class || type == Short.class) {
            return buffer.getShort();
        } else if (type == int.class || type == Integer.class) {
            return buffer.getInt();
        } else if (type == long.class || type == Long.class) {
            return buffer.getLong();
        }
        throw new IllegalArgumentException("unsupported TLV field type " + type);
    }
}
