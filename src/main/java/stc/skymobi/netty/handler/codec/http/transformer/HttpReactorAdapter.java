/*
 * Hands each request to an optional HttpReactor first and then to an optional inner transformer.
 * When there is no inner transformer, the configured default object is returned, or null if no
 * default was set.
 */
package stc.skymobi.netty.handler.codec.http.transformer;

import io.netty.handler.codec.http.FullHttpRequest;

import stc.skymobi.netty.handler.codec.http.reactor.HttpReactor;

/**
 * <p>
 * 先把请求通知给reactor，再交给impl转换；没有设置impl时返回默认的请求对象。
 * </p>
 * 
 *
 */
public class HttpReactorAdapter implements HttpRequestTransformer {

    private HttpRequestTransformer impl;
    private HttpReactor reactor;
    private Object defaultRequestObject;

    public HttpRequestTransformer getImpl() {
        return impl;
    }

    public void setImpl(HttpRequestTransformer impl) {
        this.impl = impl;
    }

    public HttpReactor getReactor() {
        return reactor;
    }

    public void setReactor(HttpReactor reactor) {
        this.reactor = reactor;
    }

    @Override
    public Object transform(FullHttpRequest from) {
        if (null != reactor) {
            // The reactor sees the request before any conversion, even when no inner transformer
            // is set.
            reactor.onHttpRequest(from);
        }
        if (null != impl) {
            return impl.transform(from);
        } else {
            // The same default instance is returned for every request.
            return defaultRequestObject;
        }
    }

    public void setDefaultRequestObject(Object defaultRequestObject) {
        this.defaultRequestObject = defaultRequestObject;
    }
}
