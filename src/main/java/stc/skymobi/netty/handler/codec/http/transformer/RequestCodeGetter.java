/*
 * The code a request is dispatched on: the first segment of its URI path, so that "/user?id=1"
 * and the RESTful "/user/id/1" both give "user".
 */
package stc.skymobi.netty.handler.codec.http.transformer;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;

import stc.skymobi.util.Transformer;

public class RequestCodeGetter implements Transformer<FullHttpRequest, String> {

    @Override
    public String transform(FullHttpRequest request) {
        return new QueryStringDecoder(request.uri()).path().replaceFirst("^/", "").split("/")[0];
    }
}
