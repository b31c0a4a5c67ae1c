/*
 * An endpoint that is wired up after construction (channel and outbound queue) and then started
 * explicitly.
 */
package stc.skymobi.netty.transport.endpoint;

import io.netty.channel.Channel;

import java.util.concurrent.BlockingQueue;

public interface MutableEndpoint<I> extends Endpoint<I> {

    public void start();

    public void setChannel(Channel channel);

    public void setSendQueue(BlockingQueue<I> sendQueue);
}
