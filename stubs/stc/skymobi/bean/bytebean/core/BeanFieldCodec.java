/*
 * Stand-in for the outside stc.skymobi.bean.bytebean package (no registry serves it): lays a byte
 * bean out as bytes and back. Its fields marked @ByteField or @EsbField follow one another in index
 * order across the class hierarchy, big-endian: byte, short, int, long, UUID (16 bytes), and
 * byte[] or String (UTF-8) of a fixed length or of the rest. The codec is its own context factory.
 */
package stc.skymobi.bean.bytebean.core;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import stc.skymobi.bean.bytebean.annotation.ByteField;
import stc.skymobi.bean.esb.annotation.EsbField;

public class BeanFieldCodec {

    public static class EncContext {
        private final Object bean;
        private final Class<?> type;

        EncContext(Object bean, Class<?> type) {
            this.bean = bean;
            this.type = type;
        }
    }

    public static class DecContext {
        private final ByteBuffer bytes;
        private final Class<?> type;
        private Object value;

        DecContext(byte[] bytes, Class<?> type) {
            this.bytes = ByteBuffer.wrap(bytes);
            this.type = type;
        }

        public Object getValue() {
            return value;
        }
    }

    public BeanFieldCodec getEncContextFactory() {
        return this;
    }

    public BeanFieldCodec getDecContextFactory() {
        return this;
    }

    public EncContext createEncContext(Object bean, Class<?> type, Object parent) {
        return new EncContext(bean, type);
    }

    public DecContext createDecContext(byte[] bytes, Class<?> type, Object parent, Object extra) {
        return new DecContext(bytes, type);
    }

    public byte[] encode(EncContext ctx) {
        List<byte[]> parts = new ArrayList<byte[]>();
        int size = 0;
        try {
            for (Field field : fieldsOf(ctx.type)) {
                byte[] part = toBytes(field, field.get(ctx.bean));
                parts.add(part);
                size += part.length;
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        ByteBuffer out = ByteBuffer.allocate(size);
        for (byte[] part : parts) {
            out.put(part);
        }
        return out.array();
    }

    public DecContext decode(DecContext ctx) {
        try {
            Object bean = ctx.type.getDeclaredConstructor().newInstance();
            for (Field field : fieldsOf(ctx.type)) {
                field.set(bean, fromBytes(field, ctx.bytes));
            }
            ctx.value = bean;
            return ctx;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("can't build " + ctx.type, e);
        }
    }

    /** The size of the fields of fixed size; a field of the rest counts 0. */
    public int getStaticByteSize(Class<?> type) {
        int size = 0;
        for (Field field : fieldsOf(type)) {
            int fixed = sizeOf(field);
            size += fixed > 0 ? fixed : 0;
        }
        return size;
    }

    private static List<Field> fieldsOf(Class<?> type) {
        List<Class<?>> hierarchy = new ArrayList<Class<?>>();
        for (Class<?> cls = type; cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            hierarchy.add(0, cls);
        }
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> cls : hierarchy) {
            for (Field field : cls.getDeclaredFields()) {
                if (indexOf(field) >= 0) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        fields.sort(Comparator.comparingInt(BeanFieldCodec::indexOf));
        return fields;
    }

    private static int indexOf(Field field) {
        ByteField byteField = field.getAnnotation(ByteField.class);
        EsbField esbField = field.getAnnotation(EsbField.class);
        return null != byteField ? byteField.index() : null != esbField ? esbField.index() : -1;
    }

    /** Bytes the field takes, or -1 for a byte[] or String field that takes the rest. */
    private static int sizeOf(Field field) {
        Class<?> type = field.getType();
        if (type == byte.class) {
            return 1;
        } else if (type == short.class) {
            return 2;
        } else if (type == int.class) {
            return 4;
        } else if (type == long.class) {
            return 8;
        } else if (type == UUID.class) {
            return 16;
        } else if (type == byte[].class || type == String.class) {
            ByteField byteField = field.getAnnotation(ByteField.class);
            return null != byteField ? byteField.fixedLength() : field.getAnnotation(EsbField.class).fixedLength();
        }
        throw new IllegalArgumentException("unsupported byte bean field " + field);
    }

    private static byte[] toBytes(Field field, Object value) {
        int size = sizeOf(field);
        Class<?> type = field.getType();
        if (type == byte[].class || type == String.class) {
            byte[] bytes = null == value ? new byte[0]
                    : value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value;
            return size < 0 ? bytes : Arrays.copyOf(bytes, size);
        }
        ByteBuffer buffer = ByteBuffer.allocate(size);
        if (type == byte.class) {
            buffer.put((Byte) value);
        } else if (type == short.class) {
            buffer.putShort((Short) value);
        } else if (type == int.class) {
            buffer.putInt((Integer) value);
        } else if (type == long.class) {
            buffer.putLong((Long) value);
        } else if (null != value) {
            buffer.putLong(((UUID) value).getMostSignificantBits()).putLong(((UUID) value).getLeastSignificantBits());
        }
        return buffer.array();
    }

    private static Object fromBytes(Field field, ByteBuffer buffer) {
        Class<?> type = field.getType();
        if (type == byte.class) {
            return buffer.get();
        } else if (type == short.class) {
            return buffer.getShort();
        } else if (type == int.class) {
            return buffer.getInt();
        } else if (type == long.class) {
            return buffer.getLong();
        } else if (type == UUID.class) {
            return new UUID(buffer.getLong(), buffer.getLong());
        }
        int size = sizeOf(field);
        byte[] bytes = new byte[size < 0 ? buffer.remaining() : size];
        buffer.get(bytes);
        return type == String.class ? new String(bytes, StandardCharsets.UTF_8) : bytes;
    }
}
