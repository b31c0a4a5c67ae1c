/*
 * Remembers, for each received bean, the Sender through which a reply to it goes. The side that
 * receives a bean attaches its sender; the bean is held weakly, by identity.
 */
package stc.skymobi.netty.transport;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

public class TransportUtils {

    private static final Cache<Object, Sender> SENDERS = CacheBuilder.newBuilder().weakKeys().build();

    public static void attachSender(Object bean, Sender sender) {
        SENDERS.put(bean, sender);
    }

    public static Sender getSenderOf(Object bean) {
        return SENDERS.getIfPresent(bean);
    }
}
