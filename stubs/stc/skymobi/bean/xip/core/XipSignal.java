/*
 * Stand-in for the outside stc.skymobi.bean.xip package (no registry serves it): an XIP message
 * with its transaction UUID.
 */
package stc.skymobi.bean.xip.core;

import stc.skymobi.util.Identifyable;

public interface XipSignal extends Identifyable {
}
