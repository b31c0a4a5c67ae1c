/*
 * Stand-in for the outside stc.skymobi.util package (no registry serves it): turns an F into a T.
 */
package stc.skymobi.util;

public interface Transformer<F, T> {
    T transform(F from);
}
