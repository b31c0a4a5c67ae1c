/*
 * Prepares each memcached client channel: MemcachedNativeCodec handles the wire format, then the
 * injected response handler receives the codec's output.
 */
package stc.skymobi.netty.initializer;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

import stc.skymobi.netty.handler.codec.memcached.MemcachedNativeCodec;

public class MemcachedClientInitializer extends ChannelInitializer<Channel> {
	private ChannelHandler memcachedResponseHandler;

	@Override
	public void initChannel(Channel ch) throws Exception {
		ChannelPipeline pipeline = ch.pipeline();
		pipeline.addLast("codec", new MemcachedNativeCodec());
		// This one handler instance is shared by every channel set up here.
		pipeline.addLast("handler", this.memcachedResponseHandler);
	}

	public void setMemcachedResponseHandler(ChannelHandler memcachedResponseHandler) {
		this.memcachedResponseHandler = memcachedResponseHandler;
	}

}
