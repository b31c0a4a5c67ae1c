/*
 * Answers a request that cannot be served right away with a canned response supplied by a
 * subclass. When run as a Closure, it sends a fresh createResponse() object back through the
 * SendbackResponseHelper, which must be set beforehand. Inputs that are not Propertyable are only
 * logged.
 */
package stc.skymobi.netty.handler.codec.http.response;

import org.apache.commons.collections.Closure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.util.Propertyable;

/**
 * 因忙等原因回退模式，需将按此模式回复一个默认响应对象
 */
public abstract class DefaultBusyHandlerBySendbackResp implements Closure {

    private static final Logger logger = LoggerFactory.getLogger(DefaultBusyHandlerBySendbackResp.class);

    private SendbackResponseHelper sendbackHelper;

    public SendbackResponseHelper getSendbackHelper() {
        return sendbackHelper;
    }

    public void setSendbackHelper(SendbackResponseHelper sendbackHelper) {
        this.sendbackHelper = sendbackHelper;
    }

    protected abstract Object createResponse();

    @Override
    public void execute(Object input) {
        if (input instanceof Propertyable) {
            Propertyable req = (Propertyable) input;
            // The request bean is passed along so the helper can read the original HTTP request
            // and the channel from its properties.
            this.sendbackHelper.makeAndSendback(createResponse(), req);
        } else {
            logger.error(input + " is not Propertyable, Can not sendback response.");
        }
    }

    public String getResponsePrototypeAsString() {
        // Builds a new response object only to print it, showing what would be sent without
        // sending anything.
        return createResponse().toString();
    }
}
