/*
 * Collects string constants for property names, header names and content types used by the Netty
 * layer, plus one typed channel attribute key.
 */
package stc.skymobi.netty.util;

import io.netty.util.AttributeKey;

public class NettyConstants {
  public static final String PROPERTY_CHANNEL = "channel";
  
  public static final String JSON_TYPE = "application/json";
  public static final String TLV_TYPE = "application/x-tlv";
  public static final String HEADER_UUID = "uuid";
  public static final String HTTP_REQUEST = "httpRequest";
  
  /**
	 * 对于http协议，aio的channelRead绑定httpResp使用.
	 * 因为对于Http，一个请求对应一个响应。此绑定，是为了在异步时，能够接收到消息时，知道对应请求，所以该方案不适用于SIP/SSIP这样的类型。
	 * （在异步环境下，原本request和response就是不一样的）
	 */
	public static final AttributeKey<Class> CTX_HTTP_RESP_CLASS = AttributeKey.valueOf("CTX_HTTP_RESP_CLASS");
}
