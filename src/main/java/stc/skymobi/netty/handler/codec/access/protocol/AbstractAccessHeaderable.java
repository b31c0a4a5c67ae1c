/*
 * Base of the signals an access server sends to a terminal, holding the header they came with.
 */
package stc.skymobi.netty.handler.codec.access.protocol;

import stc.skymobi.netty.handler.codec.access.protocol.signal.EsbAccess2TerminalSignal;

public abstract class AbstractAccessHeaderable implements EsbAccess2TerminalSignal {

    private Object header;

    @Override
    public Object getHeader() {
        return header;
    }

    @Override
    public void setHeader(Object header) {
        this.header = header;
    }
}
