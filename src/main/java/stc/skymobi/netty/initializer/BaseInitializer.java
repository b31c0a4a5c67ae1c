/*
 * Sets up a channel in two steps: the codecs first, then the business handlers behind them.
 */
package stc.skymobi.netty.initializer;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

public abstract class BaseInitializer extends ChannelInitializer<Channel> {

    @Override
    protected void initChannel(Channel ch) throws Exception {
        addCodecHandler(ch.pipeline());
        addBusinessHandler(ch.pipeline());
    }

    protected abstract void addCodecHandler(ChannelPipeline pipeline) throws Exception;

    protected abstract void addBusinessHandler(ChannelPipeline pipeline) throws Exception;
}
