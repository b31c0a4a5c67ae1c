/*
 * Sharable Netty handler that pairs incoming responses with waiting callbacks by an int id. Each
 * message is cast to IdentifyableOfInt, and its id is looked up in a Guava cache of closures. A
 * matching closure runs with the message and is then removed, so each id is answered at most once.
 * Responses with no matching closure are logged and dropped. The cache comes from setUuidCache and
 * must be set before any read.
 */
package stc.skymobi.netty.handler.callback;

import com.google.common.cache.Cache;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.netty.closure.Closure;
import stc.skymobi.util.IdentifyableOfInt;

@ChannelHandler.Sharable
public class IntIdCallbackResponseHandler<I extends IdentifyableOfInt> extends
		ChannelInboundHandlerAdapter {
	private static Logger logger = LoggerFactory
			.getLogger(IntIdCallbackResponseHandler.class);
	private Cache<Integer, Closure<I>> uuidCache;

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		logger.debug("hey,channelActive");
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		logger.debug("channelInactive");
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
			throws Exception {
		// Also receives the ClassCastException that Netty routes here when a read message is not
		// IdentifyableOfInt.
		logger.warn("", cause);
	}

	// I is protocol bean
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg)
			throws Exception {
		logger.debug("message received : {}", msg);

		int uuid = ((IdentifyableOfInt) msg).getIntIdentification();
		Closure<I> closure = uuidCache.getIfPresent(uuid);
		if (closure != null) {
			closure.execute((I) msg);
			// Removed only after execute returns, so a later response with the same id finds
			// nothing and is logged as unmatched.
			uuidCache.invalidate(uuid);
		} else {
			logger.warn("can't find matched uuid {}", uuid);
		}
	}

	public void setUuidCache(Cache<Integer, Closure<I>> uuidCache) {
		this.uuidCache = uuidCache;
	}
}
