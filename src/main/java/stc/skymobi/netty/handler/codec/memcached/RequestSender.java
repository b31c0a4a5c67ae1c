/*
 * Runnable that drains a queue of BinaryRequestHeader requests in an endless loop. Each request
 * with a key is routed through ChannelPool.getChannel by key and hash code, its callback is stored
 * in uuidCache under the request's opaque value, and the request is written and flushed to the
 * channel. Pool, queue and cache must be set before run starts.
 */
package stc.skymobi.netty.handler.codec.memcached;

import com.google.common.cache.Cache;

import io.netty.channel.Channel;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.netty.closure.Closure;
import stc.skymobi.netty.handler.codec.memcached.bean.request.BinaryRequestHeader;

public class RequestSender implements Runnable{

    private static Logger logger = LoggerFactory.getLogger(RequestSender.class);
    private ChannelPool pool;
    private BlockingQueue<BinaryRequestHeader> requestQueue;
    protected ErrorHandler errorHandler;
    private Cache<Integer,Closure> uuidCache;
    @Override
    public void run() {
        Channel channel = null;
        while(true){
            try {
                // take blocks until a request arrives; an interruption ends the loop.
                BinaryRequestHeader request = requestQueue.take();
                // Requests with a null key are taken off the queue and dropped.
                if (null != request.getKey()) {
                    channel = pool.getChannel(request.getKey(), request.getHashCode());
                    
                    // The callback is stored even when no channel is found and the request is not
                    // sent.
                    uuidCache.put(request.getOpaque(), request.getCallback());
                    if(null == channel){
                    	logger.error("no channel to server available");
                    	continue;
                    }
                    channel.writeAndFlush(request);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                logger.error("",e);
            }
        }
    
    }

    public void setPool(ChannelPool pool) {
        this.pool = pool;
    }

    public BlockingQueue<BinaryRequestHeader> getRequestQueue() {
        return requestQueue;
    }

    public void setRequestQueue(BlockingQueue<BinaryRequestHeader> requestQueue) {
        this.requestQueue = requestQueue;
    }

    public void setUuidCache(Cache<Integer,Closure> uuidCache) {
        this.uuidCache = uuidCache;
    }

}
