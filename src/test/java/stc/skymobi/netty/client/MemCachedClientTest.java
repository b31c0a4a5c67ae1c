/*
 * Tests MemCachedClient end to end against running memcached servers. connect wires a client to a
 * named ChannelPool and to a RequestSender that shares the client's request queue and UUID cache.
 * call turns each callback operation into a blocking result with a five-second limit. The tests
 * cover stored values, text retrieval, add, expiry, null inputs, key sanitizing, spreading keys
 * over two servers and skipping a server that can't be reached.
 */
package stc.skymobi.netty.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.BeforeClass;
import org.junit.Test;

import stc.skymobi.netty.closure.Closure;
import stc.skymobi.netty.handler.callback.IntIdCallbackResponseHandler;
import stc.skymobi.netty.handler.codec.memcached.ChannelPool;
import stc.skymobi.netty.handler.codec.memcached.RequestSender;
import stc.skymobi.netty.handler.codec.memcached.bean.response.BinaryResponseHeader;
import stc.skymobi.netty.handler.codec.memcached.bean.response.RetrievalResponse;

/** Against the memcached servers .ci/run starts on 127.0.0.1:11211 and 11212. */
public class MemCachedClientTest {

    /**
     * A random prefix keeps this run's keys apart from those left on the servers by earlier runs,
     * so the add and missing-key checks start clean.
     */
    private static final String PREFIX = UUID.randomUUID().toString().substring(0, 8);
    private static MemCachedClient client;

    @BeforeClass
    public static void connect() {
        client = connect("one", "127.0.0.1:11211");
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static MemCachedClient connect(String poolName, String... servers) {
        MemCachedClient memCachedClient = new MemCachedClient(2, 1000, 5000L);
        IntIdCallbackResponseHandler handler = new IntIdCallbackResponseHandler();
        handler.setUuidCache((com.google.common.cache.Cache) memCachedClient.getUuidCache());
        stc.skymobi.netty.initializer.MemcachedClientInitializer initializer =
                new stc.skymobi.netty.initializer.MemcachedClientInitializer();
        initializer.setMemcachedResponseHandler(handler);
        ChannelPool pool = new ChannelPool();
        pool.setServers(servers);
        pool.setPoolName(poolName);
        pool.setMemcachedClientPipelineFactory(initializer);
        pool.initialize();
        RequestSender sender = new RequestSender();
        sender.setPool(ChannelPool.getInstance(poolName));
        sender.setRequestQueue(memCachedClient.getRequestQueue());
        sender.setUuidCache(memCachedClient.getUuidCache());
        memCachedClient.setSender(sender);
        memCachedClient.init();
        return memCachedClient;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static <T> T call(Consumer<Closure> operation) throws Exception {
        // The callback completes the future with whatever it is given, null included, and get
        // waits up to five seconds, throwing TimeoutException if it never fires; the result is
        // cast to the type the caller assigns it to.
        final CompletableFuture<Object> result = new CompletableFuture<Object>();
        operation.accept(new Closure() {
            @Override
            public void execute(Object response) {
                result.complete(response);
            }
        });
        return (T) result.get(5, TimeUnit.SECONDS);
    }

    /**
     * Stores and then reads one key, failing with the server's status text if either step does not
     * succeed, and returns the value as decoded.
     */
    private static Object setThenGet(MemCachedClient memCachedClient, String key, Object value) throws Exception {
        BinaryResponseHeader stored = call(callback -> memCachedClient.set(key, value, callback));
        assertTrue(stored.getStatusString(), stored.isSuccess());
        RetrievalResponse got = call(callback -> memCachedClient.get(key, callback));
        assertTrue(got.getStatusString(), got.isSuccess());
        return got.getValue();
    }

    @Test
    public void storesAndReturnsEachNativeTypeAndSerializableObjects() throws Exception {
        Object[] values = { "text", 42, 1L << 40, true, 2.5d, new Date(1234567890L), (byte) 7, 'c', 1.5f,
                (short) 300, new ArrayList<String>(Arrays.asList("a", "b")) };
        for (Object value : values) {
            // Each type gets its own key built from its class name, and the value must come back
            // equal to what was stored, Date and ArrayList included.
            assertEquals(value, setThenGet(client, PREFIX + "native-" + value.getClass().getName(), value));
        }
        // Arrays and the string builders do not compare by content with equals, so they are
        // checked element by element or through toString.
        assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) setThenGet(client, PREFIX + "bytes", new byte[] { 1, 2, 3 }));
        assertEquals("buffer", setThenGet(client, PREFIX + "buffer", new StringBuffer("buffer")).toString());
        assertEquals("builder", setThenGet(client, PREFIX + "builder", new StringBuilder("builder")).toString());
    }

    @Test
    public void getAsStringReturnsStoredText() throws Exception {
        String key = PREFIX + "as-string";
        // With primitives stored as text, 12345 is stored as its characters; the flag is reset in
        // finally because every test shares this client.
        client.setPrimitiveAsString(true);
        try {
            call(callback -> client.set(key, 12345, callback));
        } finally {
            client.setPrimitiveAsString(false);
        }
        // The get with true as its third argument returns the string "12345".
        RetrievalResponse got = call(callback -> client.get(key, null, true, callback));
        assertEquals("12345", got.getValue());
    }

    @Test
    public void addOnExistingKeyFailsAndMissingKeyIsNotFound() throws Exception {
        String key = PREFIX + "add";
        BinaryResponseHeader first = call(callback -> client.add(key, "first", callback));
        assertTrue(first.isSuccess());
        BinaryResponseHeader second = call(callback -> client.add(key, "second", callback));
        assertFalse(second.isSuccess());
        assertEquals("first", ((RetrievalResponse) call(callback -> client.get(key, callback))).getValue());

        RetrievalResponse missing = call(callback -> client.get(PREFIX + "missing", callback));
        // Status 1 is the memcached binary protocol's key-not-found, and the value stays null.
        assertEquals(1, missing.getStatus());
        assertNull(missing.getValue());
    }

    @Test
    public void expiryInThePastLeavesNothing() throws Exception {
        String key = PREFIX + "expired";
        // The set accepts a time one minute in the past, but the item is already gone when it is
        // read.
        BinaryResponseHeader stored = call(callback -> client.set(key, "gone", new Date(System.currentTimeMillis() - 60000L), callback));
        assertTrue(stored.isSuccess());
        assertFalse(((RetrievalResponse) call(callback -> client.get(key, callback))).isSuccess());
    }

    @Test
    public void nullKeyOrValueAnswersNullAtOnce() throws Exception {
        // A null key or value ends the call with null passed to the callback in place of a
        // response header.
        assertNull(call(callback -> client.set(null, "value", callback)));
        assertNull(call(callback -> client.set(PREFIX + "null-value", null, callback)));
        assertNull(call(callback -> client.get(null, callback)));
    }

    @Test
    public void sanitizedKeyWithSpacesWorks() throws Exception {
        client.setSanitizeKeys(true);
        try {
            // With sanitizing on, a key containing spaces is stored and read back; the setting is
            // reset in finally for the other tests.
            assertEquals("spaced", setThenGet(client, PREFIX + " a key with spaces", "spaced"));
        } finally {
            client.setSanitizeKeys(false);
        }
    }

    @Test
    public void twoServersBothTakeKeys() throws Exception {
        MemCachedClient both = connect("two", "127.0.0.1:11211", "127.0.0.1:11212");
        assertSame(ChannelPool.getInstance("two"), ChannelPool.getInstance("two"));
        int onFirst = 0;
        for (int i = 0; i < 20; i++) {
            String key = PREFIX + "spread-" + i;
            assertEquals(i, setThenGet(both, key, i));
            // The shared client only reaches 11211, so each hit there counts a key placed on the
            // first server; between 1 and 19 of the 20 keys must land there.
            RetrievalResponse fromFirst = call(callback -> client.get(key, callback));
            onFirst += fromFirst.isSuccess() ? 1 : 0;
        }
        assertTrue("keys on the first server: " + onFirst, onFirst > 0 && onFirst < 20);
    }

    @Test
    public void keysOfAServerThatIsDownGoToTheOther() throws Exception {
        // Nothing listens on port 1, yet every key must still be stored and read back through
        // 11211.
        MemCachedClient failingOver = connect("down-first", "127.0.0.1:1", "127.0.0.1:11211");
        for (int i = 0; i < 10; i++) {
            assertEquals(i, setThenGet(failingOver, PREFIX + "failover-" + i, i));
        }
    }
}
