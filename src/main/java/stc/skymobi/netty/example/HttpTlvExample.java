/*
 * The library's example: a loopback HTTP server built from the server-side handlers answers a
 * GreetRequest (TLV or JSON) with a GreetResponse in the request's content type, and one TLV
 * request goes to it through the pooled HttpClient; the decoded reply is printed.
 * Run: mvn -B -q compile exec:java
 */
package stc.skymobi.netty.example;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPool;

import stc.skymobi.bean.tlv.decode.TLVDecoderOfBean;
import stc.skymobi.bean.tlv.encode.TLVEncoderOfBean;
import stc.skymobi.ebus.DefaultEventBus;
import stc.skymobi.netty.client.HttpClient;
import stc.skymobi.netty.client.HttpClientFactory;
import stc.skymobi.netty.closure.Closure;
import stc.skymobi.netty.handler.codec.http.HttpRequestHandler;
import stc.skymobi.netty.handler.codec.http.HttpResponseHandler;
import stc.skymobi.netty.handler.codec.http.decode.NettyMixedHttpDecoder;
import stc.skymobi.netty.handler.codec.http.encode.NettyMixedHttpEncoder;
import stc.skymobi.netty.handler.codec.http.reactor.DecodeToBeanReactor;
import stc.skymobi.netty.handler.codec.http.reactor.HttpReactor;
import stc.skymobi.netty.handler.codec.http.response.MixedSendbackResponseHelper;
import stc.skymobi.netty.handler.codec.http.response.NettyHttpResponseBuilder;
import stc.skymobi.netty.handler.codec.http.response.NettyHttpResponseSender;
import stc.skymobi.netty.handler.codec.http.transformer.CopyRequestPropertyTransformer;
import stc.skymobi.netty.handler.codec.http.transformer.HttpRequestTransformer;
import stc.skymobi.netty.handler.codec.http.transformer.MixedTransformer;
import stc.skymobi.netty.initializer.HttpClientInitializer;
import stc.skymobi.netty.transport.PoolableSender;
import stc.skymobi.netty.transport.endpoint.PoolableEndpoint;
import stc.skymobi.netty.util.NettyConstants;

/**
 * Static helpers that each return one configured piece of the library, so that main can compose
 * them; the server pieces and the client pieces meet only over the loopback socket.
 */
public class HttpTlvExample {

    /**
     * One event-loop thread serves every server that startServer binds. Nothing in this class
     * shuts it down, so main ends the JVM with System.exit.
     */
    private static final NioEventLoopGroup SERVER_GROUP = new NioEventLoopGroup(1);

    /** Starts an HTTP server on the loopback port (0 for any) that hands each request to the reactor. */
    public static Channel startServer(int port, HttpReactor reactor) throws InterruptedException {
        // The reactor variant wraps the reactor in a fresh handler and delegates to the handler
        // variant.
        HttpRequestHandler handler = new HttpRequestHandler();
        handler.setReactor(reactor);
        return startServer(port, handler);
    }

    /** Starts an HTTP server on the loopback port (0 for any) whose requests go to the handler. */
    public static Channel startServer(int port, final HttpRequestHandler handler) throws InterruptedException {
        // Calling sync blocks until the socket is bound, so the returned channel's localAddress
        // already holds the real port when 0 was asked for; main reads the port from there.
        return new ServerBootstrap().group(SERVER_GROUP).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        // For each accepted connection, HttpServerCodec parses the bytes and
                        // HttpObjectAggregator joins the parts into one full request of at most
                        // 1024 * 1024 = 1,048,576 content bytes. The one handler instance passed
                        // in is then added to every connection's pipeline.
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(1024 * 1024), handler);
                    }
                }).bind("127.0.0.1", port).sync().channel();
    }

    /** The server-side reactor that decodes a request to the target type and copies the request and channel onto it. */
    public static DecodeToBeanReactor decodeToBean(HttpRequestTransformer transformer, Class<?> targetType,
            Closure<?> beanClosure) {
        // MixedTransformer turns the request body into an instance of targetType, using the TLV
        // decoder for TLV content.
        MixedTransformer mixed = new MixedTransformer();
        mixed.setTlvDecoder(new TLVDecoderOfBean());
        mixed.setTargetType(targetType);
        CopyRequestPropertyTransformer copy = new CopyRequestPropertyTransformer();
        // A null transformer selects the MixedTransformer; any other transformer replaces it as
        // the inner step of the copy.
        copy.setImpl(null == transformer ? mixed : transformer);
        copy.setPropertyHttpRequest(NettyConstants.HTTP_REQUEST);
        // The channel is the only property listed to be copied onto the decoded bean.
        copy.setCopyedProperties(Collections.singletonList(NettyConstants.PROPERTY_CHANNEL));
        DecodeToBeanReactor reactor = new DecodeToBeanReactor();
        reactor.setReqTransformer(copy);
        reactor.setBeanClosure(beanClosure);
        return reactor;
    }

    /**
     * Replies are TLV-encoded, built into a full response by NettyHttpResponseBuilder, then
     * written by NettyHttpResponseSender, which closes the connection unless the response keeps it
     * alive.
     */
    public static MixedSendbackResponseHelper sendbackHelper() {
        MixedSendbackResponseHelper helper = new MixedSendbackResponseHelper();
        helper.setBeanEncoder(new TLVEncoderOfBean());
        helper.setHttpResponseBuilder(new NettyHttpResponseBuilder());
        helper.setHttpResponseSender(new NettyHttpResponseSender());
        return helper;
    }

    /** Answers each GreetRequest with its greeting, in the request's content type. */
    public static Closure<GreetRequest> greeter() {
        // The helper is made once per greeter closure and shared by every request that closure
        // answers.
        final MixedSendbackResponseHelper helper = sendbackHelper();
        return new Closure<GreetRequest>() {
            @Override
            public void execute(GreetRequest request) {
                GreetResponse response = new GreetResponse();
                // A name of "world" gives "hello, world"; a null name gives "hello, null" through
                // string concatenation.
                response.setGreeting("hello, " + request.getName());
                // The request is passed as the Propertyable, so the helper can reach what was
                // copied onto it.
                helper.makeAndSendback(response, request);
            }
        };
    }

    public static Channel startGreetServer(int port) throws InterruptedException {
        // Passing null as the transformer makes decodeToBean decode each body to GreetRequest with
        // the MixedTransformer.
        return startServer(port, decodeToBean(null, GreetRequest.class, greeter()));
    }

    /** The client pipeline of TLV requests, whose decoded responses go to the response handler. */
    public static HttpClientInitializer tlvInitializer(HttpResponseHandler responseHandler,
            NettyMixedHttpDecoder decoder) {
        HttpClientInitializer initializer = new HttpClientInitializer();
        initializer.setHttpResponseHandler(responseHandler);
        // Outgoing request beans are TLV-encoded; responses are decoded by the decoder the caller
        // supplies.
        NettyMixedHttpEncoder encoder = new NettyMixedHttpEncoder();
        encoder.setTlvBeanEncoder(new TLVEncoderOfBean());
        initializer.setNettyEncoder(encoder);
        initializer.setNettyDecoder(decoder);
        return initializer;
    }

    /** A pool of clients to the server, each with a channel set up by the initializer. */
    @SuppressWarnings("unchecked")
    public static GenericObjectPool<HttpClient> clientPool(String host, int port,
            final ChannelInitializer<?> initializer) {
        // The one-element array lets the factory's anonymous class reach a pool that can only be
        // built after the factory, because the pool's constructor takes the factory. pool[0] stays
        // null until the assignment below.
        final GenericObjectPool<HttpClient>[] pool = new GenericObjectPool[1];
        HttpClientFactory factory = new HttpClientFactory() {
            @Override
            public HttpClient getHttpClient() {
                HttpClient client = new HttpClient();
                client.setHttpClientInitializer(initializer);
                // Each client is given the pool it belongs to.
                client.setPool(pool[0]);
                return client;
            }
        };
        factory.setRemoteAddress(host);
        factory.setRemotePort(port);
        // From here on, pool[0] is set, so clients the pool creates through getHttpClient receive
        // a non-null pool.
        pool[0] = new GenericObjectPool<HttpClient>(factory);
        return pool[0];
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <I> PoolableEndpoint<I> endpoint(PoolableEndpoint<I> endpoint, ObjectPool pool) {
        // The cast is unchecked, so the pool's objects are taken as PoolableSender<I> with no
        // check at this point.
        endpoint.setPool((ObjectPool<PoolableSender<I>>) pool);
        // Sends wait in an unbounded queue.
        endpoint.setSendQueue(new LinkedBlockingQueue<I>());
        // init runs only after the pool and the send queue are set.
        endpoint.init();
        return endpoint;
    }

    public static void main(String[] args) throws Exception {
        // Port 0 lets the OS pick a free port.
        Channel server = startGreetServer(0);
        // The queue's capacity of 1 fits the single expected reply; add throws
        // IllegalStateException if a second reply arrives before the first is polled.
        final BlockingQueue<Object> replies = new ArrayBlockingQueue<Object>(1);
        DefaultEventBus eventBus = new DefaultEventBus();
        // The event name must match the one passed to setEventResponseReceived below, or the
        // consumer is never called.
        eventBus.register("greetReceived", new Consumer<Object[]>() {
            @Override
            public void accept(Object[] args) {
                // The first event argument is taken as the decoded response bean.
                replies.add(args[0]);
            }
        });
        HttpResponseHandler responseHandler = new HttpResponseHandler();
        responseHandler.setEventBus(eventBus);
        responseHandler.setEventResponseReceived("greetReceived");
        NettyMixedHttpDecoder decoder = new NettyMixedHttpDecoder();
        decoder.setTlvBeanDecoder(new TLVDecoderOfBean());

        // The client pool connects to whatever port the OS bound the server to.
        PoolableEndpoint<GreetRequest> endpoint = endpoint(new PoolableEndpoint<GreetRequest>(),
                clientPool("127.0.0.1", ((InetSocketAddress) server.localAddress()).getPort(),
                        tlvInitializer(responseHandler, decoder)));
        GreetRequest request = new GreetRequest();
        request.setName("world");
        endpoint.send(request);

        // Waits up to 10 seconds; poll returns null on timeout, which is printed as "no reply".
        GreetResponse response = (GreetResponse) replies.poll(10, TimeUnit.SECONDS);
        System.out.println(null == response ? "no reply" : "reply " + response.getIdentification() + " to request "
                + request.getIdentification() + ": " + response.getGreeting());
        // The exit status is 1 without a reply and 0 with one; System.exit also stops the
        // event-loop threads.
        System.exit(null == response ? 1 : 0);
    }
}
