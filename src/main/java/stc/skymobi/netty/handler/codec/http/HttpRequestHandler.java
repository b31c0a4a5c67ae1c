/*
 * Netty inbound handler that turns whole HTTP requests into events and reactor calls. Each
 * FullHttpRequest is wrapped with its channel attached. If an arrival event name is set, the
 * request is announced on the event bus, and then it is handed to the reactor. Channel open and
 * close fire their configured event names with the channel as the argument. Every event name and
 * the reactor are optional, but once any event name is set, eventBus must be set too.
 */
package stc.skymobi.netty.handler.codec.http;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.FullHttpRequest;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.ebus.EventBus;
import stc.skymobi.netty.handler.codec.http.reactor.HttpReactor;
import stc.skymobi.netty.handler.codec.http.request.HttpRequestExt;
import stc.skymobi.netty.util.NettyConstants;

/**
 * Sharable means one instance serves many channels, so the fields hold configuration only and no
 * per-channel state.
 */
@ChannelHandler.Sharable
public class HttpRequestHandler extends ChannelInboundHandlerAdapter {

	private final static Logger logger = LoggerFactory.getLogger(HttpRequestHandler.class);

	private String eventHttpRequestArrived;

	private String eventHttpSessionOpened;
	private String eventHttpSessionClosed;

	private EventBus eventBus;
	
	private HttpReactor reactor;

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		// IOExceptions are ignored and the channel stays open; any other error is logged and the
		// channel closed.
		if (!(cause instanceof IOException)) {
			logger.error("exceptionCaught: ", cause);
			ctx.channel().close();
		}
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		// Anything other than a complete request is only logged and goes no further, not even to
		// later handlers.
		if (!(msg instanceof FullHttpRequest)) {
			logger.warn("received msg {} is not FullHttpRequest", msg);
			return;
		}
		HttpRequestExt req = new HttpRequestExt((FullHttpRequest) msg);
		// The channel is stored on the wrapper so code that receives only the wrapper can still
		// reach the connection.
		req.setProperty(NettyConstants.PROPERTY_CHANNEL, ctx.channel());

		if (null != eventHttpRequestArrived) {
			// The event carries the raw FullHttpRequest, while the reactor gets the wrapper.
			eventBus.fireEvent(eventHttpRequestArrived, new Object[] { msg });
		}

		// With no reactor set, a request is only announced on the bus.
		if (null != reactor) {
			reactor.onHttpRequest(req);
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		if (null != eventHttpSessionClosed) {
			eventBus.fireEvent(eventHttpSessionClosed, new Object[] { ctx.channel() });
		}
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		if (null != eventHttpSessionOpened) {
			eventBus.fireEvent(eventHttpSessionOpened, new Object[] { ctx.channel() });
		}
	}

	public String getEventHttpRequestArrived() {
		return eventHttpRequestArrived;
	}

	public void setEventHttpRequestArrived(String eventHttpRequestArrived) {
		this.eventHttpRequestArrived = eventHttpRequestArrived;
	}

	public String getEventHttpSessionOpened() {
		return eventHttpSessionOpened;
	}

	public void setEventHttpSessionOpened(String eventHttpSessionOpened) {
		this.eventHttpSessionOpened = eventHttpSessionOpened;
	}

	public String getEventHttpSessionClosed() {
		return eventHttpSessionClosed;
	}

	public void setEventHttpSessionClosed(String eventHttpSessionClosed) {
		this.eventHttpSessionClosed = eventHttpSessionClosed;
	}

	public void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	public void setReactor(HttpReactor reactor) {
		this.reactor = reactor;
	}

}
