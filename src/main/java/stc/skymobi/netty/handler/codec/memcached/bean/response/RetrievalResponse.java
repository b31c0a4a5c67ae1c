/*
 * A memcached get's response: the header, then the stored flags and the value decoded by them
 * (null unless the get succeeded).
 */
package stc.skymobi.netty.handler.codec.memcached.bean.response;

public class RetrievalResponse extends BinaryResponseHeader {

    private int flags;
    private Object value;

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
