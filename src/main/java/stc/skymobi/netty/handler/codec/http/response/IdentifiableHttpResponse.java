/*
 * Identity-carrying wrapper that exposes the full HTTP response it holds.
 */
package stc.skymobi.netty.handler.codec.http.response;

import io.netty.handler.codec.http.FullHttpResponse;

import stc.skymobi.util.Identifyable;

public interface IdentifiableHttpResponse extends Identifyable {

    FullHttpResponse getHttpResponse();
}
