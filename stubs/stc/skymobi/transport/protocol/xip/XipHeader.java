/*
 * Stand-in for the outside stc.skymobi.transport package (no registry serves it): the 44-byte XIP
 * header, a byte bean that starts with the 8-byte protocol id.
 */
package stc.skymobi.transport.protocol.xip;

import java.util.UUID;

import stc.skymobi.bean.bytebean.annotation.ByteField;

public class XipHeader {

    public static final long SKY_PROTOCAL_ID = 0x8aed9cf37e32b900L;

    @ByteField(index = 0)
    private long protocolId = SKY_PROTOCAL_ID;

    @ByteField(index = 1)
    private int length;

    @ByteField(index = 2)
    private int messageLength;

    @ByteField(index = 3)
    private int messageCode;

    @ByteField(index = 4)
    private short basicVer;

    @ByteField(index = 5)
    private short srcModule;

    @ByteField(index = 6)
    private short dstModule;

    @ByteField(index = 7)
    private short sourceId;

    @ByteField(index = 8)
    private UUID transaction;

    /** The signal class the header was made for, kept for the log; not on the wire. */
    private Class<?> typeForClass;

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getMessageLength() {
        return messageLength;
    }

    public void setMessageLength(int messageLength) {
        this.messageLength = messageLength;
    }

    public int getMessageCode() {
        return messageCode;
    }

    public void setMessageCode(int messageCode) {
        this.messageCode = messageCode;
    }

    public short getBasicVer() {
        return basicVer;
    }

    public void setBasicVer(short basicVer) {
        this.basicVer = basicVer;
    }

    public short getSrcModule() {
        return srcModule;
    }

    public void setSrcModule(short srcModule) {
        this.srcModule = srcModule;
    }

    public short getDstModule() {
        return dstModule;
    }

    public void setDstModule(short dstModule) {
        this.dstModule = dstModule;
    }

    public short getSourceId() {
        return sourceId;
    }

    public void setSourceId(short sourceId) {
        this.sourceId = sourceId;
    }

    public void setTransaction(UUID transaction) {
        this.transaction = transaction;
    }

    public UUID getTransactionAsUUID() {
        return transaction;
    }

    public void setTypeForClass(Class<?> typeForClass) {
        this.typeForClass = typeForClass;
    }

    @Override
    public String toString() {
        return "XipHeader[length=" + length + ", messageLength=" + messageLength + ", messageCode=" + messageCode
                + ", basicVer=" + basicVer + ", srcModule=" + srcModule + ", dstModule=" + dstModule + ", sourceId="
                + sourceId + ", transaction=" + transaction + ", type=" + typeForClass + "]";
    }
}
