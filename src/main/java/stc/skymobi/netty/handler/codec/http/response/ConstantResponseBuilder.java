/*
 * Returns the same fixed response for every bean it is asked to build, ignoring the bean.
 */
package stc.skymobi.netty.handler.codec.http.response;

import io.netty.handler.codec.http.FullHttpResponse;

public class ConstantResponseBuilder implements HttpResponseBuilder {

    public final FullHttpResponse response;

    public ConstantResponseBuilder(FullHttpResponse response) {
        this.response = response;
    }


    @Override
    public FullHttpResponse build(Object bean) {
        // copy duplicates the content buffer, so each caller can write or release its own response
        // without touching the stored prototype.
        return response.copy();
    }


}
