/*
 * Builds an HTTP/1.1 response from a ResponseSource: status, content, Content-Type and
 * Content-Length, and Content-Range and Date when they are set.
 */
package stc.skymobi.netty.handler.codec.http.response;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpVersion;

public class NettyHttpResponseBuilder implements HttpResponseBuilder {

    @Override
    public FullHttpResponse build(Object bean) {
        // The bean must be a ResponseSource, or this cast throws ClassCastException.
        ResponseSource source = (ResponseSource) bean;
        // Only the first getContentLength bytes of the content array are wrapped, without copying
        // them; null content gives an empty body.
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, source.getStatus(),
                null == source.getContent() ? Unpooled.EMPTY_BUFFER : Unpooled.wrappedBuffer(source.getContent(), 0,
                        source.getContentLength()));
        if (null != source.getContentType()) {
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, source.getContentType());
        }
        // Content-Length is taken from the built body, so it equals getContentLength when content
        // is set and is 0 when content is null.
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
        if (null != source.getContentRange()) {
            response.headers().set(HttpHeaderNames.CONTENT_RANGE, source.getContentRange());
        }
        if (null != source.getDate()) {
            response.headers().set(HttpHeaderNames.DATE, source.getDate());
        }
        return response;
    }
}
