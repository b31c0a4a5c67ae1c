/*
 * Endpoint for plain HTTP requests whose send delegates straight to the inherited PoolableEndpoint
 * send.
 */
package stc.skymobi.netty.client;

import io.netty.handler.codec.http.HttpRequest;

import stc.skymobi.netty.transport.endpoint.PoolableEndpoint;

public class PlainHttpConnector extends PoolableEndpoint<HttpRequest> {

	@Override
	public void send(HttpRequest bean) {
		super.send(bean);
	}

}
