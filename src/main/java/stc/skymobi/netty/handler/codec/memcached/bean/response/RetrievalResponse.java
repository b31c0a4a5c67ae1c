/*
 * A memcached get's response: the header, then the value, decoded by the flags stored with it
 * (null unless the get succeeded).
 */
package stc.skymobi.netty.handler.codec.memcached.bean.response;

public class RetrievalResponse extends BinaryResponseHeader {

    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
