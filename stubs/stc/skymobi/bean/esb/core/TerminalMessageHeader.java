/*
 * Stand-in for the outside stc.skymobi.bean.esb package (no registry serves it): the terminal's
 * own message header carried inside an ESB signal.
 */
package stc.skymobi.bean.esb.core;

public class TerminalMessageHeader implements Cloneable {

    private int srcModule;
    private int dstModule;
    private short flags;

    @Override
    public TerminalMessageHeader clone() throws CloneNotSupportedException {
        return (TerminalMessageHeader) super.clone();
    }

    public TerminalMessageHeader exchangeSrcDstModule() {
        int src = srcModule;
        srcModule = dstModule;
        dstModule = src;
        return this;
    }

    public int getSrcModule() {
        return srcModule;
    }

    public void setSrcModule(int srcModule) {
        this.srcModule = srcModule;
    }

    public int getDstModule() {
        return dstModule;
    }

    public void setDstModule(int dstModule) {
        this.dstModule = dstModule;
    }

    public short getFlags() {
        return flags;
    }

    public void setFlags(short flags) {
        this.flags = flags;
    }
}
