/*
 * Stand-in for the outside stc.skymobi.util package (no registry serves it): named properties to read.
 */
package stc.skymobi.util;

public interface Propertyable {
    Object getProperty(String name);
}
