/*
 * A memcached get: the header then the key. asString asks for the value back as text.
 */
package stc.skymobi.netty.handler.codec.memcached.bean.request;

import stc.skymobi.bean.bytebean.annotation.ByteField;

public class RetrievalRequest extends BinaryRequestHeader {

    @ByteField(index = 10)
    private String key;

    private boolean asString;

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isAsString() {
        return asString;
    }

    public void setAsString(boolean asString) {
        this.asString = asString;
    }
}
