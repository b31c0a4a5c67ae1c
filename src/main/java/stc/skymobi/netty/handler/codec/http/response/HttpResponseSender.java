package stc.skymobi.netty.handler.codec.http.response;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.HttpResponse;

/**
 * 1.<br> 发送response;<br>
 * 2.<br> 关闭连接(keep alived or not);<br>
 */
public interface HttpResponseSender {

    void sendResponse(Channel channel, HttpResponse response);

}
