/*
 * Callback that an implementation runs for each complete HTTP request given to it.
 */
package stc.skymobi.netty.handler.codec.http.reactor;

import io.netty.handler.codec.http.FullHttpRequest;

public interface HttpReactor {

    void onHttpRequest(FullHttpRequest request);
}
