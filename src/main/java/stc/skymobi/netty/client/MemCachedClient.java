/*
 * Asynchronous memcached client that builds requests and leaves sending to worker threads. Each
 * public set, add and get overload funnels into a private set or get, which checks and optionally
 * URL-encodes the key, fills a StorageRequest or RetrievalRequest with opcode, lengths, a fresh
 * opaque and the caller's callback, and puts it on a bounded queue. init starts maxSenderThreads
 * runs of the injected RequestSender. Failures before queuing are reported by calling the callback
 * with null.
 */
package stc.skymobi.netty.client;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.netty.closure.Closure;
import stc.skymobi.netty.handler.codec.memcached.ErrorHandler;
import stc.skymobi.netty.handler.codec.memcached.NativeHandler;
import stc.skymobi.netty.handler.codec.memcached.ObjectTransCoder;
import stc.skymobi.netty.handler.codec.memcached.RequestSender;
import stc.skymobi.netty.handler.codec.memcached.TransCoder;
import stc.skymobi.netty.handler.codec.memcached.bean.request.RetrievalRequest;
import stc.skymobi.netty.handler.codec.memcached.bean.request.StorageRequest;
import stc.skymobi.netty.util.IntegerUUID;

public class MemCachedClient {
	public static Logger logger = LoggerFactory.getLogger(MemCachedClient.class);
    /**
     * Nonzero markers are distinct powers of two; set compares NativeHandler.getMarkerFlag against
     * MARKER_OTHERS (0) to choose between NativeHandler encoding and the transCoder.
     */
    public static final int MARKER_BYTE         =   1;
    public static final int MARKER_BOOLEAN      =   8192;
    public static final int MARKER_INTEGER      =   4;
    public static final int MARKER_LONG         =   16384;
    public static final int MARKER_CHARACTER    =   16;
    public static final int MARKER_STRING       =   32;
    public static final int MARKER_STRINGBUFFER =   64;
    public static final int MARKER_FLOAT        =   128;
    public static final int MARKER_SHORT        =   256;
    public static final int MARKER_DOUBLE       =   512;
    public static final int MARKER_DATE         =   1024;
    public static final int MARKER_STRINGBUILDER=   2048;
    public static final int MARKER_BYTEARR		= 	4096;
	public static final int MARKER_OTHERS		=	0;
	
	private String defaultEncoding = "utf-8";
	private TransCoder transCoder = new ObjectTransCoder(); 
	/**
	 * When true, keys are URL-encoded in UTF-8 before use.
	 */
	private boolean sanitizeKeys;
	/**
	 * Default asString choice passed by every public set and add overload.
	 */
	private boolean primitiveAsString;
	
	/**
	 * Milliseconds after a write before a uuidCache entry expires.
	 */
	private long opTimeOut;
	private int maxHoldSize;
	private int maxSenderThreads;
    
	protected ErrorHandler errorHandler;
	
	private RequestSender sender;
	private ExecutorService worker;
	
	/**
	 * Bounded to maxHoldSize, so producers block on put once it is full; exposed through
	 * getRequestQueue for the sender side.
	 */
	private BlockingQueue requestQueue;
	@SuppressWarnings("rawtypes")
	private Cache<Integer, Closure> uuidCache;
	
	/**
	 * Defaults: 10 sender threads, room for 10000 queued requests and a 60000 ms entry timeout.
	 */
	public MemCachedClient() {
		this(10, 10000, 60000L);
	}
	
	@SuppressWarnings("rawtypes")
	public MemCachedClient(int maxSenderThreads, int maxHoldSize, long opTimeOut) {
		this.maxSenderThreads = maxSenderThreads;
		this.maxHoldSize = maxHoldSize;
		
		setOpTimeOut(opTimeOut);
		
		requestQueue = new ArrayBlockingQueue(maxHoldSize);
	}
	
	@SuppressWarnings("unchecked")
	public void init() {
		// Core size 0 with a SynchronousQueue: each submission needs a free thread, and once
		// maxSenderThreads threads are busy a further submit is rejected. Idle threads end after
		// 60 seconds.
		worker = new ThreadPoolExecutor(0, maxSenderThreads,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>());
		
		// One task per thread, all running the same RequestSender object, so it may run on up to
		// maxSenderThreads threads at once.
		for(int i =0;i<maxSenderThreads;i++){
			worker.submit(sender);
		}
	}

	/** Stops the sender threads that init started. */
	public void destroy() {
		// shutdownNow interrupts running sender tasks and accepts no more; queued requests are not
		// drained here.
		worker.shutdownNow();
	}

	/**
	 * Opcode 1 with no expiry, no hash code and cas 0; the other set overloads vary only the
	 * expiry and hash code.
	 */
	@SuppressWarnings("rawtypes")
	public void set(String key, Object value, Closure callback) {
		set((byte) 1, key, value, null, null, 0, primitiveAsString, callback);
	}
	

	@SuppressWarnings("rawtypes")
	public void set(String key, Object value, Integer hashCode, Closure callback) {
		set((byte) 1, key, value, null, hashCode, 0, primitiveAsString, callback);
	}
	
	@SuppressWarnings("rawtypes")
	public void set(String key, Object value, Date expiry, Closure callback) {
		set((byte) 1, key, value, expiry, null, 0, primitiveAsString, callback);
	}
	

	@SuppressWarnings("rawtypes")
	public void set(String key, Object value, Date expiry, Integer hashCode, Closure callback) {
		set((byte) 1, key, value, expiry, hashCode, 0, primitiveAsString, callback);
	}


	/**
     * 向server添加缓存数据
     *
     * @param key cache key
     * @param value 缓存的值
     */
	@SuppressWarnings("rawtypes")
	public void add(String key, Object value, Closure callback) {
		set((byte) 2, key, value, null, null, 0, primitiveAsString, callback);
	}
	
	/**
	 * Same as the matching set overload but with opcode 2.
	 */
	@SuppressWarnings("rawtypes")
	public void add(String key, Object value, Integer hashCode, Closure callback) {
		set((byte) 2, key, value, null, hashCode, 0, primitiveAsString, callback);
	}

	@SuppressWarnings("rawtypes")
	public void add(String key, Object value, Date expiry, Closure callback) {
		set((byte) 2, key, value, expiry, null, 0, primitiveAsString, callback);
	}
	

	@SuppressWarnings("rawtypes")
	public void add(String key, Object value, Date expiry, Integer hashCode, Closure callback) {
		set((byte) 2, key, value, expiry, hashCode, 0, primitiveAsString, callback);
	}


	 /**
     * Retrieve a key from the server; the result is passed to the callback.
     *
     * @param key the key to look for
     */
	@SuppressWarnings("rawtypes")
	public void get(String key, Closure callback) {
		get(key, null, callback);
	}
	
	/**
	 * Opcode 0; the request is flagged asString only through the four-argument overload.
	 */
	@SuppressWarnings("rawtypes")
	public void get(String key, Integer hashCode, Closure callback) {
		get((byte) 0, key, hashCode, false, callback);
	}
	
	@SuppressWarnings("rawtypes")
	public void get(String key, Integer hashCode, boolean asString, Closure callback) {
		get((byte) 0, key, hashCode, asString, callback);
	}

	/**
	 * Steps run in order: reject a null key, sanitize it, reject a null value, default the expiry,
	 * encode the value, size the body, then enqueue; each early exit and each caught exception
	 * calls callback.execute(null).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void set(byte opCode, String key, Object value, Date expiry, Integer hashCode, long casUnique,  
			final boolean asString, final Closure callback) {
		StorageRequest request = new StorageRequest();
		request.setHashCode(hashCode);
		request.setCallback(callback);
		
		if (key == null) {
			logger.error("key is null or cmd is null/empty for set()");
			callback.execute(null);
			return ;
		}
		
		try {
			key = sanitizeKey(key);
		} catch (UnsupportedEncodingException e) {
			// if we have an errorHandler, use its hook
			if (errorHandler != null) {
				errorHandler.handleErrorOnSet(this, e, key);
			}
			logger.error("failed to sanitize your key!", e);
			callback.execute(null);
			return ;
		}

		// Checked after the key, so a bad key is reported first.
		if (value == null) {
			logger.error("trying to store a null value to cache");
			callback.execute(null);
			return ;
		}

		// No expiry becomes Date(0), which turns into an expiration of 0 below.
		if (expiry == null) {
			expiry = new Date(0);
		}

		
		try {
			int flags = NativeHandler.getMarkerFlag(value);
			
			// Key length comes from the sanitized key's bytes in the platform default charset.
			byte[] buf = key.getBytes();
			request.setOpCode(opCode);
			request.setKeyLength((short)buf.length);
			// Eight extra bytes, matching the int flags and int expiration set next.
			request.setExtrasLength((byte)8);
			request.setDataType((byte)0x00);
			request.setVbucketId((short)0x00);
			// Each request gets a new opaque from IntegerUUID.
			request.setOpaque(IntegerUUID.nextUUID());
			request.setCas(casUnique);
			request.setFlags(flags);
			// Milliseconds to whole seconds, truncated: an expiry of 90500 ms gives 90.
			request.setExpiration((int) (expiry.getTime() / 1000));
			request.setKey(key);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			int valLen = 0;
			// Marker-flagged values use NativeHandler, or toString bytes in defaultEncoding when
			// asString; anything else goes through transCoder, which writes into output and
			// returns the length.
			if(flags != MARKER_OTHERS){
				byte[] b;
				if (asString) {
					b = value.toString().getBytes(defaultEncoding);
				} else {
					b = NativeHandler.encode(value);
				}
				
				request.setValue(b);
				valLen = b.length;
			} else {
				valLen = transCoder.encode(output, value);
				request.setValue(output.toByteArray());
			}

			//计算大小
			int bodyLen = 8 + buf.length + valLen;
			// Body length is extras + key + value: key "abc" (3 bytes) with a 5-byte value gives 8
			// + 3 + 5 = 16. The put that follows blocks while the queue is full.
			request.setTotalBodyLength(bodyLen);

			//加入队列
			requestQueue.put(request);
		} catch (IOException e) {
			// if we have an errorHandler, use its hook
			if (errorHandler != null) {
				errorHandler.handleErrorOnSet(this, e, key);
			}
			logger.error("++++ exception thrown while writing bytes to server on set");
			logger.error(e.getMessage(), e);
			callback.execute(null);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before reporting the failure through the callback.
			logger.error("", e);
			Thread.currentThread().interrupt();
			callback.execute(null);
		} 
	}
	
	/**
	 * 对key进行安全处理
	 */
	//安全转化key，防止特定字符让memcached解析错乱
	private String sanitizeKey(String key) throws UnsupportedEncodingException{
		// With sanitizing on, "a b/c" becomes "a+b%2Fc"; with it off the key passes unchanged.
		return sanitizeKeys ? URLEncoder.encode(key, "UTF-8") : key;
	}
	
	@SuppressWarnings("unchecked")
	private void get(byte opCode, String key, Integer hashCode, boolean asString, final Closure callback){
		if (key == null) {
			logger.error("key is null for get()");
			callback.execute(null);
			return;
		}

		try {
			key = sanitizeKey(key);
		} catch (UnsupportedEncodingException e) {
			// if we have an errorHandler, use its hook
			if (errorHandler != null) {
				errorHandler.handleErrorOnGet(this, e, key);
			}
			logger.error("failed to sanitize your key!", e);
			callback.execute(null);
			return;
		}

		try {
			RetrievalRequest request = new RetrievalRequest();
			request.setHashCode(hashCode);
			request.setCallback(callback);
			request.setAsString(asString);

			byte[] buf = key.getBytes();
			request.setOpCode(opCode);
			request.setKeyLength((short)buf.length);
			// No extras and no value, so the body is just the key: a 3-byte key gives a total body
			// length of 3.
			request.setExtrasLength((byte)0);
			request.setDataType((byte)0x00);
			request.setVbucketId((short)0x00);
			request.setOpaque(IntegerUUID.nextUUID());
			request.setCas(0);
			request.setKey(key);
			request.setTotalBodyLength(buf.length);
			//加入队列
			requestQueue.put(request);
		} catch(InterruptedException e){
			logger.error("",e);
			Thread.currentThread().interrupt();
			callback.execute(null);
		}
	}
	
	public void setDefaultEncoding(String defaultEncoding) {
		this.defaultEncoding = defaultEncoding;
	}

	public void setSanitizeKeys(boolean sanitizeKeys) {
		this.sanitizeKeys = sanitizeKeys;
	}

	public void setPrimitiveAsString(boolean primitiveAsString) {
		this.primitiveAsString = primitiveAsString;
	}

	public void setErrorHandler(ErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	public void setTransCoder(TransCoder transCoder) {
		this.transCoder = transCoder;
	}

	public BlockingQueue getRequestQueue() {
		return requestQueue;
	}

	@SuppressWarnings("rawtypes")
	public Cache<Integer, Closure> getUuidCache() {
		return uuidCache;
	}

	// set it before getUuidCache hands the cache on: the cache is built anew with this expiry
	public void setOpTimeOut(long opTimeOut) {
		this.opTimeOut = opTimeOut;
		uuidCache = CacheBuilder.newBuilder().expireAfterWrite(opTimeOut, TimeUnit.MILLISECONDS).build();
	}


	public int getMaxSenderThreads() {
		return maxSenderThreads;
	}


	/**
	 * Only affects threads started by a later init.
	 */
	public void setMaxSenderThreads(int maxSenderThreads) {
		this.maxSenderThreads = maxSenderThreads;
	}


	/**
	 * Must be set before init, which submits this sender to every worker thread.
	 */
	public void setSender(RequestSender sender) {
		this.sender = sender;
	}
	
}
