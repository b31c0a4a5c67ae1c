/*
 * Stand-in for the outside stc.skymobi.bean.json package (no registry serves it): the message code of a JSON signal.
 */
package stc.skymobi.bean.json.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JSONMessage {
    int messageCode();
}
