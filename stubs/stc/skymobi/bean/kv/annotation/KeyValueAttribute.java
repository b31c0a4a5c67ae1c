/*
 * Stand-in for the outside stc.skymobi.bean.kv package (no registry serves it): the key whose value
 * fills the field.
 */
package stc.skymobi.bean.kv.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface KeyValueAttribute {
    String key();
}
