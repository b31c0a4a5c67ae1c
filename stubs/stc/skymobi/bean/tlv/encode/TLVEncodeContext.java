/*
 * Stand-in for the outside stc.skymobi.bean.tlv package (no registry serves it): the type being
 * encoded and the context it is encoded within.
 */
package stc.skymobi.bean.tlv.encode;

public class TLVEncodeContext {

    private final Class<?> type;
    private final TLVEncodeContext parent;

    public TLVEncodeContext(Class<?> type, TLVEncodeContext parent) {
        this.type = type;
        this.parent = parent;
    }

    public Class<?> getType() {
        return type;
    }

    public TLVEncodeContext getParent() {
        return parent;
    }
}
