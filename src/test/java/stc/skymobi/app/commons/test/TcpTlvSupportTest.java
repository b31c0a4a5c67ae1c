/*
 * Checks the TCP TLV test support against a server that answers every GreetRequest with a
 * GreetResponse. The response has the same identification and a greeting built from the name. The
 * server is bound once per class to a free local port, published as stc.test.port. The test gives
 * the autowired tlvTypeMetainfo its type map before it sends anything.
 */
package stc.skymobi.app.commons.test;

import static org.junit.Assert.assertEquals;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetSocketAddress;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import stc.skymobi.bean.util.meta.Int2TypeMetainfo;
import stc.skymobi.netty.example.GreetRequest;
import stc.skymobi.netty.example.GreetResponse;
import stc.skymobi.netty.handler.codec.tlv.TcpCodecTest;

public class TcpTlvSupportTest extends BaseTcpTlvTest {

    @Autowired
    @Qualifier("tlvTypeMetainfo")
    private Int2TypeMetainfo tlvTypeMetainfo;

    /** A TCP server answering each GreetRequest with its greeting. */
    @BeforeClass
    public static void startServer() throws Exception {
        // One handler instance serves every accepted channel, so it reports itself sharable; Netty
        // refuses to add a non-sharable handler instance to a second pipeline.
        ChannelHandler greeter = new ChannelInboundHandlerAdapter() {
            @Override
            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                GreetResponse response = new GreetResponse();
                // The reply keeps the request's identification, which the test checks it still
                // carries.
                response.setIdentification(((GreetRequest) msg).getIdentification());
                response.setGreeting("hello, " + ((GreetRequest) msg).getName());
                ctx.writeAndFlush(response);
            }

            @Override
            public boolean isSharable() {
                return true;
            }
        };
        System.setProperty("stc.test.port", String.valueOf(((InetSocketAddress) new ServerBootstrap()
                .group(new NioEventLoopGroup(1)).channel(NioServerSocketChannel.class)
                .childHandler(TcpCodecTest.pipeline(greeter)).bind("127.0.0.1", 0).sync().channel().localAddress())
                .getPort()));
    }

    @Test
    public void getResponseGivesTheServersAnswer() {
        // The map from 1002 to GreetResponse is set here, before the request goes out, so it is in
        // place when the reply is read.
        tlvTypeMetainfo.setCode2Type(Collections.<Integer, Class<?>>singletonMap(1002, GreetResponse.class));
        GreetRequest request = new GreetRequest();
        request.setName("tcp");
        GreetResponse response = getResponse(request);
        assertEquals("hello, tcp", response.getGreeting());
        assertEquals(request.getIdentification(), response.getIdentification());
    }
}
