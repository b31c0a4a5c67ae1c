/*
 * Builds the pipeline for an HTTP client channel from values set through the setters. It adds
 * optional TLS, an optional read timeout, HTTP encoding and aggregation, optional extra codecs,
 * and then the response handler. The hooks read the fields when a channel is initialised, so set
 * the fields before that.
 */
package stc.skymobi.netty.initializer;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.ReadTimeoutHandler;

import javax.net.ssl.SSLEngine;

import stc.skymobi.netty.handler.codec.http.HttpResponseHandler;
import stc.skymobi.netty.handler.codec.http.ssl.HttpSslContextFactory;

public class HttpClientInitializer extends BaseInitializer {

    private HttpResponseHandler httpResponseHandler;
    private ChannelHandler nettyEncoder;
    private ChannelHandler nettyDecoder;
    /**
     * Byte limit given to HttpObjectAggregator for one aggregated message.
     */
    private int maxContentLength = 1073741824; // 1024*1024*1024 -- 1GB
    private int readTimeoutSeconds = 0; // 默认无读超时
    private boolean useSsl;

    @Override
    public void addCodecHandler(final ChannelPipeline pipeline) throws Exception {
        // SSL goes first so every later handler works on plaintext. Each channel gets its own
        // engine, in client mode so it acts as the connecting side.
        if (useSsl) {
            SSLEngine engine = HttpSslContextFactory.getClientContext().createSSLEngine();
            engine.setUseClientMode(true);
            pipeline.addLast("ssl", new SslHandler(engine));
        }
        // Zero or a negative value adds no timeout handler; 30 adds one that fires after 30
        // seconds without a read.
        if (readTimeoutSeconds > 0) {
            pipeline.addLast(new ReadTimeoutHandler(readTimeoutSeconds));
        }
        // The aggregator merges the codec's parts into full messages, so later handlers see whole
        // responses.
        pipeline.addLast("codec", new HttpClientCodec()).addLast("aggregator", new HttpObjectAggregator(maxContentLength));
        // The extra encoder and decoder sit after the aggregator and are left out when null.
        if (nettyEncoder != null) {
            pipeline.addLast("nettyEncoder", nettyEncoder);
        }
        if (nettyDecoder != null) {
            pipeline.addLast("nettyDecoder", nettyDecoder);
        }
    }

    @Override
    protected void addBusinessHandler(final ChannelPipeline pipeline) throws Exception {
        // The same handler instance goes into every channel's pipeline, so it must be shareable
        // across channels.
        pipeline.addLast("handler", httpResponseHandler);
    }

    public void setHttpResponseHandler(HttpResponseHandler httpResponseHandler) {
        this.httpResponseHandler = httpResponseHandler;
    }

    public void setNettyEncoder(ChannelHandler nettyEncoder) {
        this.nettyEncoder = nettyEncoder;
    }

    public void setNettyDecoder(ChannelHandler nettyDecoder) {
        this.nettyDecoder = nettyDecoder;
    }

    public void setMaxContentLength(int maxContentLength) {
        this.maxContentLength = maxContentLength;
    }

    public boolean isUseSsl() {
        return useSsl;
    }

    public void setUseSsl(boolean useSsl) {
        this.useSsl = useSsl;
    }

    public int getReadTimeoutSeconds() {
        return readTimeoutSeconds;
    }

    /**
     * 设置读超时，0表示不会读超时
     */
    public void setReadTimeoutSeconds(int readTimeoutSeconds) {
        this.readTimeoutSeconds = readTimeoutSeconds;
    }

}
