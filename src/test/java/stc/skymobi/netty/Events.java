package stc.skymobi.netty;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import stc.skymobi.ebus.DefaultEventBus;

/** Collects the first argument of each firing of an event. */
public final class Events {

    public static BlockingQueue<Object> listen(DefaultEventBus eventBus, String event) {
        final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
        eventBus.register(event, args -> received.add(args[0]));
        return received;
    }
}
