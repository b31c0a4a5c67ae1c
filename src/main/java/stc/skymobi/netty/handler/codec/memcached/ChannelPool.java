/*
 * Maps a memcached cache key to a pooled Netty channel for one of the configured "host:port"
 * servers. Call setServers and setMemcachedClientPipelineFactory, then initialize, which builds
 * either a weighted bucket list or an MD5 ring and opens a channel to each server. getChannel
 * hashes the key to a server, asks getConnection for its pooled channel (reconnecting an inactive
 * one), and on failure rehashes the key with numeric prefixes until an untried server answers. All
 * pools share one static event loop group, and getInstance looks pools up by name in a static map.
 */
package stc.skymobi.netty.handler.codec.memcached;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.netty.initializer.MemcachedClientInitializer;

/**
 * This class pools and manages network connections to memcache servers.
 */
public class ChannelPool {

    private static Logger logger = LoggerFactory.getLogger(ChannelPool.class);
    /**
     * Registry read by getInstance; asking for a name not in it throws.
     */
    private final static ConcurrentMap<String, ChannelPool> pools = new ConcurrentHashMap<String, ChannelPool>();

    /**
     * One event loop group serves the connections of every pool.
     */
    private static final NioEventLoopGroup NIO_EVENT_LOOP_GROUP = new NioEventLoopGroup();
    // hashing algorithms
    public static final int NATIVE_HASH = 0; // native hashCode()
    /**
     * Polynomial hash over the key's chars: h = h * 33 + c.
     */
    public static final int OLD_COMPAT_HASH = 1; // original compatibility
    /**
     * Keeps bits 16 to 30 of the key's CRC32, giving 0 to 32767.
     */
    public static final int NEW_COMPAT_HASH = 2; // CRC32 compatibility
    /**
     * Keys go to the next point on an MD5 ring, so adding or removing a server moves only the keys
     * nearest its points.
     */
    public static final int CONSISTENT_HASH = 3; // MD5 Based -- Stops thrashing
    // when a server added or
    // removed
    private int hashingAlg = NATIVE_HASH;

    /**
     * Set only at the end of a successful initialize; until then getChannel and getConnection log
     * an error and return null.
     */
    boolean initialized = false;

    // if set, an inactive pooled channel is replaced by a new connection
    private boolean aliveCheck = true;

    // if not set, getChannel returns null instead of rehashing to another server
    private boolean failover = true;

    private boolean failback = true;
    /**
     * Serializes concurrent initialize calls so bucket building and connecting never overlap.
     */
    private final ReentrantLock initLock = new ReentrantLock();
    private MemcachedClientInitializer memcachedClientPipelineFactory;
    // the name getInstance finds this pool by once it is initialized
    private String poolName = "default";
    /**
     * One digest per thread, because a MessageDigest holds state between update and digest calls.
     */
    private static ThreadLocal<MessageDigest> MD5 = new ThreadLocal<MessageDigest>() {
        @Override
        protected final MessageDigest initialValue() {
            try {
                return MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                logger.error("++++ no md5 algorithm found");
                throw new IllegalStateException("++++ no md5 algorythm found");
            }
        }
    };


    // channels by host
    private Map<String, Channel> channelPool;

    /**
     * Each entry must read "host:port"; createAndPoolChannel splits it on ':' and parses the port.
     */
    private String[] servers;
    /**
     * Matched to servers by index; a server with no weight, or a null weight on the ring, counts
     * as 1.
     */
    private Integer[] weights;
    /**
     * Stays 0 until populateConsistentBuckets sums the weights; only the ring uses it.
     */
    private Integer totalWeight = 0;

    // bucket lists
    private List<String> buckets;
    /**
     * 32-bit ring points mapped to their server, sorted so findPointFor can take the next point at
     * or after a hash.
     */
    private TreeMap<Long, String> consistentBuckets;


    public void initialize() {

        initLock.lock();

        try {

            // An empty server list is an error here rather than a pool that always returns null.
            if (servers == null || servers.length <= 0) {
                logger.error("++++ trying to initialize with no servers");
                throw new IllegalStateException("++++ trying to initialize with no servers");
            }

            // The pool map is rebuilt on every initialize; channels kept by an earlier call are
            // closed first.
            if (null != channelPool) {
                for (Channel channel : channelPool.values()) {
                    channel.close();
                }
            }
            channelPool = new ConcurrentHashMap<String, Channel>(servers.length);

            // build a list of buckets from servers list, taking weights into
            // account
            if (hashingAlg == CONSISTENT_HASH) {
                populateConsistentBuckets();
            } else {
                populateBuckets();
            }

            // If bucket building throws, this line is skipped and the pool stays unusable.
            initialized = true;
            pools.put(poolName, this);
        } finally {
            initLock.unlock();
        }
    }



    /**
     * Picks a server to use by key and hashCode.
     * 
     * @param key cache key
     * @param hashCode hash code
     * 
     * @return channel
     */
    public final Channel getChannel(String key, Integer hashCode) {

        if (!initialized) {
            logger.error("attempting to get Channel from uninitialized pool!");
            return null;
        }

        // if no servers, then return early
        int size = 0;
        // size is read from the bucket list only; with the ring, buckets stays null and size stays
        // 0.
        if ((hashingAlg == CONSISTENT_HASH && consistentBuckets.size() == 0)
                || (buckets != null && (size = buckets.size()) == 0)) {
            return null;
        }

        // if only one server, return the connection to that one server (don't
        // worry about any other algorithm)
        if (size == 1) {
            // With one bucket no hashing is needed, and the failover loop is skipped even if the
            // connect fails.
            return (hashingAlg == CONSISTENT_HASH)
                    ? getConnection(consistentBuckets.get(consistentBuckets.firstKey()))
                    : getConnection(buckets.get(0));
        }

        // Distinct servers not yet tried, taken from the buckets so that a rehash can reach each;
        // each failed server is removed once, so the loop ends after every server has failed.
        Set<String> tryServers = new HashSet<String>(
                (hashingAlg == CONSISTENT_HASH) ? consistentBuckets.values() : buckets);
        // Under consistent hashing the result is a ring key, otherwise an index into buckets, so
        // the same long serves both lookups.
        long bucket = getBucket(key, hashCode);
        String server = (hashingAlg == CONSISTENT_HASH) ? consistentBuckets.get(bucket) : buckets
                .get((int) bucket);

        while (!tryServers.isEmpty()) {

            /*
             * try to get the connection for the chosen server. if client is not
             * available (null) and failover is turned off, then just return
             * null. otherwise, keep trying to hash the key to different servers
             * in the hopes of finding a valid server.
             */
            Channel channel = this.getConnection(server);
            if (channel != null) {
                return channel;
            } else if (!failover) {
                return null;
            } else {

                tryServers.remove(server);

                if (tryServers.isEmpty()) {
                    break;
                } else {
                    int rehashTries = 0;
                    // Rehash "key" as "0key", "1key" and so on until it lands on a server still in
                    // tryServers; the caller's hashCode is ignored from here on.
                    while (!tryServers.contains(server)) {
                        String newKey = String.valueOf(rehashTries) + key;
                        bucket = getBucket(newKey, null);
                        server = (hashingAlg == CONSISTENT_HASH) ? consistentBuckets.get(bucket)
                                : buckets.get((int) bucket);

                        rehashTries++;
                    }
                }
            }
        }

        // Every server failed to give a channel.
        return null;
    }

    /**
     * Returns the pooled channel for a host, creating a new one if none is
     * pooled or the pooled one is no longer active.
     * 
     * @param host host
     * @return channel
     */
    public final Channel getConnection(String host) {

        if (!initialized) {
            logger.error("attempting to get Channel from uninitialized pool!");
            return null;
        }

        if (host == null) {
            return null;
        }

        // Channels are reused per host; a host seen for the first time is connected on demand.
        Channel channel = channelPool.get(host);
        if (channel == null) {
            channel = createAndPoolChannel(host);
            if (channel == null) {
                return null;
            }

        } else if (aliveCheck && !channel.isActive()) {
            channel = createAndPoolChannel(host);
            if (channel == null) {
                return null;
            }
        }

        return channel;
    }

    /**
     * Synchronized so two threads cannot connect to the same pool at once; a thread that waited
     * takes the active channel another one pooled for the host, else the new channel overwrites
     * the entry.
     */
    protected final synchronized Channel createAndPoolChannel(String host) {
        Channel pooled = channelPool.get(host);
        if (null != pooled && pooled.isActive()) {
            return pooled;
        }

        // ++++ re-establish connection. if it fails, return null
        Bootstrap bootstrap = new Bootstrap();
        // A host without ":port" makes ip[1] throw instead of returning null.
        String[] ip = host.split(":");
        bootstrap.group(NIO_EVENT_LOOP_GROUP).channel(NioSocketChannel.class)            
        	.remoteAddress(ip[0], Integer.parseInt(ip[1]))
        	.handler(memcachedClientPipelineFactory);
        ChannelFuture future = bootstrap.connect();
        logger.info("connection to {} opened!", host);
        Channel channel;
        try {
            // sync blocks until the connect attempt finishes and throws when it failed, which
            // yields null and pools nothing.
            channel = future.sync().channel();
            channelPool.put(host, channel);
        } catch (Exception ex) {
            logger.error("++++ failed to get Channel obj for: " + host);
            channel = null;
        }

        return channel;
    }

    /**
     * Each server appears in the list as many times as its weight: servers {A, B} with weights {3,
     * 1} give [A, A, A, B], so A gets three of every four keys, and weight 0 gives no bucket.
     */
    private void populateBuckets() {

        buckets = new ArrayList<String>();

        for (int i = 0; i < servers.length; i++) {

            if (weights != null && weights.length > i) {
                for (int k = 0; k < weights[i]; k++) {
                    buckets.add(servers[i]);
                }
            } else {
                buckets.add(servers[i]);
            }

            Channel channel = createAndPoolChannel(servers[i]);

            if (channel == null) {
                // The server keeps its buckets; getConnection connects it again when asked.
                logger.error("++++ failed to create connection to: " + servers[i]);
            }
        }
    }

    private void populateConsistentBuckets() {

        consistentBuckets = new TreeMap<Long, String>();
        MessageDigest md5 = MD5.get();
        // The sum counts a null weight as 1; without weights every server counts once, so the
        // total is the server count.
        if (totalWeight <= 0 && weights != null) {
            for (Integer weight : weights) {
                totalWeight += (weight == null) ? 1 : weight;
            }
        } else if (weights == null) {
            totalWeight = servers.length;
        }

        for (int i = 0; i < servers.length; i++) {

            int thisWeight = 1;
            if (weights != null && weights[i] != null) {
                thisWeight = weights[i];
            }
            // Points scale with the weight's share: 3 servers with weights {1, 1, 2} (total 4)
            // give floor(40*3*2/4) = 60 digests for the heavy one and 30 for each light one.
            double factor = Math
                    .floor(((double) (40 * servers.length * thisWeight)) / totalWeight);

            for (long j = 0; j < factor; j++) {
                byte[] d = md5.digest((servers[i] + "-" + j).getBytes());
                // Each 16-byte digest yields four points, so those 60 digests place 240 points.
                for (int h = 0; h < 4; h++) {

                    // Four bytes are read little-endian as an unsigned 32-bit value; equal points
                    // from two servers keep the later one.
                    Long k = (((long) (d[3 + h * 4] & 0xFF) << 24)
                            | ((long) (d[2 + h * 4] & 0xFF) << 16)
                            | ((long) (d[1 + h * 4] & 0xFF) << 8) | ((long) (d[h * 4] & 0xFF)));

                    consistentBuckets.put(k, servers[i]);
                }
            }

            Channel channel = createAndPoolChannel(servers[i]);
            if (channel == null) {
                // As in populateBuckets, the server keeps its ring points.
                logger.error("++++ failed to create connection to: " + servers[i]);
            }
        }
    }

    private long getBucket(String key, Integer hashCode) {

        long hc = getHash(key, hashCode);

        if (hashingAlg == CONSISTENT_HASH) {
            return findPointFor(hc);
        } else {
            // Java's % keeps the dividend's sign, so a negative remainder is flipped: hash -7 with
            // 3 buckets gives -1, then 1.
            long bucket = hc % buckets.size();
            if (bucket < 0)
                bucket = bucket * -1;
            return bucket;
        }
    }

    private Long findPointFor(Long hv) {
        // Takes the first ring point at or after the hash, wrapping to the lowest point when the
        // hash lies past the last one.
        SortedMap<Long, String> tmap = consistentBuckets.tailMap(hv);
        return (!tmap.isEmpty()) ? tmap.firstKey() : consistentBuckets.firstKey();
    }

    private long getHash(String key, Integer hashCode) {

        // if we have a hashcode (set by client for multi-gets), then use that
        if (hashCode != null) {

            // case 1: consistent hashing, unsigned int
            if (hashingAlg == CONSISTENT_HASH) {
                // Masking makes the client's int unsigned to match ring keys: -1 becomes
                // 4294967295.
                return hashCode.longValue() & 0xffffffffL;
            }
            // all others: the hash code as given
            else {
                return hashCode.longValue();
            }
        }
        // generate a hash if one doesn't exist
        else {
            switch (hashingAlg) {
            // An unknown algorithm also resets hashingAlg, so later calls take the native branch
            // directly.
            default:
                // unknown algorithm: fall back to native hashing
                hashingAlg = NATIVE_HASH;
                return key.hashCode();

            case NATIVE_HASH:
                return key.hashCode();

            case OLD_COMPAT_HASH:
                return origCompatHashingAlg(key);

            case NEW_COMPAT_HASH:
                return newCompatHashingAlg(key);

            case CONSISTENT_HASH:
                return md5HashingAlg(key);
            }
        }
    }

    private static long origCompatHashingAlg(String key) {

        long hash = 0;
        char[] cArr = key.toCharArray();

        for (char c : cArr) {
            // Long keys overflow the long silently and may go negative, which getBucket turns back
            // positive.
            hash = (hash * 33) + c;
        }

        return hash;
    }

    private static long newCompatHashingAlg(String key) {

        CRC32 checksum = new CRC32();
        checksum.update(key.getBytes());

        long crc = checksum.getValue();
        return (crc >> 16) & 0x7fff;
    }

    private static long md5HashingAlg(String key) {

        MessageDigest md5 = MD5.get();
        md5.reset(); // reset state from previous run
        md5.update(key.getBytes());
        byte[] bKey = md5.digest();

        // Uses the first four digest bytes in the same little-endian layout as ring points, giving
        // 0 to 4294967295.
        return ((long) (bKey[3] & 0xFF) << 24) | ((long) (bKey[2] & 0xFF) << 16)
                | ((long) (bKey[1] & 0xFF) << 8) | (bKey[0] & 0xFF);
    }

    /**
     * Gets a connection pool instance.
     * 
     * @param poolName pool name
     * @return the registered ChannelPool
     */
    public static ChannelPool getInstance(String poolName) {

        synchronized (pools) {
            if (!pools.containsKey(poolName)) {
                throw new RuntimeException("please initialize a connection first");
            }
        }
        // The lookup runs outside the lock, after the check above has passed.
        return pools.get(poolName);
    }


    /**
     * @param memcachedClientPipelineFactory the memcachedClientPipelineFactory to set
     */
    public void setMemcachedClientPipelineFactory(
            MemcachedClientInitializer memcachedClientPipelineFactory) {
        // Must be set before initialize, since every connect installs it as the channel handler.
        this.memcachedClientPipelineFactory = memcachedClientPipelineFactory;
    }

    /**
     * @return the servers
     */
    public String[] getServers() {
        return servers;
    }

    /**
     * @param servers the servers to set
     */
    public void setServers(String[] servers) {
        this.servers = servers;
    }

    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }



}
