/*
 * Turns a complete HTTP reply into a decoded message object for the handlers downstream. Only a
 * 200 reply with a non-empty body is decoded. If the channel carries a response class under
 * CTX_HTTP_RESP_CLASS, the body is decoded as TLV into that class. Otherwise it is read as an XIP
 * header followed by a signal body whose type is looked up by message code. Because the handler is
 * sharable, the codecs given through the setters serve every channel and must be set before the
 * first reply, while the response class is chosen per channel.
 */
package stc.skymobi.netty.handler.codec.http.decode;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.http.FullHttpResponse;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.bean.bytebean.core.BeanFieldCodec;
import stc.skymobi.bean.tlv.decode.TLVDecoderOfBean;
import stc.skymobi.bean.util.meta.Int2TypeMetainfo;
import stc.skymobi.bean.xip.core.SaipSignal;
import stc.skymobi.netty.util.NettyConstants;
import stc.skymobi.transport.protocol.xip.XipHeader;

/**
 * http解码器，解码后的消息对象包括：
 * 1.如果是TLV协议，且有关联的response对象Class（通过Channel的Attribute）， 生成该类型的response对象；
 * 2.如果是TLV协议，且没有关联的response对象Class（通过Channel的Attribute），生成SaipSignal对象；
 * 3.如果是JSON协议，暂不处理
 */
@ChannelHandler.Sharable
public class NettyMixedHttpDecoder extends MessageToMessageDecoder<FullHttpResponse> {

    private static final Logger logger = LoggerFactory.getLogger(NettyMixedHttpDecoder.class);

    /**
     * Caps how many body bytes the debug hex dump shows; with the default of 256, a 300-byte body
     * logs only its first 256 bytes.
     */
    private int dumpBytes = 256;

    private BeanFieldCodec saipBeanCodec;
    private Int2TypeMetainfo saipTypeMetainfo;
    private TLVDecoderOfBean tlvBeanDecoder;

    @Override
    public void decode(ChannelHandlerContext ctx, FullHttpResponse msg, List<Object> out) throws Exception {
        logger.debug("decode {}", msg);
        if (msg.getStatus().code() == 200) {

            ByteBuf content = msg.content();

            if (content.isReadable()) {

                byte[] bytes = new byte[content.readableBytes()];
                // Copies from absolute index 0 without moving the reader index, so the buffer's
                // read position is left as it was.
                content.getBytes(0, bytes);

                logger.debug("resp hex:{}", ByteBufUtil.hexDump(content, 0, bytes.length > dumpBytes ? dumpBytes : bytes.length));

                // A null here selects the XIP signal path instead of the typed TLV path.
                final Class respType = ctx.channel().attr(NettyConstants.CTX_HTTP_RESP_CLASS).get();

                Object resp;
                if (respType != null) {
                    resp = tlvBeanDecoder.decode(bytes.length, bytes, tlvBeanDecoder.getDecodeContextFactory().createDecodeContext(respType, null));
                } else {
                    resp = decodeSaipSignal(bytes);
                }

                logger.debug("decoded resp:{}", resp);
                // A null result, such as a message code with no registered class, adds nothing,
                // and the empty-output check below then fails the read.
                if (null != resp) {
                    out.add(resp);
                }
            }
        }
        if (out.isEmpty()) {
            // nothing goes on to the handlers: fail the read, whose exception gives a pooled client back
            throw new DecoderException("no response decoded from a " + msg.status() + " reply");
        }
    }

    /**
     * Decodes the fixed header first, uses its message code to pick the body class from
     * saipTypeMetainfo, and returns null when no class is registered for that code. If the array
     * is shorter than 44 bytes, copyOfRange throws IllegalArgumentException.
     */
    private SaipSignal decodeSaipSignal(byte[] bytes) throws Exception {
        XipHeader header = (XipHeader) saipBeanCodec.decode(saipBeanCodec.getDecContextFactory().createDecContext(bytes, XipHeader.class, null, null)).getValue();
        Class<?> type = saipTypeMetainfo.find(header.getMessageCode());
        if (null == type) {
            return null;
        }
        // the body follows the 44-byte XIP header
        byte[] bodyBytes = Arrays.copyOfRange(bytes, 44, bytes.length);
        // For a 60-byte reply, the body is bytes 44 to 59, which is 16 bytes, decoded as the class
        // found for the message code.
        SaipSignal signal = (SaipSignal) saipBeanCodec.decode(saipBeanCodec.getDecContextFactory().createDecContext(bodyBytes, type, null, null)).getValue();
        // The transaction id and the source and destination modules exist only in the header, so
        // they are copied onto the decoded signal for the handlers that receive it.
        if (null != signal) {
            signal.setIdentification(header.getTransactionAsUUID());
            signal.setSrcModule(header.getSrcModule());
            signal.setDstModule(header.getDstModule());
        }
        return signal;
    }

    public void setSaipBeanCodec(BeanFieldCodec saipBeanCodec) {
        this.saipBeanCodec = saipBeanCodec;
    }

    public void setSaipTypeMetainfo(Int2TypeMetainfo saipTypeMetainfo) {
        this.saipTypeMetainfo = saipTypeMetainfo;
    }

    public void setTlvBeanDecoder(TLVDecoderOfBean tlvBeanDecoder) {
        this.tlvBeanDecoder = tlvBeanDecoder;
    }

    public int getDumpBytes() {
        return dumpBytes;
    }

    public void setDumpBytes(int dumpBytes) {
        this.dumpBytes = dumpBytes;
    }
}
