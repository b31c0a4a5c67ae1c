/*
 * Stand-in for the outside stc.skymobi.bean.kv package (no registry serves it): builds a bean of
 * the target type and fills each @KeyValueAttribute field from the first value under its key,
 * converted to the field's type by commons-beanutils. Fields of other types (an upload, say) are
 * left for the caller.
 */
package stc.skymobi.bean.kv;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;

import stc.skymobi.bean.kv.annotation.KeyValueAttribute;
import stc.skymobi.util.Transformer;

public class KVDecoder implements Transformer<Map<String, List<String>>, Object> {

    private Class<?> targetType;

    public void setTargetType(Class<?> targetType) {
        this.targetType = targetType;
    }

    @Override
    public Object transform(Map<String, List<String>> params) {
        try {
            Object bean = targetType.getDeclaredConstructor().newInstance();
            for (Field field : KVUtils.getKVFieldsOf(targetType)) {
                List<String> values = params.get(field.getAnnotation(KeyValueAttribute.class).key());
                if (null == values || values.isEmpty()) {
                    continue;
                }
                Object value = ConvertUtils.convert(values.get(0), field.getType());
                if (field.getType().isPrimitive() || field.getType().isInstance(value)) {
                    field.setAccessible(true);
                    field.set(bean, value);
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("can't build " + targetType, e);
        }
    }
}
