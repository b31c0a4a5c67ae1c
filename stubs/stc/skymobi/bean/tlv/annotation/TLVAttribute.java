/*
 * Stand-in for the outside stc.skymobi.bean.tlv package (no registry serves it): on a top class
 * its message code, on a field its tag.
 */
package stc.skymobi.bean.tlv.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.FIELD })
public @interface TLVAttribute {
    int tag();
}
