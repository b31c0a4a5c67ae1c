/*
 * Callback that gets each inbound message with the handler context it arrived on.
 */
package stc.skymobi.netty.transport;

import io.netty.channel.ChannelHandlerContext;

/**
 * Netty数据接收处理者
 */
public interface Receiver<I> {

    void messageReceived(ChannelHandlerContext ctx, I msg);

}
