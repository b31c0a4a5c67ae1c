/*
 * Stand-in for the outside stc.skymobi.bean.tlv package (no registry serves it): a TLV message
 * with its transaction UUID and the id of the source that sent it.
 */
package stc.skymobi.bean.tlv;

import stc.skymobi.util.MutableIdentifyable;

public interface TLVSignal extends MutableIdentifyable {

    short getSourceId();

    void setSourceId(short sourceId);
}
