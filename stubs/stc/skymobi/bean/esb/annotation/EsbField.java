/*
 * Stand-in for the outside stc.skymobi.bean.esb package (no registry serves it): marks a field of
 * an ESB byte bean, laid out in index order; a byte[] or String field takes fixedLength bytes, or
 * the rest when fixedLength is not set.
 */
package stc.skymobi.bean.esb.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface EsbField {
    int index();

    int fixedLength() default -1;
}
