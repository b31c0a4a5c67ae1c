/*
 * An HTTP request combined with a readable identity in one type.
 */
package stc.skymobi.netty.handler.codec.http.request;

import io.netty.handler.codec.http.HttpRequest;

import stc.skymobi.util.Identifyable;

public interface IdentifiableHttpRequest extends Identifyable, HttpRequest {
}
