/*
 * Sends a response bean back to the client of the request it answers.
 */
package stc.skymobi.netty.handler.codec.http.response;

import stc.skymobi.util.Propertyable;

public interface SendbackResponseHelper {

    void makeAndSendback(Object responseBean, Propertyable requestBean);
}
