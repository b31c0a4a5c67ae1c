/*
 * Yes-or-no check on one inbound message with its channel context.
 */
package stc.skymobi.netty.filter;

import io.netty.channel.ChannelHandlerContext;

public interface Filter {
	boolean doFilter(ChannelHandlerContext ctx, Object msg);
}
