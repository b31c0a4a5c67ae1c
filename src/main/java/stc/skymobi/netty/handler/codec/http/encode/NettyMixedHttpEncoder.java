/*
 * Turns each outgoing TLVSignal into a complete HTTP/1.1 POST whose body is the signal's TLV
 * encoding. The signal runs through the configured TLVEncoderOfBean, and the resulting byte chunks
 * are joined into one array. The request path comes from the class's HttpTLVAttribute annotation
 * when one is present. The encoder must be set through setTlvBeanEncoder before the first write,
 * and since the handler is sharable it serves every channel it is added to.
 */
package stc.skymobi.netty.handler.codec.http.encode;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.bean.tlv.TLVSignal;
import stc.skymobi.bean.tlv.annotation.HttpTLVAttribute;
import stc.skymobi.bean.tlv.encode.TLVEncodeContext;
import stc.skymobi.bean.tlv.encode.TLVEncoderOfBean;
import stc.skymobi.util.ByteUtils;

/**
 * 把TLVSignal对象编码成TLV协议的http对象
 */
@ChannelHandler.Sharable
public class NettyMixedHttpEncoder extends MessageToMessageEncoder<TLVSignal> {

    private static final Logger logger = LoggerFactory.getLogger(NettyMixedHttpEncoder.class);

    private TLVEncoderOfBean tlvBeanEncoder;

    @Override
    public void encode(ChannelHandlerContext ctx, TLVSignal msg, List<Object> out) throws Exception {
        logger.debug("encoding HTTP TLVSignal...");
        // The context is built from the runtime class of the message, so the encoding follows the
        // concrete signal class rather than TLVSignal itself.
        TLVEncodeContext tlvEncodeContext = tlvBeanEncoder.getEncodeContextFactory().createEncodeContext(msg.getClass(), null);
        List<byte[]> byteList = tlvBeanEncoder.encode(msg, tlvEncodeContext);
        byte[] bytes = ByteUtils.union(byteList);
        // Without the annotation, the request goes to the root path.
        String uri = "/";
        HttpTLVAttribute attr = msg.getClass().getAnnotation(HttpTLVAttribute.class);
        if (attr != null) {
            String u = attr.uri();
            // Adds a missing leading slash: an annotation uri of "query" becomes "/query", while
            // "/query" is kept unchanged.
            uri = u.startsWith("/") ? u : "/" + u;
        }

        FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, uri);
        // The length is the joined array's size, so it matches exactly the bytes written into the
        // content below.
        request.headers().set("Content-Length", bytes.length);
        request.content().writeBytes(Unpooled.wrappedBuffer(bytes));
        out.add(request);
    }

    public void setTlvBeanEncoder(TLVEncoderOfBean tlvBeanEncoder) {
        this.tlvBeanEncoder = tlvBeanEncoder;
    }
}
