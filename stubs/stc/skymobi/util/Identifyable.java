/*
 * Stand-in for the outside stc.skymobi.util package (no registry serves it): a bean that carries a UUID.
 */
package stc.skymobi.util;

import java.util.UUID;

public interface Identifyable {
    UUID getIdentification();
}
