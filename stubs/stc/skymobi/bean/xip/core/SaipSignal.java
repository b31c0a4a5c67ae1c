/*
 * Stand-in for the outside stc.skymobi.bean.xip package (no registry serves it): an XIP message
 * between two modules.
 */
package stc.skymobi.bean.xip.core;

import stc.skymobi.util.MutableIdentifyable;

public interface SaipSignal extends XipSignal, MutableIdentifyable {

    short getSrcModule();

    void setSrcModule(short srcModule);

    short getDstModule();

    void setDstModule(short dstModule);
}
