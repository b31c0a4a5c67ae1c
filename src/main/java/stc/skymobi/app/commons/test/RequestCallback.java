package stc.skymobi.app.commons.test;

import io.netty.channel.ChannelHandlerContext;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import stc.skymobi.netty.closure.Closure;
import stc.skymobi.netty.handler.codec.http.HttpResponseHandler;
import stc.skymobi.util.Identifyable;

public class RequestCallback extends HttpResponseHandler implements Closure<Identifyable>{

	private final static Map<UUID, Identifyable> responseMap = new HashMap<UUID, Identifyable>();
	private final static Map<UUID, CountDownLatch> lockMap = new HashMap<UUID, CountDownLatch>();
	
	@Override
	public void execute(Identifyable input) {
		UUID uuid = input.getIdentification();
		
		try {
			responseMap.put(uuid, input);
		}
		finally {
			lockMap.remove(uuid).countDown();
		}
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		Identifyable response = (Identifyable) msg;
		execute(response);
	}
	
	
	public <T extends Identifyable> T getResponse(UUID uuid) {
		CountDownLatch lock = new CountDownLatch(1);
		 
		lockMap.put(uuid, lock);
		
		try {
			lock.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return (T) responseMap.remove(uuid);
	}

}
