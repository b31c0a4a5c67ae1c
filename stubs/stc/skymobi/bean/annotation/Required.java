/*
 * Stand-in for the outside stc.skymobi.bean package (no registry serves it): marks a field that
 * BeanUtils.checkRequired wants set.
 */
package stc.skymobi.bean.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Required {
}
