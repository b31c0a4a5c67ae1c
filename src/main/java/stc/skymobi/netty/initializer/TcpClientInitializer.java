/*
 * Builds the pipeline of a client channel of the framed TCP protocol: the encoder (shared), a
 * decoder of its own for each channel, then the handler, named "handler" as HttpClient expects.
 */
package stc.skymobi.netty.initializer;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelPipeline;

import org.springframework.beans.factory.ObjectFactory;

public class TcpClientInitializer extends BaseInitializer {

    private ChannelHandler nettyEncoder;
    private ObjectFactory<? extends ChannelHandler> nettyDecoderFactory;
    private ChannelHandler handler;

    @Override
    protected void addCodecHandler(ChannelPipeline pipeline) throws Exception {
        pipeline.addLast("nettyEncoder", nettyEncoder).addLast("nettyDecoder", nettyDecoderFactory.getObject());
    }

    @Override
    protected void addBusinessHandler(ChannelPipeline pipeline) throws Exception {
        pipeline.addLast("handler", handler);
    }

    public void setNettyEncoder(ChannelHandler nettyEncoder) {
        this.nettyEncoder = nettyEncoder;
    }

    public void setNettyDecoderFactory(ObjectFactory<? extends ChannelHandler> nettyDecoderFactory) {
        this.nettyDecoderFactory = nettyDecoderFactory;
    }

    public void setHandler(ChannelHandler handler) {
        this.handler = handler;
    }
}
