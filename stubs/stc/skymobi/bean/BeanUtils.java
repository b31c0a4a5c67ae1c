/*
 * Stand-in for the outside stc.skymobi.bean package (no registry serves it): checks that every
 * field marked @Required, across the class hierarchy, holds a value.
 */
package stc.skymobi.bean;

import java.lang.reflect.Field;

import stc.skymobi.bean.annotation.Required;

public class BeanUtils {

    public static void checkRequired(Object bean) {
        for (Class<?> type = bean.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(Required.class)) {
                    field.setAccessible(true);
                    try {
                        if (null == field.get(bean)) {
                            throw new IllegalArgumentException("required field " + field.getName() + " of "
                                    + type.getName() + " is missing");
                        }
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
