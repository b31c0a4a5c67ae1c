/*
 * Stand-in for the outside stc.skymobi.bean.tlv package (no registry serves it): the type being
 * decoded and the context it is decoded within.
 */
package stc.skymobi.bean.tlv.decode;

public class TLVDecodeContext {

    private final Class<?> type;
    private final TLVDecodeContext parent;

    public TLVDecodeContext(Class<?> type, TLVDecodeContext parent) {
        this.type = type;
        this.parent = parent;
    }

    public Class<?> getType() {
        return type;
    }

    public TLVDecodeContext getParent() {
        return parent;
    }
}
