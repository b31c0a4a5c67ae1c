/*
 * A memcached set or add: the header, the extras (flags and expiration), the key and the value.
 */
package stc.skymobi.netty.handler.codec.memcached.bean.request;

import stc.skymobi.bean.bytebean.annotation.ByteField;

public class StorageRequest extends BinaryRequestHeader {

    @ByteField(index = 10)
    private int flags;

    @ByteField(index = 11)
    private int expiration;

    @ByteField(index = 12)
    private String key;

    @ByteField(index = 13)
    private byte[] value;

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setExpiration(int expiration) {
        this.expiration = expiration;
    }

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }
}
