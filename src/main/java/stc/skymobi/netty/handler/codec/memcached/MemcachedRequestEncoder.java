/*
 * Netty outbound encoder that turns BinaryRequestHeader messages into bytes with the shared bean
 * codec from MemcachedNativeCodec and writes them to the outgoing buffer. With debug logging on,
 * the encoded request is logged in hex.
 */
package stc.skymobi.netty.handler.codec.memcached;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.netty.handler.codec.memcached.bean.request.BinaryRequestHeader;
import stc.skymobi.util.ByteUtils;

public class MemcachedRequestEncoder extends MessageToByteEncoder {
	private static Logger logger = LoggerFactory.getLogger(MemcachedRequestEncoder.class);

	public void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) throws Exception {
		// Messages that are not request headers add nothing to the buffer.
		if (isHandled(msg)) {
			byte[] result = encode(msg);
			if (logger.isDebugEnabled()) {
				logger.debug("send request:{}", ByteUtils.bytesAsHexString(result, 128));
			}
			out.writeBytes(result);
		}
	}

	public static boolean isHandled(Object value) {
		return (value instanceof BinaryRequestHeader);
	}

	public byte[] encode(Object value) throws UnsupportedEncodingException {
		// The encoding context is built from the value's runtime class, so subclasses of the
		// header are encoded by their own layout.
		return MemcachedNativeCodec.getBeanCodec().encode(MemcachedNativeCodec.getBeanCodec().getEncContextFactory().createEncContext(value, value.getClass(), null));
	}
}
