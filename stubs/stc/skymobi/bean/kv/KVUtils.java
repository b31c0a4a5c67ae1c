/*
 * Stand-in for the outside stc.skymobi.bean.kv package (no registry serves it): the fields marked
 * @KeyValueAttribute, across the class hierarchy.
 */
package stc.skymobi.bean.kv;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stc.skymobi.bean.kv.annotation.KeyValueAttribute;

public class KVUtils {

    public static Field[] getKVFieldsOf(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> cls = type; cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                if (field.isAnnotationPresent(KeyValueAttribute.class)) {
                    fields.add(field);
                }
            }
        }
        return fields.toArray(new Field[fields.size()]);
    }
}
