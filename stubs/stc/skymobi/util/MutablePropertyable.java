/*
 * Stand-in for the outside stc.skymobi.util package (no registry serves it): named properties to read and set.
 */
package stc.skymobi.util;

public interface MutablePropertyable extends Propertyable {
    void setProperty(String name, Object value);
}
