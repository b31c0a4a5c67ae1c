/*
 * Pooled Netty client holding one channel to a fixed remote address. connect opens the channel on
 * a shared NIO event loop group and places a ChannelObserver ahead of the pipeline stage named
 * "handler"; send stamps the channel with the message's UUID and expected response class before
 * writing. When a reply is read, the observer takes the UUID back off the channel, returns this
 * client to its pool and passes the reply on carrying that UUID. Channel close and errors also
 * return the client, and a flag keeps it from being returned twice.
 */
package stc.skymobi.netty.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.util.AttributeKey;

import java.util.UUID;

import org.apache.commons.pool2.ObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.bean.tlv.annotation.HttpTLVAttribute;
import stc.skymobi.netty.handler.codec.http.response.DefaultIdentifiableHttpResponse;
import stc.skymobi.netty.transport.PoolableSender;
import stc.skymobi.netty.util.NettyConstants;
import stc.skymobi.util.Identifyable;
import stc.skymobi.util.MutableIdentifyable;

public class HttpClient implements PoolableSender {

	private static Logger logger = LoggerFactory.getLogger(HttpClient.class);

	/**
	 * Shared by all instances in the JVM; nothing in this class shuts it down.
	 */
	private static final NioEventLoopGroup NIO_EVENT_LOOP_GROUP = new NioEventLoopGroup();

	/**
	 * Per-channel slot for the UUID of the request in flight: send sets it and the observer's read
	 * clears it.
	 */
	private static final AttributeKey<UUID> CTX_UUID = AttributeKey.valueOf("CTX_UUID");

	private ChannelInitializer httpClientInitializer;

	private Bootstrap bootstrap = new Bootstrap();

	private String remoteAddress;

	private int remotePort;

	/**
	 * With this default and localPort 0, the OS picks the local interface and an ephemeral port.
	 */
	private String localAddress = "0.0.0.0";

	private int localPort;

	private int connectTimeoutMillis = 10 * 1000;

	private boolean connected;

	private Channel channel;

	/**
	 * Set when the client goes back to the pool; returnClientToPool checks it so a read followed
	 * by a close or exception returns the client only once.
	 */
	private boolean isReturnedToPool;

	private ObjectPool pool;

	private HttpClient client = this;

	private final class ChannelObserver extends ChannelInboundHandlerAdapter {

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
			// take the uuid before the client goes back: the next send on this channel sets its own
			UUID uuid = ctx.channel().attr(CTX_UUID).getAndSet(null);
			returnClientToPool("messageReceived");

			if (uuid == null) {
				super.channelRead(ctx, msg);
			} else {
				// A full HTTP response has no identity of its own, so it is wrapped together with
				// the UUID; other messages get the UUID only when they are mutable.
				if (msg instanceof FullHttpResponse) {
					DefaultIdentifiableHttpResponse response = new DefaultIdentifiableHttpResponse();
					response.setUuid(uuid);
					response.setHttpResponse((FullHttpResponse) msg);
					super.channelRead(ctx, response);
				} else {
					if (msg instanceof MutableIdentifyable) {
						((MutableIdentifyable) msg).setIdentification(uuid);
					}
					super.channelRead(ctx, msg);
				}
			}

		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) throws Exception {
			// Clearing the channel makes the factory's validateObject fail, so the next borrow
			// reconnects.
			connected = false;
			channel = null;
			returnClientToPool("channelInactive");
			super.channelInactive(ctx);
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
			logger.error("exceptionCaught ", cause);
			returnClientToPool("exceptionCaught");
			super.exceptionCaught(ctx, cause);
		}

		private void returnClientToPool(String reason) throws Exception {
			// Without a pool the client is only logged, never returned.
			if (pool == null) {
				logger.info("http client pool is not set,there will be pool leak if you are " + "using a http client pool.");
			} else {
				if (client.isReturnedToPool()) {
					logger.debug("{},client {} is returned to pool already, so don't return it again", reason, client);
				} else {
					client.setReturnedToPool(true);
					pool.returnObject(client);
					logger.debug("{},and returned {} to pool", reason, client);
				}
			}
		}
	}


	@Override
	public void send(Object message) {
		if (message == null) {
			return;
		}

		// A message that is not Identifyable leaves any earlier UUID attribute in place.
		if (message instanceof Identifyable) {
			channel.attr(CTX_UUID).set(((Identifyable) message).getIdentification());
		}
		HttpTLVAttribute attr = message.getClass().getAnnotation(HttpTLVAttribute.class);
		// The response type comes from the message class's HttpTLVAttribute, or null without the
		// annotation, and is stored for whatever reads CTX_HTTP_RESP_CLASS on this channel.
		channel.attr(NettyConstants.CTX_HTTP_RESP_CLASS).set(attr != null ? attr.responseType() : null);
		// channel is set only by connect and cleared on inactivity, so send relies on a connected
		// client.
		channel.writeAndFlush(message);
	}


	public HttpClient connect() throws Exception {
		bootstrap.group(NIO_EVENT_LOOP_GROUP).channel(NioSocketChannel.class).localAddress(localAddress, localPort)
				.remoteAddress(remoteAddress, remotePort).option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeoutMillis).handler(httpClientInitializer);
		ChannelFuture future = bootstrap.connect();
		logger.debug("connection opened,waiting for channel connected!");
		// sync rethrows a failed or timed-out connect, so once past this line connected is true.
		channel = future.sync().channel();
		connected = future.isSuccess();
		// Placing the observer before "handler" lets it attach UUIDs before that handler sees
		// replies; without such a stage it goes last.
		if (channel.pipeline().get("handler") != null) {
			channel.pipeline().addBefore("handler", "observer", new ChannelObserver());
		} else {
			channel.pipeline().addLast("observer", new ChannelObserver());
		}
		logger.debug("new http client channel established!");
		return this;
	}

	/**
	 * Only closes the channel; channelInactive then clears state and returns the client to the
	 * pool.
	 */
	public void close() {
		if (channel != null) {
			channel.close();
		}
	}

	@Override
	public String toString() {
		return "httpClient[" + channel + "]";
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	public boolean isConnected() {
		return connected;
	}

	@Override
	public Channel getChannel() {
		return channel;
	}

	public String getLocalAddress() {
		return localAddress;
	}

	public void setLocalAddress(String localAddress) {
		this.localAddress = localAddress;
	}

	public int getLocalPort() {
		return localPort;
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	public void setPool(ObjectPool pool) {
		this.pool = pool;
	}

	public void setHttpClientInitializer(ChannelInitializer httpClientInitializer) {
		this.httpClientInitializer = httpClientInitializer;
	}

	@Override
	public boolean isReturnedToPool() {
		return isReturnedToPool;
	}

	@Override
	public void setReturnedToPool(boolean returnedToPool) {
		this.isReturnedToPool = returnedToPool;
	}

	public void setConnectTimeoutMillis(int connectTimeoutMillis) {
		this.connectTimeoutMillis = connectTimeoutMillis;
	}
}
