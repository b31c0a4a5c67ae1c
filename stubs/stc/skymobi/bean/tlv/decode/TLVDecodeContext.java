/*
 * Stand-in for the outside stc.skymobi.bean.tlv package (no registry serves it): the type being
 * decoded (within a parent context, which this stand-in does not keep).
 */
package stc.skymobi.bean.tlv.decode;

public class TLVDecodeContext {

    private final Class<?> type;

    public TLVDecodeContext(Class<?> type, TLVDecodeContext parent) {
        this.type = type;
    }

    public Class<?> getType() {
        return type;
    }
}
