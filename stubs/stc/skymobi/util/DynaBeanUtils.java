/*
 * Stand-in for the outside stc.skymobi.util package (no registry serves it): wraps a bean in a
 * commons-beanutils LazyDynaBean that holds its readable properties, so that any further property
 * can be set on it.
 */
package stc.skymobi.util;

import java.beans.PropertyDescriptor;

import org.apache.commons.beanutils.LazyDynaBean;
import org.apache.commons.beanutils.PropertyUtils;

public class DynaBeanUtils {

    public static LazyDynaBean wrapLazyDynaBean(Object bean) {
        LazyDynaBean dynaBean = new LazyDynaBean();
        for (PropertyDescriptor descriptor : PropertyUtils.getPropertyDescriptors(bean)) {
            if (null != descriptor.getReadMethod() && !"class".equals(descriptor.getName())) {
                try {
                    dynaBean.set(descriptor.getName(), PropertyUtils.getProperty(bean, descriptor.getName()));
                } catch (Exception e) {
                    throw new IllegalArgumentException("can't read property " + descriptor.getName(), e);
                }
            }
        }
        return dynaBean;
    }
}
