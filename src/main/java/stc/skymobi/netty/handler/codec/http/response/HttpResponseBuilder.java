/*
 * Contract for turning an arbitrary bean into an HTTP response.
 */
package stc.skymobi.netty.handler.codec.http.response;

import io.netty.handler.codec.http.HttpResponse;

/**
 * 基于传入的bean构造response
 */
public interface HttpResponseBuilder {

    HttpResponse build(Object bean);
}
