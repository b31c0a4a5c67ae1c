/*
 * Checks the HTTP TLV test support against a real greet server. The server starts once on a free
 * port, and that port's number goes into the stc.test.port system property. getResponse must then
 * round-trip a GreetRequest, and the autowired RequestCallback must keep a response that arrives
 * before anyone waits for it.
 */
package stc.skymobi.app.commons.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import stc.skymobi.netty.example.GreetRequest;
import stc.skymobi.netty.example.GreetResponse;
import stc.skymobi.netty.example.HttpTlvExample;

public class HttpTlvSupportTest extends BaseHttpTlvTest {

    @Autowired
    private RequestCallback requestCallback;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so the real one is read back from the bound
        // channel's local address.
        System.setProperty("stc.test.port", String.valueOf(
                ((InetSocketAddress) HttpTlvExample.startGreetServer(0).localAddress()).getPort()));
    }

    @Test
    public void getResponseGivesTheServersAnswer() {
        GreetRequest request = new GreetRequest();
        request.setName("support");
        GreetResponse response = getResponse(request);
        assertEquals("hello, support", response.getGreeting());
        assertEquals(request.getIdentification(), response.getIdentification());
    }

    @Test
    public void aResponseArrivingBeforeTheWaitIsKept() {
        GreetResponse early = new GreetResponse();
        requestCallback.execute(early);
        assertSame(early, requestCallback.getResponse(early.getIdentification()));
    }
}
