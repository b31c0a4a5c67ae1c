/*
 * Stand-in for the outside stc.skymobi.bean.json package (no registry serves it): a JSON message
 * with its transaction UUID.
 */
package stc.skymobi.bean.json;

import stc.skymobi.util.MutableIdentifyable;

public interface JSONSignal extends MutableIdentifyable {
}
