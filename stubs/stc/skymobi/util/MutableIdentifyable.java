/*
 * Stand-in for the outside stc.skymobi.util package (no registry serves it): an Identifyable whose UUID can be set.
 */
package stc.skymobi.util;

import java.util.UUID;

public interface MutableIdentifyable extends Identifyable {
    void setIdentification(UUID id);
}
