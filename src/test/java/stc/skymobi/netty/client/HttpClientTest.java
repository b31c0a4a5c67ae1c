/*
 * Exercises HttpClient through pooled endpoints against local servers started on free ports. Each
 * test wires a fresh HttpResponseHandler to this instance's event bus, so every decoded response
 * lands in the responses queue. The tests poll that queue with a timeout, and a null poll means
 * nothing was published. The cases cover TLV replies, SAIP signals chosen by message code, plain
 * HTTP with and without TLS, channel reuse, refused connections and the read timeout.
 */
package stc.skymobi.netty.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.CharsetUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.junit.Test;

import stc.skymobi.bean.bytebean.core.BeanFieldCodec;
import stc.skymobi.bean.tlv.decode.TLVDecoderOfBean;
import stc.skymobi.bean.util.meta.Int2TypeMetainfo;
import stc.skymobi.bean.xip.annotation.SaipSignalAnnotation;
import stc.skymobi.bean.xip.core.SaipSignal;
import stc.skymobi.ebus.DefaultEventBus;
import stc.skymobi.netty.Events;
import stc.skymobi.netty.example.ExampleSignal;
import stc.skymobi.netty.example.GreetRequest;
import stc.skymobi.netty.example.GreetResponse;
import stc.skymobi.netty.example.HttpTlvExample;
import stc.skymobi.netty.handler.codec.http.HttpRequestHandler;
import stc.skymobi.netty.handler.codec.http.HttpResponseHandler;
import stc.skymobi.netty.handler.codec.http.decode.NettyMixedHttpDecoder;
import stc.skymobi.netty.handler.codec.http.reactor.HttpReactor;
import stc.skymobi.netty.handler.codec.http.request.DefaultIdentifiableHttpRequest;
import stc.skymobi.netty.handler.codec.http.response.DefaultIdentifiableHttpResponse;
import stc.skymobi.netty.initializer.HttpClientInitializer;
import stc.skymobi.netty.transport.endpoint.PoolableEndpoint;
import stc.skymobi.netty.util.TlvEncoder;
import stc.skymobi.util.Propertyable;

public class HttpClientTest {

    private final DefaultEventBus eventBus = new DefaultEventBus();
    /**
     * JUnit creates a new test instance for each test, so each test gets its own bus and an empty
     * queue holding the first argument of every "responseReceived" event.
     */
    private final BlockingQueue<Object> responses = Events.listen(eventBus, "responseReceived");

    /**
     * A SAIP signal registered under message code 77 whose one encoded body field is answer; the
     * test sets answer directly because it has no accessors.
     */
    @SaipSignalAnnotation(messageCode = 77)
    public static class Pong implements SaipSignal {
        private UUID identification;
        private short srcModule;
        private short dstModule;
        @stc.skymobi.bean.bytebean.annotation.ByteField(index = 0)
        private int answer;

        public UUID getIdentification() { return identification; }
        public void setIdentification(UUID id) { identification = id; }
        public short getSrcModule() { return srcModule; }
        public void setSrcModule(short module) { srcModule = module; }
        public short getDstModule() { return dstModule; }
        public void setDstModule(short module) { dstModule = module; }
    }

    /** A TLV request with no response type of its own. */
    public static class Ping extends ExampleSignal {
    }

    /**
     * Each call makes a new handler that publishes under the event name the responses queue
     * listens to, so every pool built with one feeds the same queue.
     */
    private HttpResponseHandler responseHandler() {
        HttpResponseHandler handler = new HttpResponseHandler();
        handler.setEventBus(eventBus);
        handler.setEventResponseReceived("responseReceived");
        return handler;
    }

    private static int port(Channel server) {
        return ((InetSocketAddress) server.localAddress()).getPort();
    }

    /** A reactor that answers every request with the status and body given. */
    private static HttpReactor answer(final HttpResponseStatus status, final byte[] body) {
        // The request carries the server-side channel under its "channel" property, and the reply
        // is written back through it.
        return request -> {
            DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                    Unpooled.wrappedBuffer(body));
            // Content-Length tells the client's HTTP decoding where the body ends without the
            // connection having to close.
            HttpUtil.setContentLength(response, body.length);
            ((Channel) ((Propertyable) request).getProperty("channel")).writeAndFlush(response);
        };
    }

    private static Channel answering(HttpResponseStatus status, byte[] body) throws Exception {
        return HttpTlvExample.startServer(0, answer(status, body));
    }

    /**
     * Clients go back to the pool after their reply is handled, not when send returns. So this
     * checks every 50 ms for up to 100 rounds, about five seconds, before asserting that none are
     * still borrowed.
     */
    private static void awaitBackInPool(GenericObjectPool<HttpClient> pool) throws InterruptedException {
        for (int i = 0; i < 100 && pool.getNumActive() > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, pool.getNumActive());
    }

    /**
     * Decodes replies either as TLV beans or as SAIP signals looked up by message code in
     * saipTypes. The caller keeps saipTypes and may change its map later, as the SAIP test does.
     */
    private NettyMixedHttpDecoder tlvDecoder(Int2TypeMetainfo saipTypes) {
        NettyMixedHttpDecoder decoder = new NettyMixedHttpDecoder();
        decoder.setTlvBeanDecoder(new TLVDecoderOfBean());
        decoder.setSaipBeanCodec(new BeanFieldCodec());
        decoder.setSaipTypeMetainfo(saipTypes);
        return decoder;
    }

    @Test
    public void tlvRequestsThroughPooledClientsAreAnsweredWithTheirResponseType() throws Exception {
        Channel server = HttpTlvExample.startGreetServer(0);
        GenericObjectPool<HttpClient> pool = HttpTlvExample.clientPool("127.0.0.1", port(server),
                HttpTlvExample.tlvInitializer(responseHandler(), tlvDecoder(new Int2TypeMetainfo())));
        // Capping the pool at two clients makes the five sends reuse clients.
        pool.setMaxTotal(2);
        PoolableEndpoint<GreetRequest> endpoint = HttpTlvExample.endpoint(new PoolableEndpoint<GreetRequest>(), pool);
        Set<UUID> sent = new HashSet<UUID>();
        for (int i = 0; i < 5; i++) {
            GreetRequest request = new GreetRequest();
            request.setName("n" + i);
            // Each identification is recorded so every reply can be matched to exactly one
            // request; remove returns false on a duplicate or unknown one, failing the assertion.
            sent.add(request.getIdentification());
            endpoint.send(request);
        }
        Set<String> greetings = new HashSet<String>();
        for (int i = 0; i < 5; i++) {
            // Replies may come back in any order, so they are matched by identification and the
            // greetings are compared as a set.
            GreetResponse response = (GreetResponse) responses.poll(5, TimeUnit.SECONDS);
            assertTrue(sent.remove(response.getIdentification()));
            greetings.add(response.getGreeting());
        }
        assertEquals(new HashSet<String>(java.util.Arrays.asList("hello, n0", "hello, n1", "hello, n2", "hello, n3",
                "hello, n4")), greetings);
        awaitBackInPool(pool);
        // a client borrowed again keeps its open channel
        HttpClient client = pool.borrowObject();
        Channel channel = client.getChannel();
        pool.returnObject(client);
        // GenericObjectPool is LIFO by default, so the borrow right after a return gets the same
        // client back, and its channel must be the one already open.
        assertSame(channel, pool.borrowObject().getChannel());
        server.close();

        // a client that can't connect is not lent out
        int closedPort = port(server);
        // Waiting until the close completes frees the port, so the next connection attempt to it
        // is refused.
        server.closeFuture().sync();
        try {
            // The borrow must throw NoSuchElementException, and its cause must be the
            // ConnectException.
            HttpTlvExample.clientPool("127.0.0.1", closedPort, HttpTlvExample.tlvInitializer(responseHandler(),
                    tlvDecoder(new Int2TypeMetainfo()))).borrowObject();
            fail("borrowed a client of a closed port");
        } catch (NoSuchElementException expected) {
            assertTrue(expected.getCause() instanceof ConnectException);
        }
    }

    @Test
    public void replyOfNoResponseTypeDecodesAsRegisteredSaipSignalElseNothing() throws Exception {
        // The reply body is a Pong encoded by TlvEncoder with message code 77, srcModule 3 and
        // answer 42, under a random identification.
        BeanFieldCodec codec = new BeanFieldCodec();
        TlvEncoder encoder = new TlvEncoder();
        encoder.setXipBeanCodec(codec);
        Pong pong = new Pong();
        pong.setIdentification(UUID.randomUUID());
        pong.setSrcModule((short) 3);
        pong.answer = 42;
        byte[] pongBytes = encoder.encode(pong);
        Int2TypeMetainfo saipTypes = new Int2TypeMetainfo();
        // Registering 77 as Pong lets the client decode that body even though Ping has no response
        // type.
        saipTypes.setCode2Type(Collections.<Integer, Class<?>>singletonMap(77, Pong.class));

        Channel server = answering(HttpResponseStatus.OK, pongBytes);
        GenericObjectPool<HttpClient> pool = HttpTlvExample.clientPool("127.0.0.1", port(server),
                HttpTlvExample.tlvInitializer(responseHandler(), tlvDecoder(saipTypes)));
        // the client has carried a request of a response type before
        pool.borrowObject().send(new GreetRequest());
        // Waiting for the return makes the Ping below go out on that same idle client, whose
        // previous request had a response type.
        awaitBackInPool(pool);
        PoolableEndpoint<Ping> endpoint = HttpTlvExample.endpoint(new PoolableEndpoint<Ping>(), pool);
        Ping ping = new Ping();
        endpoint.send(ping);
        Pong received = (Pong) responses.poll(5, TimeUnit.SECONDS);
        assertEquals(42, received.answer);
        assertEquals(3, received.getSrcModule());
        // The decoded Pong takes the Ping's identification, not the random one it was encoded
        // with.
        assertEquals(ping.getIdentification(), received.getIdentification());

        // an unregistered message code, and a reply that is not 200, give no response
        saipTypes.setCode2Type(Collections.<Integer, Class<?>>emptyMap());
        endpoint.send(new Ping());
        awaitBackInPool(pool);
        server.close();
        // Same body, status 500: nothing may be published, and the one-second poll below also
        // covers the unregistered reply sent above.
        Channel failing = answering(HttpResponseStatus.INTERNAL_SERVER_ERROR, pongBytes);
        GenericObjectPool<HttpClient> failingPool = HttpTlvExample.clientPool("127.0.0.1", port(failing),
                HttpTlvExample.tlvInitializer(responseHandler(), tlvDecoder(saipTypes)));
        HttpTlvExample.endpoint(new PoolableEndpoint<Ping>(), failingPool).send(new Ping());
        assertNull(responses.poll(1, TimeUnit.SECONDS));
        awaitBackInPool(failingPool);
        failing.close();
    }

    /**
     * Sends plain Netty HttpRequests through the pool's clients.
     */
    private PoolableEndpoint<io.netty.handler.codec.http.HttpRequest> plainConnector(GenericObjectPool<HttpClient> pool) {
        return HttpTlvExample.endpoint(new PlainHttpConnector(), pool);
    }

    /**
     * Only the response handler is set; the TLS and read-timeout tests change this initializer
     * further.
     */
    private HttpClientInitializer plainInitializer() {
        HttpClientInitializer initializer = new HttpClientInitializer();
        initializer.setHttpResponseHandler(responseHandler());
        return initializer;
    }

    @Test
    public void plainConnectorAnswersWithIdentifiableResponse() throws Exception {
        Channel server = answering(HttpResponseStatus.OK, "pong".getBytes(CharsetUtil.UTF_8));
        // The request carries an identification that the response published on the bus must
        // repeat.
        DefaultIdentifiableHttpRequest request = new DefaultIdentifiableHttpRequest(HttpVersion.HTTP_1_1,
                HttpMethod.GET, "/ping");
        plainConnector(HttpTlvExample.clientPool("127.0.0.1", port(server), plainInitializer())).send(request);
        DefaultIdentifiableHttpResponse response = (DefaultIdentifiableHttpResponse) responses.poll(5, TimeUnit.SECONDS);
        assertEquals(request.getIdentification(), response.getIdentification());
        assertEquals("pong", response.getHttpResponse().content().toString(CharsetUtil.UTF_8));
        server.close();
    }

    @Test
    public void plainConnectorOverTls() throws Exception {
        // createTempFile only reserves a unique name; the empty file is removed so that keytool
        // creates the PKCS12 store itself instead of reading an empty one.
        File keyStore = File.createTempFile("server", ".p12");
        keyStore.delete();
        // Generates a self-signed RSA key pair for CN=localhost, valid for two days, with the
        // running JVM's keytool; inheritIO shows its output in the test log.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype",
                "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // These JVM-wide properties point default trust settings at the generated store, so a
        // client using those defaults can accept the server's self-signed certificate.
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(keyStore), "changeit".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        // A server-side context with the generated key, default trust managers and default
        // randomness.
        final SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        final HttpRequestHandler handler = new HttpRequestHandler();
        handler.setReactor(answer(HttpResponseStatus.OK, "secret".getBytes(CharsetUtil.UTF_8)));
        Channel server = new ServerBootstrap().group(new NioEventLoopGroup(1)).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        // An SSLEngine holds one connection's TLS state, so each accepted channel
                        // gets its own engine, in server mode.
                        SSLEngine engine = serverContext.createSSLEngine();
                        engine.setUseClientMode(false);
                        // TLS comes first in the pipeline so that the HTTP codec, the aggregator
                        // capped at 65536 bytes and the shared handler all see plaintext.
                        ch.pipeline().addLast(new SslHandler(engine), new HttpServerCodec(),
                                new HttpObjectAggregator(65536), handler);
                    }
                }).bind("127.0.0.1", 0).sync().channel();

        HttpClientInitializer initializer = plainInitializer();
        initializer.setUseSsl(true);
        DefaultIdentifiableHttpRequest request = new DefaultIdentifiableHttpRequest(HttpVersion.HTTP_1_1,
                HttpMethod.GET, "/secret");
        plainConnector(HttpTlvExample.clientPool("127.0.0.1", port(server), initializer)).send(request);
        // The longer wait leaves room for the TLS handshake.
        DefaultIdentifiableHttpResponse response = (DefaultIdentifiableHttpResponse) responses.poll(10, TimeUnit.SECONDS);
        assertEquals(request.getIdentification(), response.getIdentification());
        assertEquals("secret", response.getHttpResponse().content().toString(CharsetUtil.UTF_8));
        server.close();
        keyStore.delete();
    }

    @Test
    public void readTimeoutClosesTheChannelToASilentServerAndReturnsTheClient() throws Exception {
        // The reactor ignores every request, so the server never answers.
        Channel server = HttpTlvExample.startServer(0, request -> { });
        HttpClientInitializer initializer = plainInitializer();
        initializer.setReadTimeoutSeconds(1);
        GenericObjectPool<HttpClient> pool = HttpTlvExample.clientPool("127.0.0.1", port(server), initializer);
        plainConnector(pool).send(new DefaultIdentifiableHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/"));
        // Half a second in, well under the one-second timeout, the client is still borrowed.
        Thread.sleep(500);
        assertEquals(1, pool.getNumActive());
        // Once the timeout closes the channel, the client must return to the pool, and no response
        // is published.
        awaitBackInPool(pool);
        assertNull(responses.poll(100, TimeUnit.MILLISECONDS));
        server.close();
    }
}
