package stc.skymobi.netty.handler.codec.access.protocol.signal;

import stc.skymobi.bean.esb.core.EsbMutableHeaderable;

/**
 * @Description: 本机对客户端发送的信令的顶层接口
 * 
 */
public interface EsbAccess2TerminalSignal extends EsbMutableHeaderable {
}
