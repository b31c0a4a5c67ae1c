/*
 * What an HTTP response is built from.
 */
package stc.skymobi.netty.handler.codec.http.response;

import io.netty.handler.codec.http.HttpResponseStatus;

public interface ResponseSource {

    byte[] getContent();

    int getContentLength();

    String getContentType();

    HttpResponseStatus getStatus();

    String getContentRange();

    String getDate();
}
