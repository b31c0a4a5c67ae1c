/*
 * Answers a request on the sender's own connection without passing it to a module. Each execute
 * call asks the subclass for a fresh response through createResponse. It then copies the
 * identification, swaps the source and destination addresses, copies the sequence number and
 * terminal info, and rebuilds the terminal message header. Finally it sends the response through
 * the Sender looked up for the input.
 */
package stc.skymobi.netty.handler.codec.esb;

import org.apache.commons.collections.Closure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.bean.esb.core.AbstractEsbM2ASignal;
import stc.skymobi.bean.esb.core.EsbAccess2ModuleSignal;
import stc.skymobi.netty.transport.Sender;
import stc.skymobi.netty.transport.TransportUtils;
import stc.skymobi.util.Identifyable;
import stc.skymobi.util.MutableIdentifyable;

/**
 * Access终端向Module发送的请求消息被丢弃时，由此Closure回复Access终端！
 * 
 */
public abstract class DefaultEsbBusyHandler implements Closure {
    private static Logger logger = LoggerFactory.getLogger(DefaultEsbBusyHandler.class);

    @SuppressWarnings("deprecation")
    @Override
    public void execute(Object input) {
        AbstractEsbM2ASignal response = createResponse();
        // The identification is copied only when the input can provide one and the response can
        // accept one; otherwise the response keeps whatever createResponse set.
        if (input instanceof Identifyable && response instanceof MutableIdentifyable) {
            ((MutableIdentifyable) response).setIdentification(((Identifyable) input).getIdentification());
        }
        // Inputs that are not EsbAccess2ModuleSignal get nothing: the response is built but never
        // filled in or sent.
        if (input instanceof EsbAccess2ModuleSignal) {
            // 设置源地址与目的地址
            response.setDstESBAddr(((EsbAccess2ModuleSignal) input).getSrcESBAddr());
            // The request's source and destination are swapped so the reply is addressed back to
            // the requester.
            response.setSrcESBAddr(((EsbAccess2ModuleSignal) input).getDstESBAddr());
            // 设置连接流水号
            response.setSeqNum(((EsbAccess2ModuleSignal) input).getSeqNum());
            // 设置终端地址信息
            response.setTerminalAccessInfo(((EsbAccess2ModuleSignal) input).getTerminalAccessInfo());
            // 设置高层协议头
            try {
                // If clone throws, the stack trace is printed and the response is still sent with
                // the header createResponse gave it.
                response.setTerminalMessageHeader(((EsbAccess2ModuleSignal) input).getTerminalMessageHeader().clone()
                        .exchangeSrcDstModule());
                // These two writes come after exchangeSrcDstModule, so the fixed flags and the
                // request's destination address override what the exchange put there.
                response.getTerminalMessageHeader().setFlags((short) 0x0100);
                response.getTerminalMessageHeader().setSrcModule(((EsbAccess2ModuleSignal) input).getDstESBAddr());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

            // 获取Sender,发送响应到Access
            Sender sender = TransportUtils.getSenderOf(input);
            if (logger.isDebugEnabled()) {
                logger.debug("SendClientRespState={}", response);
            }
            // When no Sender is found, the response is dropped and only an error is logged.
            if (sender != null) {
                sender.send(response);
            } else {
                logger.error("getSender error!");
            }
        }
    }

    /**
     * Called once per execute; each returned object is filled in and sent, so return a new
     * instance every time.
     */
    protected abstract AbstractEsbM2ASignal createResponse();
}
