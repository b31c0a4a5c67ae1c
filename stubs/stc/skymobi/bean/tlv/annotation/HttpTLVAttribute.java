/*
 * Stand-in for the outside stc.skymobi.bean.tlv package (no registry serves it): the URI a TLV
 * request is posted to and the type its response decodes to.
 */
package stc.skymobi.bean.tlv.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HttpTLVAttribute {
    String uri();

    Class<?> responseType();
}
