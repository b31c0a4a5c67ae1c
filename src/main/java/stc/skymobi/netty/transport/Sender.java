/*
 * Single-method contract for sending one message of type I.
 */
package stc.skymobi.netty.transport;

/**
 * Netty数据发送者
 */
public interface Sender<I> {

    void send(I msg);
}
