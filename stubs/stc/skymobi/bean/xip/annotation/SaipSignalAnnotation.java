/*
 * Stand-in for the outside stc.skymobi.bean.xip package (no registry serves it): the message code of a SAIP signal.
 */
package stc.skymobi.bean.xip.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SaipSignalAnnotation {
    int messageCode();
}
