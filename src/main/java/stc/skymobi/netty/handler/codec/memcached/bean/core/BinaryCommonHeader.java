/*
 * The fields that memcached's 24-byte binary header has in a request and a response alike; the
 * two bytes at offset 6 (index 6) are the request's vbucket id or the response's status.
 */
package stc.skymobi.netty.handler.codec.memcached.bean.core;

import stc.skymobi.bean.bytebean.annotation.ByteField;
import stc.skymobi.util.IdentifyableOfInt;

/**
 * The ByteField indexes set the order in which BeanFieldCodec reads the fields. Their sizes give
 * 1+1+2+1+1+2+4+4+8 = 24 bytes, with index 6 filled by subclasses.
 */
public abstract class BinaryCommonHeader implements IdentifyableOfInt {

    @ByteField(index = 1)
    private byte magic;

    @ByteField(index = 2)
    private byte opCode;

    @ByteField(index = 3)
    private short keyLength;

    @ByteField(index = 4)
    private byte extrasLength;

    @ByteField(index = 5)
    private byte dataType;

    /**
     * Counts the extras, the key and the value together; MemcachedNativeCodec subtracts the first
     * two from it to size the value.
     */
    @ByteField(index = 7)
    private int totalBodyLength;

    /**
     * In memcached's binary protocol the server returns the request's opaque unchanged, so a
     * response can be matched to its request by this field.
     */
    @ByteField(index = 8)
    private int opaque;

    @ByteField(index = 9)
    private long cas;

    /**
     * Identifies the frame by its opaque, which a request and its response share.
     */
    @Override
    public int getIntIdentification() {
        return opaque;
    }

    public void setMagic(byte magic) {
        this.magic = magic;
    }

    public void setOpCode(byte opCode) {
        this.opCode = opCode;
    }

    public short getKeyLength() {
        return keyLength;
    }

    public void setKeyLength(short keyLength) {
        this.keyLength = keyLength;
    }

    public byte getExtrasLength() {
        return extrasLength;
    }

    public void setExtrasLength(byte extrasLength) {
        this.extrasLength = extrasLength;
    }

    public void setDataType(byte dataType) {
        this.dataType = dataType;
    }

    public int getTotalBodyLength() {
        return totalBodyLength;
    }

    public void setTotalBodyLength(int totalBodyLength) {
        this.totalBodyLength = totalBodyLength;
    }

    public int getOpaque() {
        return opaque;
    }

    public void setOpaque(int opaque) {
        this.opaque = opaque;
    }

    public void setCas(long cas) {
        this.cas = cas;
    }

    @Override
    public String toString() {
        return "BinaryCommonHeader{magic=" + magic + ", opCode=" + opCode + ", keyLength=" + keyLength
                + ", extrasLength=" + extrasLength + ", dataType=" + dataType + ", totalBodyLength=" + totalBodyLength
                + ", opaque=" + opaque + ", cas=" + cas + "}";
    }
}
