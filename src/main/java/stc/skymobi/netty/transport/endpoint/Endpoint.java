/*
 * Contract for a channel endpoint that can both send and receive beans.
 */
package stc.skymobi.netty.transport.endpoint;

import stc.skymobi.netty.transport.Receiver;
import stc.skymobi.netty.transport.Sender;

public interface Endpoint<I> extends Sender<I>, Receiver<I> {

    /** 停止endpoint */
    public void stop();
}
