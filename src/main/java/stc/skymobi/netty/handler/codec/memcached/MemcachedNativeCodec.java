/*
 * The codec of a memcached channel: requests go out through MemcachedRequestEncoder in memcached's
 * binary protocol; each binary response comes in as a BinaryResponseHeader with its opaque and
 * status, and a get's as a RetrievalResponse whose value is decoded as text when its request asked
 * asString, else by the flags stored with it. The bean codec is shared by all channels.
 */
package stc.skymobi.netty.handler.codec.memcached;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.CombinedChannelDuplexHandler;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import stc.skymobi.bean.bytebean.core.BeanFieldCodec;
import stc.skymobi.netty.client.MemCachedClient;
import stc.skymobi.netty.handler.codec.memcached.bean.request.RetrievalRequest;
import stc.skymobi.netty.handler.codec.memcached.bean.response.BinaryResponseHeader;
import stc.skymobi.netty.handler.codec.memcached.bean.response.RetrievalResponse;

/**
 * The inbound side is the frame decoder defined in the constructor and the outbound side is
 * MemcachedRequestEncoder; write is overridden to note which gets want text.
 */
public class MemcachedNativeCodec extends CombinedChannelDuplexHandler<ByteToMessageDecoder, MemcachedRequestEncoder> {

    /**
     * Size of memcached's binary header, read before anything in the body.
     */
    private static final int HEADER_LENGTH = 24;
    private static final byte OPCODE_GET = 0x00;
    private static final BeanFieldCodec BEAN_CODEC = new BeanFieldCodec();

    /** Opaques of the gets on this channel that asked for their value as text. */
    private final Set<Integer> asStringOpaques = ConcurrentHashMap.newKeySet();

    /**
     * Decodes values stored with MemCachedClient.MARKER_OTHERS by Java deserialization.
     */
    private final ObjectTransCoder objectTransCoder = new ObjectTransCoder();

    public MemcachedNativeCodec() {
        init(new ByteToMessageDecoder() {
            @Override
            protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
                // Waits until a whole frame is buffered: first the 24-byte header, then the
                // header's total body length, an int at offset 8. For example, a body of 10 bytes
                // needs 34 readable bytes. Returning without reading leaves the bytes for the next
                // call.
                if (in.readableBytes() < HEADER_LENGTH
                        || in.readableBytes() < HEADER_LENGTH + in.getInt(in.readerIndex() + 8)) {
                    return;
                }
                // One response is decoded per call, and decodeResponse reads exactly the frame's
                // 24 + body bytes.
                out.add(decodeResponse(in));
            }
        }, new MemcachedRequestEncoder());
    }

    public static BeanFieldCodec getBeanCodec() {
        return BEAN_CODEC;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // The opaque is recorded before the write goes on to the encoder, so the entry exists
        // before the reply to that request can arrive.
        if (msg instanceof RetrievalRequest && ((RetrievalRequest) msg).isAsString()) {
            asStringOpaques.add(((RetrievalRequest) msg).getOpaque());
        }
        super.write(ctx, msg, promise);
    }

    private BinaryResponseHeader decodeResponse(ByteBuf in) throws Exception {
        byte[] headerBytes = new byte[HEADER_LENGTH];
        in.readBytes(headerBytes);
        // The byte at offset 1 of the header is the opcode; 0x00 is get, whose response is decoded
        // as a RetrievalResponse.
        boolean retrieval = headerBytes[1] == OPCODE_GET;
        BinaryResponseHeader response = (BinaryResponseHeader) BEAN_CODEC.decode(BEAN_CODEC.getDecContextFactory()
                .createDecContext(headerBytes, retrieval ? RetrievalResponse.class : BinaryResponseHeader.class,
                        null, null)).getValue();
        // A get response's flags are the first 4 bytes of the extras. getInt at readerIndex peeks
        // without advancing, so the skip below still covers the extras.
        int flags = response.getExtrasLength() >= 4 ? in.getInt(in.readerIndex()) : 0;
        in.skipBytes(response.getExtrasLength() + response.getKeyLength());
        // The value is the body minus extras and key; for example, a total body of 9 with 4 extras
        // bytes and no key leaves 5 value bytes.
        byte[] value = new byte[response.getTotalBodyLength() - response.getExtrasLength() - response.getKeyLength()];
        in.readBytes(value);

        // Removal happens for every response, failed ones included, so the set does not keep
        // opaques that have been answered.
        boolean asString = asStringOpaques.remove(response.getOpaque());
        // Only successful gets receive a value; other responses return with the value left unset.
        if (retrieval && response.isSuccess()) {
            RetrievalResponse retrievalResponse = (RetrievalResponse) response;
            // A request for text takes precedence over the stored flags.
            if (asString) {
                retrievalResponse.setValue(new String(value, StandardCharsets.UTF_8));
            } else if (flags == MemCachedClient.MARKER_OTHERS) {
                retrievalResponse.setValue(objectTransCoder.decode(new ByteArrayInputStream(value)));
            } else {
                retrievalResponse.setValue(NativeHandler.decode(value, flags));
            }
        }
        return response;
    }
}
