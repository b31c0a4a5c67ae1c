/*
 * Same round trip as the HTTP base, but its Spring context loads the TCP test root: requests go
 * onto the send queue and getResponse blocks until RequestCallback receives the reply with the
 * request's UUID.
 */
package stc.skymobi.app.commons.test;

import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.AbstractJUnit4SpringContextTests;

import stc.skymobi.util.Identifyable;

@ContextConfiguration({"classpath*:stc/test/tcpTestRoot.xml", "classpath*:unitrepo/stc/template/protocol/stcDefaultSerializationCodec.xml"})
public abstract class BaseTcpTlvTest extends AbstractJUnit4SpringContextTests {

	@Autowired
	private LinkedBlockingQueue<Identifyable> sendQueueImpl;
	
	@Autowired
	private RequestCallback requestCallback;
	
	// T is an unchecked cast of whatever response was stored under the request's UUID.
	protected <T extends Identifyable> T getResponse(Identifyable req) {
		sendQueueImpl.add(req);
		
		UUID uuid = req.getIdentification();
		return requestCallback.getResponse(uuid);
	}

}
