/*
 * Tests two ESB helpers: a busy handler that answers an A2M request through the sender attached to
 * it, and a filter that refuses A2M signals without a valid skyId and counts requests per skyId.
 * The request helper fills fixed addresses, a sequence number and module numbers, so the test can
 * check the reply's fields against known values.
 */
package stc.skymobi.netty.handler.codec.esb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import stc.skymobi.bean.esb.core.AbstractEsbA2MSignal;
import stc.skymobi.bean.esb.core.AbstractEsbM2ASignal;
import stc.skymobi.bean.esb.core.TerminalAccessInfo;
import stc.skymobi.bean.esb.core.TerminalMessageHeader;
import stc.skymobi.netty.filter.A2MSignalSkyIdFilter;
import stc.skymobi.netty.transport.TransportUtils;

public class EsbHelpersTest {

    public static class Request extends AbstractEsbA2MSignal {
    }

    public static class Response extends AbstractEsbM2ASignal {
    }

    /**
     * Source address 1, destination 2, sequence 3 and modules 10 to 20, which the busy-handler
     * assertions expect to see mirrored in the reply.
     */
    private static Request request(long skyId) {
        Request request = new Request();
        request.setSrcESBAddr(1);
        request.setDstESBAddr(2);
        request.setSeqNum(3);
        TerminalAccessInfo info = new TerminalAccessInfo();
        info.setSkyId(skyId);
        request.setTerminalAccessInfo(info);
        TerminalMessageHeader header = new TerminalMessageHeader();
        header.setSrcModule(10);
        header.setDstModule(20);
        request.setTerminalMessageHeader(header);
        return request;
    }

    @Test
    public void busyHandlerAnswersThroughTheAttachedSender() {
        // The anonymous subclass only supplies the concrete response object; the handler fills its
        // fields from the request.
        DefaultEsbBusyHandler busy = new DefaultEsbBusyHandler() {
            @Override
            protected AbstractEsbM2ASignal createResponse() {
                return new Response();
            }
        };
        Request request = request(99);
        List<Object> sent = new ArrayList<Object>();
        // Uses the list's add as the sender, so each response the handler sends ends up in the
        // list.
        TransportUtils.attachSender(request, sent::add);
        busy.execute(request);
        busy.execute(request(98)); // no sender attached: nothing is sent

        Response response = (Response) sent.get(0);
        assertEquals(1, sent.size());
        // The reply keeps the request's identification, which lets a caller match the reply to its
        // request.
        assertEquals(request.getIdentification(), response.getIdentification());
        assertEquals(1, response.getDstESBAddr());
        assertEquals(2, response.getSrcESBAddr());
        assertEquals(3, response.getSeqNum());
        assertEquals(99, response.getTerminalAccessInfo().getSkyId());
        TerminalMessageHeader header = response.getTerminalMessageHeader();
        // The reply gets its own header object: its destination module is the request's source
        // module 10, and its flags are set.
        assertNotSame(request.getTerminalMessageHeader(), header);
        assertEquals(2, header.getSrcModule());
        assertEquals(10, header.getDstModule());
        assertEquals(0x0100, header.getFlags());
        // The request's header still has source module 10, so building the reply did not change
        // the request.
        assertEquals(10, request.getTerminalMessageHeader().getSrcModule());
    }

    @Test
    public void skyIdFilterRefusesInvalidIdsAndCountsPerSkyId() throws Exception {
        A2MSignalSkyIdFilter filter = new A2MSignalSkyIdFilter();
        filter.setEnableCounter(true);
        // With a count period of 1, the counts are gone after the 1.5 second sleep below.
        filter.setCountPeriod(1);
        filter.init();
        assertTrue(filter.doFilter(null, request(5)));
        assertTrue(filter.doFilter(null, request(6)));
        assertTrue(filter.doFilter(null, request(6)));
        // A skyId of 0 and a missing access info are both refused, while an object that is not an
        // A2M signal passes.
        assertFalse(filter.doFilter(null, request(0)));
        Request noAccessInfo = request(7);
        noAccessInfo.setTerminalAccessInfo(null);
        assertFalse(filter.doFilter(null, noAccessInfo));
        assertTrue(filter.doFilter(null, "not an A2M signal"));
        // "6:2" is skyId 6 counted twice.
        assertTrue(filter.getUserRequestCountDetails().startsWith("[6:2, ")); // largest first
        assertEquals(4, filter.getUserRequestCountSize());

        // Waits past the count period, so the per-skyId counts are cleared.
        Thread.sleep(1500);
        assertEquals(0, filter.getUserRequestCountSize());
    }
}
