/*
 * Tests a mixed TCP codec that carries SAIP, SSIP, TLV and JSON signals over one connection. An
 * echo server, started once for the class, writes back every decoded message. A client with the
 * same pipeline therefore gets each signal back encoded and decoded again, and matches it to its
 * request by UUID. Other tests feed bytes to an EmbeddedChannel to check messages split across
 * buffers or joined in one, the closing of connections with bad lengths, and JSON control
 * messages. Those control messages invoke a registered MBean and come back as feedback results.
 */
package stc.skymobi.netty.handler.codec.tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.primitives.Bytes;

import stc.skymobi.bean.bytebean.annotation.ByteField;
import stc.skymobi.bean.bytebean.core.BeanFieldCodec;
import stc.skymobi.bean.json.JSONSignal;
import stc.skymobi.bean.json.annotation.JSONMessage;
import stc.skymobi.bean.tlv.decode.TLVDecoderOfBean;
import stc.skymobi.bean.tlv.encode.TLVEncoderOfBean;
import stc.skymobi.bean.util.meta.Int2TypeMetainfo;
import stc.skymobi.bean.xip.annotation.SaipSignalAnnotation;
import stc.skymobi.bean.xip.annotation.SsipSignal;
import stc.skymobi.bean.xip.core.SaipSignal;
import stc.skymobi.bean.xip.core.XipSignal;
import stc.skymobi.ebus.DefaultEventBus;
import stc.skymobi.netty.Events;
import stc.skymobi.netty.closure.Closure;
import stc.skymobi.netty.example.GreetRequest;
import stc.skymobi.netty.handler.FireEventOnResponseHandler;
import stc.skymobi.netty.handler.callback.UUIDCallbackResponseHandler;
import stc.skymobi.netty.util.TlvEncoder;
import stc.skymobi.transport.protocol.xip.XipHeader;
import stc.skymobi.util.Identifyable;
import stc.skymobi.util.MutableIdentifyable;

public class TcpCodecTest {

    /**
     * This is the base of the test signals: each instance gets a random UUID, and the round-trip
     * test expects that UUID back on the reply. The number is the byte field at index 0.
     */
    public static class Signal implements MutableIdentifyable {
        private UUID identification = UUID.randomUUID();
        @ByteField(index = 0)
        private int number;

        public UUID getIdentification() { return identification; }
        public void setIdentification(UUID id) { identification = id; }
        public int getNumber() { return number; }
        public void setNumber(int number) { this.number = number; }
    }

    /**
     * Message code 11 maps to this class in the decoder's XIP table, and text follows number as
     * byte field 1.
     */
    @SaipSignalAnnotation(messageCode = 11)
    public static class Saip extends Signal implements SaipSignal {
        @ByteField(index = 1)
        private String text;
        /**
         * The module accessors return 0 and ignore writes; they exist only because SaipSignal
         * requires them.
         */
        public short getSrcModule() { return 0; }
        public void setSrcModule(short module) { }
        public short getDstModule() { return 0; }
        public void setDstModule(short module) { }
    }

    /**
     * Message code 12 maps to this class in the XIP table; the JSON table maps code 13 to Json
     * below.
     */
    @SsipSignal(messageCode = 12)
    public static class Ssip extends Signal implements XipSignal {
    }

    @JSONMessage(messageCode = 13)
    public static class Json extends Signal implements JSONSignal {
    }

    /**
     * The name is the implementing class's name plus "MBean", which is how JMX accepts Calculator
     * as a standard MBean.
     */
    public interface CalculatorMBean {
        int add(int a, int b);
    }

    public static class Calculator implements CalculatorMBean {
        public int add(int a, int b) {
            return a + b;
        }
    }

    /**
     * One bean codec serves the shared TLV encoder, every decoder and the XIP header encoding in
     * assertRefused.
     */
    private static final BeanFieldCodec CODEC = new BeanFieldCodec();
    private static final TlvEncoder TLV_ENCODER = new TlvEncoder();
    private static int port;

    static {
        TLV_ENCODER.setXipBeanCodec(CODEC);
        TLV_ENCODER.setTlvBeanEncoder(new TLVEncoderOfBean());
    }

    @BeforeClass
    public static void startEchoServer() throws Exception {
        // Registers the calculator under the only object name the decoder lists as invokable.
        ManagementFactory.getPlatformMBeanServer().registerMBean(new Calculator(),
                new ObjectName("test:type=Calculator"));
        // Echoes every decoded message back through the encoder. It reports itself sharable
        // because the same instance is added to every accepted channel's pipeline, and Netty
        // rejects adding a non-sharable instance to a second pipeline.
        final ChannelHandler echo = new ChannelInboundHandlerAdapter() {
            @Override
            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                ctx.writeAndFlush(msg);
            }

            @Override
            public boolean isSharable() {
                return true;
            }
        };
        // Binds to port 0 on a single-thread group and keeps the bound port for clients.
        port = ((java.net.InetSocketAddress) new ServerBootstrap().group(new NioEventLoopGroup(1))
                .channel(NioServerSocketChannel.class).childHandler(pipeline(echo))
                .bind("127.0.0.1", 0).sync().channel().localAddress()).getPort();
    }

    /**
     * Called once per channel by the pipeline, so each channel gets its own decoder, while one
     * encoder instance is shared.
     */
    public static NettyMixedTcpDecoder decoder() {
        Map<Integer, Class<?>> xip = new HashMap<Integer, Class<?>>();
        xip.put(11, Saip.class);
        xip.put(12, Ssip.class);
        NettyMixedTcpDecoder decoder = new NettyMixedTcpDecoder();
        decoder.setXipBeanCodec(CODEC);
        decoder.setXipTypeMetainfo(metainfo(xip));
        decoder.setTlvBeanDecoder(new TLVDecoderOfBean());
        // The TLV table maps code 1001 to GreetRequest, and JSON code 13 maps to Json.
        decoder.setTlvTypeMetainfo(metainfo(java.util.Collections.<Integer, Class<?>>singletonMap(1001, GreetRequest.class)));
        decoder.setJsonTypeMetainfo(metainfo(java.util.Collections.<Integer, Class<?>>singletonMap(13, Json.class)));
        decoder.setInvokableObjectNames(java.util.Collections.singleton("test:type=Calculator"));
        return decoder;
    }

    private static Int2TypeMetainfo metainfo(Map<Integer, Class<?>> types) {
        Int2TypeMetainfo metainfo = new Int2TypeMetainfo();
        metainfo.setCode2Type(types);
        return metainfo;
    }

    /** The pipeline of either side: the encoder, a decoder knowing this test's signals, then the handler. */
    public static ChannelInitializer<Channel> pipeline(final ChannelHandler handler) {
        final NettyMixedTcpEncoder encoder = new NettyMixedTcpEncoder();
        encoder.setTlvEncoder(TLV_ENCODER);
        return new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel ch) {
                ch.pipeline().addLast(encoder, decoder(), handler);
            }
        };
    }

    private static Channel connect(ChannelHandler handler) throws InterruptedException {
        // Each client uses the same pipeline as the server, so replies are decoded back into
        // signal classes.
        return new Bootstrap().group(new NioEventLoopGroup(1)).channel(NioSocketChannel.class).handler(pipeline(handler))
                .connect("127.0.0.1", port).sync().channel();
    }

    @Test
    public void saipSsipTlvAndJsonSignalsCrossASocket() throws Exception {
        // The handler looks up each reply's UUID in this cache and calls the callback stored
        // there.
        final Cache<UUID, Closure<Identifyable>> callbacks = CacheBuilder.newBuilder().build();
        UUIDCallbackResponseHandler<Identifyable> handler = new UUIDCallbackResponseHandler<Identifyable>();
        handler.setUuidCache(callbacks);
        Channel client = connect(handler);

        Saip saip = new Saip();
        saip.setNumber(1);
        saip.text = "saip";
        Ssip ssip = new Ssip();
        ssip.setNumber(2);
        GreetRequest tlv = new GreetRequest();
        tlv.setName("tlv");
        // Sets a source id so the test can check it survives the round trip.
        tlv.setSourceId((short) 7);
        Json json = new Json();
        json.setNumber(4);
        Map<Identifyable, CompletableFuture<Identifyable>> replies = new HashMap<Identifyable, CompletableFuture<Identifyable>>();
        for (Identifyable signal : Arrays.<Identifyable>asList(saip, ssip, tlv, json)) {
            CompletableFuture<Identifyable> reply = new CompletableFuture<Identifyable>();
            // The callback is stored before the write, so even a fast reply finds it.
            callbacks.put(signal.getIdentification(), reply::complete);
            replies.put(signal, reply);
            client.writeAndFlush(signal);
        }
        for (Map.Entry<Identifyable, CompletableFuture<Identifyable>> entry : replies.entrySet()) {
            // Waits up to 5 seconds for each reply; both the class and the UUID must match the
            // signal that was sent.
            Identifyable reply = entry.getValue().get(5, TimeUnit.SECONDS);
            assertEquals(entry.getKey().getClass(), reply.getClass());
            assertEquals(entry.getKey().getIdentification(), reply.getIdentification());
        }
        assertEquals("saip", ((Saip) replies.get(saip).get()).text);
        assertEquals(2, ((Ssip) replies.get(ssip).get()).getNumber());
        assertEquals("tlv", ((GreetRequest) replies.get(tlv).get()).getName());
        assertEquals(7, ((GreetRequest) replies.get(tlv).get()).getSourceId());
        assertEquals(4, ((Json) replies.get(json).get()).getNumber());
        client.close();
    }

    @Test
    public void splitAndJoinedMessagesDecodeWholeAndUnknownCodesAreDropped() throws Exception {
        Json first = new Json();
        first.setNumber(1);
        Ssip unknown = new Ssip();
        Json second = new Json();
        second.setNumber(2);
        byte[] unknownBytes = TLV_ENCODER.encode(unknown);
        unknownBytes[19] = 99; // message code 12 -> 99, registered nowhere
        // Three messages joined in one array, with the unknown-code message in the middle.
        byte[] bytes = Bytes.concat(TLV_ENCODER.encode(first), unknownBytes, TLV_ENCODER.encode(second));
        EmbeddedChannel channel = new EmbeddedChannel(decoder());
        // Feeds the first 10 bytes, then 40 more; after these 50 bytes nothing has been decoded
        // yet.
        channel.writeInbound(Unpooled.wrappedBuffer(bytes, 0, 10));
        channel.writeInbound(Unpooled.wrappedBuffer(bytes, 10, 40));
        assertNull(channel.readInbound());
        // The rest of the bytes give both Json messages in order; the unknown message between them
        // is dropped without ending the stream.
        channel.writeInbound(Unpooled.wrappedBuffer(bytes, 50, bytes.length - 50));
        assertEquals(1, ((Json) channel.readInbound()).getNumber());
        assertEquals(2, ((Json) channel.readInbound()).getNumber());
        assertNull(channel.readInbound());
    }

    private static void assertRefused(int messageLength) {
        // Encodes only a header with the given length and basic version 3, followed by 64 zero
        // bytes.
        XipHeader header = new XipHeader();
        header.setMessageLength(messageLength);
        header.setBasicVer((short) 3);
        EmbeddedChannel channel = new EmbeddedChannel(decoder());
        try {
            channel.writeInbound(Unpooled.wrappedBuffer(CODEC.encode(CODEC.createEncContext(header, XipHeader.class, null)),
                    new byte[64]));
        } catch (RuntimeException expected) {
            // the decoder closes the connection and throws
        }
        // Whether or not an exception came through, the channel must be closed.
        assertFalse(channel.isOpen());
    }

    @Test
    public void negativeOrOverlongLengthClosesTheConnection() {
        assertRefused(-1);
        // 2 * 1024 * 1024 is 2,097,152 bytes, which the test expects the decoder to treat as too
        // long.
        assertRefused(2 * 1024 * 1024);
    }

    private static JSONObject control(String type, String operation, Object... params) {
        // The transaction id is random so the feedback result can be matched to the message that
        // caused it; the params travel as strings.
        JSONObject message = new JSONObject();
        message.put("_msgtype", type);
        message.put("_transactionId", UUID.randomUUID().toString());
        message.put("objectName", "test:type=Calculator");
        message.put("operationName", operation);
        message.put("params", new JSONArray(Arrays.asList(params)));
        return message;
    }

    @Test
    public void invokeMBeanComesBackAsFeedbackResult() throws Exception {
        DefaultEventBus eventBus = new DefaultEventBus();
        BlockingQueue<Object> results = Events.listen(eventBus, "feedback");
        // Puts every received message on the "feedback" event, which the results queue listens to.
        FireEventOnResponseHandler handler = new FireEventOnResponseHandler();
        handler.setEventBus(eventBus);
        handler.setEventResponseReceived("feedback");
        Channel client = connect(handler);

        // Calls add with "2" and "3"; the result's retval comes back as the string "5".
        JSONObject invoke = control("invokeMBean", "add", "2", "3");
        client.writeAndFlush(invoke);
        JSONObject result = (JSONObject) results.poll(5, TimeUnit.SECONDS);
        assertEquals("feedbackResult", result.getString("_msgtype"));
        assertEquals(invoke.getString("_transactionId"), result.getString("_transactionId"));
        assertTrue(result.getBooleanValue("isSucceed"));
        assertEquals("5", result.getString("retval"));

        // An operation the MBean lacks fails with a reason containing "subtract not found".
        client.writeAndFlush(control("invokeMBean", "subtract", "2", "3"));
        JSONObject missing = (JSONObject) results.poll(5, TimeUnit.SECONDS);
        assertFalse(missing.getBooleanValue("isSucceed"));
        assertTrue(missing.getString("reason").contains("subtract not found"));

        // An object name outside the invokable set is refused before any call is made.
        JSONObject notListed = control("invokeMBean", "gc");
        notListed.put("objectName", "java.lang:type=Memory");
        client.writeAndFlush(notListed);
        JSONObject refused = (JSONObject) results.poll(5, TimeUnit.SECONDS);
        assertFalse(refused.getBooleanValue("isSucceed"));
        assertEquals("java.lang:type=Memory not invokable.", refused.getString("reason"));

        // A _msgtype other than invokeMBean fails with the unknown-type reason.
        client.writeAndFlush(control("shutdown", "add"));
        JSONObject unknown = (JSONObject) results.poll(5, TimeUnit.SECONDS);
        assertFalse(unknown.getBooleanValue("isSucceed"));
        assertEquals("unknown _msgtype: shutdown", unknown.getString("reason"));
        client.close();
    }
}
