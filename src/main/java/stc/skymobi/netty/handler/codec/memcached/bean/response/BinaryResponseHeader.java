/*
 * Binary memcached response header. The constructor sets the response magic, and byte field 6
 * holds the status where requests keep a vbucket id. A static table turns status codes into text
 * for getStatusString and toString.
 */
package stc.skymobi.netty.handler.codec.memcached.bean.response;

import java.util.HashMap;
import java.util.Map;

import stc.skymobi.bean.bytebean.annotation.ByteField;
import stc.skymobi.netty.handler.codec.memcached.bean.core.BinaryCommonHeader;

/**
 * 二进制响应头
 * 
 */
public class BinaryResponseHeader extends BinaryCommonHeader
{
    /**
     * Public, mutable and shared by every instance; it is filled once in the static block. A code
     * missing from it makes getStatusString return null, and toString then prints "(null)".
     */
    public static Map<Integer, String> RESPONSE_STATUS;
    static
    {
        RESPONSE_STATUS = new HashMap<Integer, String>();
        RESPONSE_STATUS.put(0x0000, "No error");
        RESPONSE_STATUS.put(0x0001, "Key not found");
        RESPONSE_STATUS.put(0x0002, "Key exists");
        RESPONSE_STATUS.put(0x0003, "Value too large");
        RESPONSE_STATUS.put(0x0004, "Invalid arguments");
        RESPONSE_STATUS.put(0x0005, "Item not stored");
        RESPONSE_STATUS.put(0x0006, "Incr/Decr on non-numeric value");
        RESPONSE_STATUS.put(0x0007, "The vbucket belongs to another server");
        RESPONSE_STATUS.put(0x0008, "Authentication error");
        RESPONSE_STATUS.put(0x0009, "Authentication continue");
        RESPONSE_STATUS.put(0x0081, "Unknown command");
        RESPONSE_STATUS.put(0x0082, "Out of memory");
        RESPONSE_STATUS.put(0x0083, "Not supported");
        RESPONSE_STATUS.put(0x0084, "Internal error");
        RESPONSE_STATUS.put(0x0085, "Busy");
        RESPONSE_STATUS.put(0x0086, "Temporary failure");
    }

    // 结果状态
    @ByteField(index = 6)
    private short status;

    public BinaryResponseHeader()
    {
        super();
        // 响应头的 magic 为 0x81
        setMagic((byte) -127);
    }

    public short getStatus()
    {
        return status;
    }

    public String getStatusString()
    {
        // The int cast matters because the keys are boxed Integers, while a short would box to
        // Short and match nothing. The cast sign-extends, so a status above 0x7FFF becomes
        // negative and finds no entry.
        return RESPONSE_STATUS.get((int)status);
    }

    public void setStatus(short status)
    {
        this.status = status;
    }

    /**
     * Only status 0 counts, so even 0x0009 (authentication continue) reports false.
     */
    public boolean isSuccess()
    {
        return 0 == status;
    }

    @Override
    public String toString()
    {
        return "BinaryResponseHeader{" + "status=" + status + "(" + getStatusString() + ")} " + super.toString();
    }

}
