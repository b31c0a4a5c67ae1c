/*
 * Starts real HTTP servers on ports chosen by the system and sends requests to them with
 * HttpURLConnection. The tests check how transformers turn TLV, JSON, query strings, posted forms,
 * multipart uploads and RESTful paths into beans. A decoded bean reaches a closure, which records
 * it in the beans queue and answers 200. A request that fails to decode reaches an error handler,
 * which records it in the errors queue and answers 400. The test thread polls these queues and
 * also checks status codes. One test chains transformers with an event bus and checks the session
 * and request events they fire. Servers a test opens are collected and closed after it.
 */
package stc.skymobi.netty.handler.codec.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.multipart.FileUpload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.beanutils.DynaBean;
import org.junit.After;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import stc.skymobi.bean.annotation.Required;
import stc.skymobi.bean.kv.KVDecoder;
import stc.skymobi.bean.kv.annotation.KeyValueAttribute;
import stc.skymobi.bean.tlv.decode.TLVDecoderOfBean;
import stc.skymobi.bean.tlv.encode.TLVEncoderOfBean;
import stc.skymobi.ebus.DefaultEventBus;
import stc.skymobi.netty.Events;
import stc.skymobi.netty.closure.Closure;
import stc.skymobi.netty.example.GreetRequest;
import stc.skymobi.netty.example.GreetResponse;
import stc.skymobi.netty.example.HttpTlvExample;
import stc.skymobi.netty.handler.codec.http.reactor.DecodeToBeanReactor;
import stc.skymobi.netty.handler.codec.http.reactor.RawRequestRecorder;
import stc.skymobi.netty.handler.codec.http.response.ConstantResponseBuilder;
import stc.skymobi.netty.handler.codec.http.response.DefaultBusyHandlerBySendbackResp;
import stc.skymobi.netty.handler.codec.http.response.DefaultNettyResponseSource;
import stc.skymobi.netty.handler.codec.http.response.NettyHttpResponseBuilder;
import stc.skymobi.netty.handler.codec.http.response.NettyHttpResponseSender;
import stc.skymobi.netty.handler.codec.http.transformer.CheckRequiredTransformer;
import stc.skymobi.netty.handler.codec.http.transformer.CodeDispatchTransformer;
import stc.skymobi.netty.handler.codec.http.transformer.FireEventTransformer;
import stc.skymobi.netty.handler.codec.http.transformer.HttpReactorAdapter;
import stc.skymobi.netty.handler.codec.http.transformer.HttpRequestTransformer;
import stc.skymobi.netty.handler.codec.http.transformer.RestfulUrlTransformer;
import stc.skymobi.netty.handler.codec.http.transformer.UrlencodedTransformer;
import stc.skymobi.util.ByteUtils;
import stc.skymobi.util.Propertyable;

public class HttpServerTest {

    static {
        // one connection a request, so that each request opens and closes a session
        System.setProperty("http.keepAlive", "false");
    }

    /**
     * This is the key-value target type: each key names a query, form, path or header parameter.
     * The user field is required, and the file field takes a multipart part named "file".
     */
    public static class Form {
        @Required
        @KeyValueAttribute(key = "user")
        private String user;
        @KeyValueAttribute(key = "age")
        private int age;
        @KeyValueAttribute(key = "X-Token")
        private String token;
        @KeyValueAttribute(key = "file")
        private FileUpload file;

        public String getUser() { return user; }
        public int getAge() { return age; }
        public String getToken() { return token; }
        public FileUpload getFile() { return file; }
    }

    /**
     * Server threads fill this queue and the test thread polls it with a timeout, so it has to be
     * a blocking queue.
     */
    private final BlockingQueue<DynaBean> beans = new LinkedBlockingQueue<DynaBean>();
    /**
     * Holds the raw requests that failed to decode; tests compare its size with the number of 400
     * answers they expect.
     */
    private final BlockingQueue<FullHttpRequest> errors = new LinkedBlockingQueue<FullHttpRequest>();
    /**
     * Shared with the dispatch test, whose listeners and handler use the same bus.
     */
    private final DefaultEventBus eventBus = new DefaultEventBus();
    private final List<Channel> servers = new ArrayList<Channel>();

    /** Records each KV bean (wrapped as a lazy bean holding the request and channel) and answers 200. */
    private final Closure<DynaBean> recordKv = bean -> {
        beans.add(bean);
        // The closure answers on the channel stored in the bean; without an answer the client
        // would wait until its 5 second read timeout.
        respond((Channel) bean.get("channel"), HttpResponseStatus.OK);
    };

    @After
    public void stopServers() {
        // Closes each server channel so its port and event loop are not left open across tests.
        for (Channel server : servers) {
            server.close();
        }
    }

    private static void respond(Channel channel, HttpResponseStatus status) {
        // The response carries only a status, with no body.
        DefaultNettyResponseSource source = new DefaultNettyResponseSource();
        source.setStatus(status);
        new NettyHttpResponseSender().sendResponse(channel, new NettyHttpResponseBuilder().build(source));
    }

    private int serve(HttpRequestHandler handler) throws Exception {
        // Port 0 lets the system pick a free port, and the port actually bound is read back from
        // the channel's local address.
        Channel server = HttpTlvExample.startServer(0, handler);
        servers.add(server);
        return ((InetSocketAddress) server.localAddress()).getPort();
    }

    /** A server decoding requests to beans of the type; what does not decode is answered 400. */
    private int serve(HttpRequestTransformer transformer, Class<?> type, Closure<?> closure) throws Exception {
        DecodeToBeanReactor reactor = HttpTlvExample.decodeToBean(transformer, type, closure);
        // The error handler receives the raw request and reads the channel back from its "channel"
        // property so it can answer 400.
        reactor.setErrorHandler(request -> {
            errors.add(request);
            respond((Channel) ((Propertyable) request).getProperty("channel"), HttpResponseStatus.BAD_REQUEST);
        });
        HttpRequestHandler handler = new HttpRequestHandler();
        handler.setReactor(reactor);
        return serve(handler);
    }

    private static KVDecoder kvDecoder() {
        // The decoder builds Form beans, so the key names come from Form's annotations.
        KVDecoder decoder = new KVDecoder();
        decoder.setTargetType(Form.class);
        return decoder;
    }

    /** Sends a request, giving back the status, the content type and the body of the response. */
    private static Object[] send(int port, String method, String uri, String contentType, byte[] body,
            String... headers) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + uri).openConnection();
        conn.setRequestMethod(method);
        conn.setReadTimeout(5000);
        // Extra headers come as name and value pairs, so their count must be even.
        for (int i = 0; i < headers.length; i += 2) {
            conn.setRequestProperty(headers[i], headers[i + 1]);
        }
        // Only a request with a body enables output and sets Content-Type; GET requests pass null
        // for both.
        if (null != body) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }
        int status = conn.getResponseCode();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // HttpURLConnection throws from getInputStream on a status of 400 or more, so the error
        // stream is read instead; that stream can be null when there is no body.
        try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            // Copies byte by byte until -1; a null stream gives an empty body.
            for (int b = null == in ? -1 : in.read(); b >= 0; b = in.read()) {
                content.write(b);
            }
        }
        // Index 0 is the status as an Integer, index 1 the Content-Type header and index 2 the
        // body bytes.
        return new Object[] { status, conn.getContentType(), content.toByteArray() };
    }

    private static byte[] tlvOf(GreetRequest request) {
        TLVEncoderOfBean encoder = new TLVEncoderOfBean();
        // The encoder's output goes through ByteUtils.union to form a single body array.
        return ByteUtils.union(encoder.encode(request, encoder.createEncodeContext(GreetRequest.class, null)));
    }

    private static GreetRequest greet(String name) {
        GreetRequest request = new GreetRequest();
        request.setName(name);
        return request;
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void tlvAndJsonRequestsAreAnsweredInTheirContentType() throws Exception {
        // No transformer is given, so the assertions below rely on the Content-Type choosing
        // between TLV and JSON decoding.
        int port = serve(null, GreetRequest.class, HttpTlvExample.greeter());

        Object[] tlv = send(port, "POST", "/greet", "application/x-tlv", tlvOf(greet("tlv")));
        assertEquals("application/x-tlv", tlv[1]);
        byte[] body = (byte[]) tlv[2];
        TLVDecoderOfBean decoder = new TLVDecoderOfBean();
        assertEquals("hello, tlv", ((GreetResponse) decoder.decode(body.length, body,
                decoder.createDecodeContext(GreetResponse.class, null))).getGreeting());

        Object[] json = send(port, "POST", "/greet", "application/json", utf8("{\"name\":\"json\"}"));
        assertEquals("application/json", json[1]);
        assertEquals("hello, json", JSON.parseObject(new String((byte[]) json[2], StandardCharsets.UTF_8), GreetResponse.class).getGreeting());

        // A charset parameter still counts as JSON, and the reply's content type comes back
        // without it.
        Object[] charset = send(port, "POST", "/greet", "application/json; charset=UTF-8", utf8("{\"name\":\"utf8\"}"));
        assertEquals("application/json", charset[1]);
        assertEquals("hello, utf8", JSON.parseObject(new String((byte[]) charset[2], StandardCharsets.UTF_8), GreetResponse.class).getGreeting());

        // text/plain is not decoded and "{oops" is malformed JSON; both reach the error handler,
        // which is why errors holds 2.
        assertEquals(400, send(port, "POST", "/greet", "text/plain", utf8("name"))[0]);
        assertEquals(400, send(port, "POST", "/greet", "application/json", utf8("{oops"))[0]);
        assertEquals(2, errors.size());
    }

    @Test
    public void queryPostedFormAndUploadFillKvBeans() throws Exception {
        // One urlencoded transformer handles both a GET query string and a urlencoded POST body.
        UrlencodedTransformer urlencoded = new UrlencodedTransformer();
        urlencoded.setDecoder(kvDecoder());
        int port = serve(urlencoded, Form.class, recordKv);

        send(port, "GET", "/form?user=ann&age=30", null, null);
        DynaBean query = beans.poll(5, TimeUnit.SECONDS);
        assertEquals("ann", query.get("user"));
        // The int field comes back as 30, not as the string "30".
        assertEquals(30, query.get("age"));

        send(port, "POST", "/login", "application/x-www-form-urlencoded", utf8("user=bob&age=40"));
        DynaBean form = beans.poll(5, TimeUnit.SECONDS);
        assertEquals("bob", form.get("user"));
        assertEquals(40, form.get("age"));

        // The user value holds &, % and +, which would be special in urlencoding, to show that
        // multipart values arrive literally. The "extra" part is 20000 characters and no Form
        // field takes it.
        String multipart = "--XYZ\r\nContent-Disposition: form-data; name=\"user\"\r\n\r\nR&D 50% off+1\r\n"
                + "--XYZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"hello.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nhi there\r\n--XYZ\r\n"
                + "Content-Disposition: form-data; name=\"extra\"; filename=\"big.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\n" + new String(new char[20000]).replace('\0', 'x') + "\r\n--XYZ--\r\n";
        // Lists the names in the temp directory before the upload, to compare with the listing
        // taken afterwards.
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        Set<String> tmpFiles = new HashSet<String>(Arrays.asList(tmp.list()));
        send(port, "POST", "/upload", "multipart/form-data; boundary=XYZ", utf8(multipart));
        DynaBean upload = beans.poll(5, TimeUnit.SECONDS);
        assertEquals("R&D 50% off+1", upload.get("user"));
        FileUpload file = (FileUpload) upload.get("file");
        assertEquals("hello.txt", file.getFilename());
        assertEquals("hi there", file.getString(StandardCharsets.UTF_8));
        // the big part that no field takes went to a temporary file, deleted once the bean is built
        assertEquals(tmpFiles, new HashSet<String>(Arrays.asList(tmp.list())));
    }

    @Test
    public void restfulUrlFillsKvBeanFromPathAndHeaders() throws Exception {
        RestfulUrlTransformer restful = new RestfulUrlTransformer();
        // The first path segment, "user", is the request code, and the segments after it are read
        // as key and value pairs.
        restful.setRequestCode("user");
        restful.setDecoder(kvDecoder());
        int port = serve(restful, Form.class, recordKv);

        // The path decodes to user "Tea Pot zürich" (%20 is a space, %C3%BC is ü in UTF-8) and age
        // 50; the X-Token header fills the token field.
        send(port, "GET", "/user/user/Tea%20Pot%20z%C3%BCrich/age/50", null, null, "X-Token", "t1");
        DynaBean bean = beans.poll(5, TimeUnit.SECONDS);
        assertEquals("Tea Pot z\u00fcrich", bean.get("user"));
        assertEquals(50, bean.get("age"));
        assertEquals("t1", bean.get("token"));
    }

    @Test
    public void dispatchByCodeChecksRequiredFieldsAndFiresEvents() throws Exception {
        // Each listen call gives one queue for one event name, so every event can be checked on
        // its own.
        BlockingQueue<Object> decoded = Events.listen(eventBus, "formDecoded");
        BlockingQueue<Object> raw = Events.listen(eventBus, "rawRequest");
        BlockingQueue<Object> opened = Events.listen(eventBus, "opened");
        BlockingQueue<Object> arrived = Events.listen(eventBus, "arrived");
        BlockingQueue<Object> closed = Events.listen(eventBus, "closed");

        // Request flow: the adapter hands the raw request to the recorder and transforms it
        // through fire, then check, then dispatch. Because fire wraps check, formDecoded only
        // fires for beans that pass the required check.
        CodeDispatchTransformer dispatch = new CodeDispatchTransformer();
        UrlencodedTransformer urlencoded = new UrlencodedTransformer();
        urlencoded.setDecoder(kvDecoder());
        // Registers the urlencoded transformer under the code "login" in the dispatcher; once
        // unregistered, /login no longer decodes.
        HttpCommandCodeRegistryController login = new HttpCommandCodeRegistryController();
        login.setRegistry(dispatch);
        login.setCode("login");
        login.setTransformer(urlencoded);
        login.register();
        CheckRequiredTransformer check = new CheckRequiredTransformer();
        check.setImpl(dispatch);
        FireEventTransformer fire = new FireEventTransformer();
        fire.setImpl(check);
        fire.setEventBus(eventBus);
        fire.setEvent("formDecoded");
        RawRequestRecorder recorder = new RawRequestRecorder();
        recorder.setEventBus(eventBus);
        recorder.setEventRecordRequest("rawRequest");
        HttpReactorAdapter adapter = new HttpReactorAdapter();
        adapter.setReactor(recorder);
        adapter.setImpl(fire);

        DecodeToBeanReactor reactor = HttpTlvExample.decodeToBean(adapter, Form.class, recordKv);
        reactor.setErrorHandler(request -> {
            errors.add(request);
            respond((Channel) ((Propertyable) request).getProperty("channel"), HttpResponseStatus.BAD_REQUEST);
        });
        HttpRequestHandler handler = new HttpRequestHandler();
        handler.setReactor(reactor);
        // Names the events the handler fires when a session opens, when a request arrives and when
        // a session closes.
        handler.setEventBus(eventBus);
        handler.setEventHttpSessionOpened("opened");
        handler.setEventHttpRequestArrived("arrived");
        handler.setEventHttpSessionClosed("closed");
        int port = serve(handler);

        // One good request produces one event on each queue. The other polls do not wait, because
        // those events come before the response; the close event gets a timeout because the
        // connection closes after the response.
        assertEquals(200, send(port, "GET", "/login?user=eve&age=1", null, null)[0]);
        assertEquals("eve", beans.poll(5, TimeUnit.SECONDS).get("user"));
        assertEquals("eve", ((Form) decoded.poll()).getUser());
        assertEquals("/login?user=eve&age=1", ((FullHttpRequest) raw.poll()).uri());
        assertTrue(opened.poll() instanceof Channel);
        assertEquals("/login?user=eve&age=1", ((FullHttpRequest) arrived.poll()).uri());
        assertTrue(closed.poll(5, TimeUnit.SECONDS) instanceof Channel);

        // A missing required user, a path with no registered code and /login after unregistering
        // each answer 400. That makes three errors, and none of them fires formDecoded.
        assertEquals(400, send(port, "GET", "/login?age=2", null, null)[0]);
        assertEquals(400, send(port, "GET", "/nothing?user=x", null, null)[0]);
        login.unregister();
        assertEquals(400, send(port, "GET", "/login?user=eve", null, null)[0]);
        assertEquals(3, errors.size());
        assertTrue(decoded.isEmpty());
    }

    @Test
    public void busyHandlerSendsItsDefaultResponse() throws Exception {
        // createResponse always returns the "busy" greeting, so any request handed to this handler
        // is answered the same way.
        final DefaultBusyHandlerBySendbackResp busy = new DefaultBusyHandlerBySendbackResp() {
            @Override
            protected Object createResponse() {
                GreetResponse response = new GreetResponse();
                response.setGreeting("busy");
                return response;
            }
        };
        busy.setSendbackHelper(HttpTlvExample.sendbackHelper());
        // Every decoded GreetRequest goes to the busy handler instead of to a greeter.
        int port = serve(null, GreetRequest.class, (Closure<GreetRequest>) busy::execute);
        Object[] json = send(port, "POST", "/greet", "application/json", utf8("{\"name\":\"x\"}"));
        assertEquals("busy", JSON.parseObject(new String((byte[]) json[2], StandardCharsets.UTF_8), GreetResponse.class).getGreeting());
    }

    @Test
    public void constantResponseBuilderGivesACopyEachTime() {
        // The builder holds a single 503 template with the body "busy".
        ConstantResponseBuilder builder = new ConstantResponseBuilder(new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1, HttpResponseStatus.SERVICE_UNAVAILABLE, Unpooled.copiedBuffer(utf8("busy"))));
        FullHttpResponse first = builder.build(null);
        // Clearing the first copy's content must leave the second copy's body reading "busy".
        first.content().clear();
        FullHttpResponse second = builder.build(null);
        assertNotSame(first, second);
        assertEquals(HttpResponseStatus.SERVICE_UNAVAILABLE, second.status());
        assertEquals("busy", second.content().toString(StandardCharsets.UTF_8));
    }
}
