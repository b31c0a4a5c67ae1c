/*
 * Stand-in for the outside stc.skymobi.util package (no registry serves it): copies named properties
 * from one Propertyable to another.
 */
package stc.skymobi.util;

public class PropertyableUtils {

    public static void copyProperties(Propertyable from, MutablePropertyable to, String[] names) {
        if (null == names) {
            return;
        }
        for (String name : names) {
            to.setProperty(name, from.getProperty(name));
        }
    }
}
