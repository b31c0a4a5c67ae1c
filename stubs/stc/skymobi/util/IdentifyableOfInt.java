/*
 * Stand-in for the outside stc.skymobi.util package (no registry serves it): a bean that carries an int id.
 */
package stc.skymobi.util;

public interface IdentifyableOfInt {
    int getIntIdentification();
}
