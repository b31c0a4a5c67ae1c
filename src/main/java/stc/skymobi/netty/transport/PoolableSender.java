/*
 * A sender tied to a channel, with a flag marking whether it is back in a pool.
 */
package stc.skymobi.netty.transport;

import io.netty.channel.Channel;

/**
 * 可放回对象池的发送者
 */
public interface PoolableSender<I> extends Sender<I> {

    boolean isReturnedToPool();

    void setReturnedToPool(boolean value);

    Channel getChannel();
}
