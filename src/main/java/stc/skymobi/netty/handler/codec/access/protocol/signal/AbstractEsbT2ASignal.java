/*
 * Base of the signals a terminal sends to an access server, holding the header they came with
 * and the acknowledgement asked for.
 */
package stc.skymobi.netty.handler.codec.access.protocol.signal;

public abstract class AbstractEsbT2ASignal implements EsbTerminal2AccessSignal {

    private Object header;
    private short ack;

    @Override
    public Object getHeader() {
        return header;
    }

    @Override
    public void setHeader(Object header) {
        this.header = header;
    }

    @Override
    public short getAck() {
        return ack;
    }

    @Override
    public void setAck(short ack) {
        this.ack = ack;
    }
}
