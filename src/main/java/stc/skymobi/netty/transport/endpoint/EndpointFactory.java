/*
 * Builds an endpoint bound to one given Netty channel.
 */
package stc.skymobi.netty.transport.endpoint;

import io.netty.channel.Channel;

public interface EndpointFactory {

    public Endpoint createEndpoint(Channel channel);

}
