/*
 * Turns outbound messages into bytes. XIP, TLV and JSON signals go whole to TlvEncoder. A
 * JSONObject, such as a control reply from NettyMixedTcpDecoder, is sent as a basic-version-100
 * header followed by its UTF-8 JSON text. Anything else writes nothing.
 */
package stc.skymobi.netty.handler.codec.tlv;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.primitives.Bytes;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.util.UUID;

import org.jocean.util.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.bean.json.JSONSignal;
import stc.skymobi.bean.tlv.TLVSignal;
import stc.skymobi.bean.xip.core.XipSignal;
import stc.skymobi.netty.util.TlvEncoder;

/**
 * XipSignal、TLVSignal或者JSONSignal编码器
 * 
 */
@ChannelHandler.Sharable
public class NettyMixedTcpEncoder extends MessageToByteEncoder<Object> {

    private static final Logger logger = LoggerFactory.getLogger(NettyMixedTcpEncoder.class);
    private TlvEncoder tlvEncoder;

    @Override
    public void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) throws Exception {
        // Non-signal messages return early from this block; the only one that can produce bytes is
        // a JSONObject.
        if (!(msg instanceof XipSignal || msg instanceof TLVSignal || msg instanceof JSONSignal)) {
            if (msg instanceof JSONObject) {
                try {
                    // A missing or malformed _transactionId makes fromString throw. The catch
                    // below logs it and writes nothing, so such replies are dropped.
                    final UUID id = UUID.fromString(((JSONObject)msg).getString("_transactionId"));
                    if (logger.isDebugEnabled()) {
                        logger.debug("encoding JSONObject {} to wrappedBuffer", msg);
                    }
                    if (null != id) {
                        String jsonString = JSON.toJSONString(msg);
                        final byte[] jsonBytes = jsonString.getBytes("UTF-8");
                        // basic ver 100: inner control message
                        out.writeBytes(Bytes.concat(
                                tlvEncoder.genHeaderToBytes((byte) 100, id, 1, jsonBytes.length),
                                jsonBytes));
                    } else {
                        if (logger.isWarnEnabled()) {
                            logger.warn("{} is json but missing _transactionId", msg);
                        }
                    }
                } catch (Exception e) {
                    logger.error("exception when encode JSONObject {}, detail: {}", msg,
                            ExceptionUtils.exception2detail(e));
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("{} is not a xipSignal/tlvSignal/json", msg);
                }
            }
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("encoding saipSignal/tlvSignal/JSONSignal {} to wrappedBuffer ...", msg);
        }
        // For signals, TlvEncoder produces the header together with the body.
        byte[] bytes = this.tlvEncoder.encode(msg);
        out.writeBytes(bytes);
    }

    public void setTlvEncoder(TlvEncoder tlvEncoder) {
        this.tlvEncoder = tlvEncoder;
    }
}
