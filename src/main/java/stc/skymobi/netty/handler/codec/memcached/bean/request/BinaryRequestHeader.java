/*
 * Base for binary memcached request headers. The constructor sets the request magic, and byte
 * field 6 holds the vbucket id. The callback and hash code carry no ByteField annotation, so they
 * stay with the request object and are not written as header fields. Subclasses supply the key.
 */
package stc.skymobi.netty.handler.codec.memcached.bean.request;

import stc.skymobi.bean.bytebean.annotation.ByteField;
import stc.skymobi.netty.closure.Closure;
import stc.skymobi.netty.handler.codec.memcached.bean.core.BinaryCommonHeader;

/**
 * 二进制参数请求头
 * 
 */
public abstract class BinaryRequestHeader extends BinaryCommonHeader
{

    @ByteField(index = 6)
    private short vbucketId;
    private Closure callback; // 用于回调业务处理的
    // 客户端一致性hash, 在server负载时，请求会被发送到vbucket.
    private Integer hashCode;

    public BinaryRequestHeader()
    {
        super();
        // 请求头的 magic 为 0x80
        setMagic((byte) -128);
    }

    public short getVbucketId()
    {
        return vbucketId;
    }

    public void setVbucketId(short vbucketId)
    {
        this.vbucketId = vbucketId;
    }

    public Closure getCallback()
    {
        return callback;
    }

    public void setCallback(Closure callback)
    {
        this.callback = callback;
    }

    public Integer getHashCode()
    {
        return hashCode;
    }

    public void setHashCode(Integer hashCode)
    {
        this.hashCode = hashCode;
    }

    public abstract String getKey();
    
}
