/*
 * Contract for terminal-to-Access signals: the mutable ESB header plus a short ack value that
 * implementers read and write.
 */
package stc.skymobi.netty.handler.codec.access.protocol.signal;

import stc.skymobi.bean.esb.core.EsbMutableHeaderable;

/**
 * @Description: 客户端应答本机的信令的顶层接口
 * 
 */
public interface EsbTerminal2AccessSignal extends EsbMutableHeaderable {
    
    public short getAck();

    public void setAck(short ack);
}
