/*
 * Apache Commons Pool factory for HttpClient instances. makeObject asks the subclass hook
 * getHttpClient for a client and copies the four address settings into it without connecting;
 * activateObject connects on borrow only when validateObject finds no active channel, and
 * destroyObject closes the channel. Passivation does nothing, so a returned client keeps its
 * connection open for the next borrower.
 */
package stc.skymobi.netty.client;

import io.netty.channel.Channel;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HttpClientFactory implements PooledObjectFactory<HttpClient> {

	private static final Logger logger = LoggerFactory.getLogger(HttpClientFactory.class);

	private String remoteAddress;
	private int remotePort;
	/**
	 * Defaults to any local interface; a localPort of 0 lets the OS choose.
	 */
	private String localAddress = "0.0.0.0";
	private int localPort;


	public PooledObject<HttpClient> makeObject() throws Exception {
		HttpClient httpClient = getHttpClient();

		httpClient.setRemoteAddress(remoteAddress);
		httpClient.setRemotePort(remotePort);
		httpClient.setLocalAddress(localAddress);
		httpClient.setLocalPort(localPort);
		logger.debug("created a new httpClient {}", httpClient);
		return new DefaultPooledObject<HttpClient>(httpClient);
	}


	public void destroyObject(PooledObject<HttpClient> obj) throws Exception {
		logger.debug("destroy an old httpClient {}", obj);
		obj.getObject().close();
	}


	/**
	 * True only for a connected, still-active channel; HttpClient nulls its channel on inactivity,
	 * which fails this check.
	 */
	public boolean validateObject(PooledObject<HttpClient> obj) {
		Channel channel = obj.getObject().getChannel();

		return channel != null && channel.isActive();
	}


	public void activateObject(PooledObject<HttpClient> obj) throws Exception {
		// a client borrowed again keeps its open channel
		if (!validateObject(obj)) {
			obj.getObject().connect();
		}
	}


	public void passivateObject(PooledObject<HttpClient> obj) throws Exception {
		// do nothing;
	}


	/**
	 * Subclasses supply the client together with its channel initializer and pool, which this
	 * factory never sets.
	 */
	public abstract HttpClient getHttpClient();


	public String getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public String getLocalAddress() {
		return localAddress;
	}

	public void setLocalAddress(String localAddress) {
		this.localAddress = localAddress;
	}

	public int getLocalPort() {
		return localPort;
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}
}
