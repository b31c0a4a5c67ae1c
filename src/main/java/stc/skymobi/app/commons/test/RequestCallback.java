/*
 * Pairs responses with waiting requests by UUID through two static maps shared by every instance:
 * execute, reached directly or through channelRead for each inbound message, stores the response
 * and counts down that UUID's one-count latch. getResponse waits on the same latch, then removes
 * both entries.
 */
package stc.skymobi.app.commons.test;

import io.netty.channel.ChannelHandlerContext;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import stc.skymobi.netty.closure.Closure;
import stc.skymobi.netty.handler.codec.http.HttpResponseHandler;
import stc.skymobi.util.Identifyable;

public class RequestCallback extends HttpResponseHandler implements Closure<Identifyable>{

	private final static Map<UUID, Identifyable> responseMap = new ConcurrentHashMap<UUID, Identifyable>();
	private final static Map<UUID, CountDownLatch> lockMap = new ConcurrentHashMap<UUID, CountDownLatch>();
	
	@Override
	public void execute(Identifyable input) {
		UUID uuid = input.getIdentification();
		
		try {
			// Storing before the countdown means the waiter, once released, finds the response
			// already in the map.
			responseMap.put(uuid, input);
		}
		finally {
			lockMap.computeIfAbsent(uuid, id -> new CountDownLatch(1)).countDown();
		}
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		execute((Identifyable) msg);
	}
	
	
	public <T extends Identifyable> T getResponse(UUID uuid) {
		// the response may have come first: then its latch is already counted down
		CountDownLatch lock = lockMap.computeIfAbsent(uuid, id -> new CountDownLatch(1));
		
		try {
			// Waits with no timeout, so a UUID that never gets a response blocks the caller
			// indefinitely.
			lock.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("interrupted while waiting for the response to " + uuid, e);
		} finally {
			lockMap.remove(uuid);
		}
		return (T) responseMap.remove(uuid);
	}

}
