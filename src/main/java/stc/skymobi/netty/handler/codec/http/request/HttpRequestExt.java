/*
 * A received HTTP request (method, uri, headers and content) that also holds named properties,
 * such as the channel it came on.
 */
package stc.skymobi.netty.handler.codec.http.request;

import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;

import java.util.HashMap;
import java.util.Map;

import stc.skymobi.util.MutablePropertyable;

public class HttpRequestExt extends DefaultFullHttpRequest implements MutablePropertyable {

    private final Map<String, Object> properties = new HashMap<String, Object>();

    public HttpRequestExt(FullHttpRequest request) {
        super(request.protocolVersion(), request.method(), request.uri(), request.content());
        headers().set(request.headers());
        trailingHeaders().set(request.trailingHeaders());
    }

    @Override
    public Object getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }
}
