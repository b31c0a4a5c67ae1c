/*
 * Stand-in for the outside stc.skymobi.bean.tlv package (no registry serves it): builds a bean of
 * the context's type from tag, length, value items, setting the @TLVAttribute field of each tag
 * and skipping unknown tags. The decoder is its own context factory.
 */
package stc.skymobi.bean.tlv.decode;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import stc.skymobi.bean.tlv.TLVFields;
import stc.skymobi.bean.tlv.annotation.TLVAttribute;

public class TLVDecoderOfBean {

    public TLVDecoderOfBean getDecodeContextFactory() {
        return this;
    }

    public TLVDecodeContext createDecodeContext(Class<?> type, TLVDecodeContext parent) {
        return new TLVDecodeContext(type, parent);
    }

    public Object decode(int length, byte[] bytes, TLVDecodeContext ctx) {
        Map<Integer, Field> fields = new HashMap<Integer, Field>();
        for (Field field : TLVFields.of(ctx.getType())) {
            fields.put(field.getAnnotation(TLVAttribute.class).tag(), field);
        }
        try {
            Object bean = ctx.getType().getDeclaredConstructor().newInstance();
            ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, length);
            while (buffer.remaining() >= 8) {
                Field field = fields.get(buffer.getInt());
                byte[] value = new byte[buffer.getInt()];
                buffer.get(value);
                if (null != field) {
                    field.set(bean, TLVFields.fromBytes(field.getType(), value));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("can't build " + ctx.getType(), e);
        }
    }
}
