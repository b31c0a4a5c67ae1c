/*
 * Writes a response to its channel, and closes the channel after it unless the response keeps
 * the connection alive.
 */
package stc.skymobi.netty.handler.codec.http.response;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpUtil;

public class NettyHttpResponseSender implements HttpResponseSender {

    @Override
    public void sendResponse(Channel channel, HttpResponse response) {
        ChannelFuture future = channel.writeAndFlush(response);
        if (!HttpUtil.isKeepAlive(response)) {
            future.addListener(ChannelFutureListener.CLOSE);
        }
    }
}
