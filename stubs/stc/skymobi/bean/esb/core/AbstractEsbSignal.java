/*
 * Stand-in for the outside stc.skymobi.bean.esb package (no registry serves it): what signals
 * between an access server and a module carry: addresses, connection sequence number, terminal
 * and its message header.
 */
package stc.skymobi.bean.esb.core;

import java.util.UUID;

import stc.skymobi.util.MutableIdentifyable;

public abstract class AbstractEsbSignal implements MutableIdentifyable {

    private UUID identification = UUID.randomUUID();
    private int srcESBAddr;
    private int dstESBAddr;
    private int seqNum;
    private TerminalAccessInfo terminalAccessInfo;
    private TerminalMessageHeader terminalMessageHeader;

    @Override
    public UUID getIdentification() {
        return identification;
    }

    @Override
    public void setIdentification(UUID identification) {
        this.identification = identification;
    }

    public int getSrcESBAddr() {
        return srcESBAddr;
    }

    public void setSrcESBAddr(int srcESBAddr) {
        this.srcESBAddr = srcESBAddr;
    }

    public int getDstESBAddr() {
        return dstESBAddr;
    }

    public void setDstESBAddr(int dstESBAddr) {
        this.dstESBAddr = dstESBAddr;
    }

    public int getSeqNum() {
        return seqNum;
    }

    public void setSeqNum(int seqNum) {
        this.seqNum = seqNum;
    }

    public TerminalAccessInfo getTerminalAccessInfo() {
        return terminalAccessInfo;
    }

    public void setTerminalAccessInfo(TerminalAccessInfo terminalAccessInfo) {
        this.terminalAccessInfo = terminalAccessInfo;
    }

    public TerminalMessageHeader getTerminalMessageHeader() {
        return terminalMessageHeader;
    }

    public void setTerminalMessageHeader(TerminalMessageHeader terminalMessageHeader) {
        this.terminalMessageHeader = terminalMessageHeader;
    }
}
