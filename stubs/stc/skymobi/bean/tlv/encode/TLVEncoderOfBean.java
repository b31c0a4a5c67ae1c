/*
 * Stand-in for the outside stc.skymobi.bean.tlv package (no registry serves it): encodes each
 * non-null @TLVAttribute field of a bean as a 4-byte tag, a 4-byte length and the value, one byte
 * array an item. The encoder is its own context factory.
 */
package stc.skymobi.bean.tlv.encode;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import stc.skymobi.bean.tlv.TLVFields;
import stc.skymobi.bean.tlv.annotation.TLVAttribute;

public class TLVEncoderOfBean {

    public TLVEncoderOfBean getEncodeContextFactory() {
        return this;
    }

    public TLVEncodeContext createEncodeContext(Class<?> type, TLVEncodeContext parent) {
        return new TLVEncodeContext(type, parent);
    }

    public List<byte[]> encode(Object bean, TLVEncodeContext ctx) {
        List<byte[]> items = new ArrayList<byte[]>();
        try {
            for (Field field : TLVFields.of(ctx.getType())) {
                Object value = field.get(bean);
                if (null != value) {
                    byte[] bytes = TLVFields.toBytes(value);
                    items.add(ByteBuffer.allocate(8 + bytes.length).putInt(field.getAnnotation(TLVAttribute.class).tag())
                            .putInt(bytes.length).put(bytes).array());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return items;
    }
}
