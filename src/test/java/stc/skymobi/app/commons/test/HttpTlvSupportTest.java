package stc.skymobi.app.commons.test;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.Test;

import stc.skymobi.netty.example.GreetRequest;
import stc.skymobi.netty.example.GreetResponse;
import stc.skymobi.netty.example.HttpTlvExample;

public class HttpTlvSupportTest extends BaseHttpTlvTest {

    @BeforeClass
    public static void startServer() throws Exception {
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
}
