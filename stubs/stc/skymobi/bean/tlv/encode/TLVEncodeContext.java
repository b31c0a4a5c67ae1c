/*
 * Stand-in for the outside stc.skymobi.bean.tlv package (no registry serves it): the type being
 * encoded (within a parent context, which this stand-in does not keep).
 */
package stc.skymobi.bean.tlv.encode;

public class TLVEncodeContext {

    private final Class<?> type;

    public TLVEncodeContext(Class<?> type, TLVEncodeContext parent) {
        this.type = type;
    }

    public Class<?> getType() {
        return type;
    }
}
