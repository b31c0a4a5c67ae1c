/*
 * Forwards every inbound message to the event bus under one configured event name. Both eventBus
 * and eventResponseReceived must be set before traffic arrives.
 */
package stc.skymobi.netty.handler.codec.http;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.ebus.EventBus;

@ChannelHandler.Sharable
public class HttpResponseHandler extends ChannelInboundHandlerAdapter {

	private static Logger logger = LoggerFactory.getLogger(HttpResponseHandler.class);

	private EventBus eventBus;

	private String eventResponseReceived;

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		// There is no type check or null check on the event name, and the message is not passed on
		// to later handlers in the pipeline.
		logger.debug("fire event {} : {}", eventResponseReceived, msg);
		eventBus.fireEvent(eventResponseReceived, new Object[] { msg });
	}

	public String getEventResponseReceived() {
		return eventResponseReceived;
	}

	public void setEventResponseReceived(String eventResponseReceived) {
		this.eventResponseReceived = eventResponseReceived;
	}

	public void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}
}
