/*
 * Stand-in for the outside stc.skymobi.bean.esb package (no registry serves it): the message code of an ESB signal.
 */
package stc.skymobi.bean.esb.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EsbSignal {
    int messageCode();
}
