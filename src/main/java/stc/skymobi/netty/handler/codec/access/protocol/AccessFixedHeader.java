/*
 * The fixed header of an access frame: 10 bytes, and 4 more (the extension) when the flag has
 * 0x100. The length (offset 4) counts the whole frame.
 */
package stc.skymobi.netty.handler.codec.access.protocol;

import stc.skymobi.bean.bytebean.annotation.ByteField;

public class AccessFixedHeader {

    @ByteField(index = 0)
    private short version;

    @ByteField(index = 1)
    private short msgCode;

    @ByteField(index = 2)
    private short length;

    @ByteField(index = 3)
    private short flag;

    @ByteField(index = 4)
    private short reserved;

    @ByteField(index = 5)
    private byte[] extension;

    /** The message code, read as an unsigned 16-bit number. */
    public int getMsgCode() {
        return msgCode & 0xffff;
    }

    public void setMsgCode(int msgCode) {
        this.msgCode = (short) msgCode;
    }

    public void setLength(short length) {
        this.length = length;
    }

    public void setFlag(short flag) {
        this.flag = flag;
    }

    public short getReserved() {
        return reserved;
    }

    public void setReserved(short reserved) {
        this.reserved = reserved;
    }

    public byte[] getExtension() {
        return extension;
    }

    public void setExtension(byte[] extension) {
        this.extension = extension;
    }

    @Override
    public String toString() {
        return "AccessFixedHeader[version=" + version + ", msgCode=" + getMsgCode() + ", length=" + length
                + ", flag=" + flag + ", reserved=" + reserved + ", extension bytes="
                + (null == extension ? 0 : extension.length) + "]";
    }
}
