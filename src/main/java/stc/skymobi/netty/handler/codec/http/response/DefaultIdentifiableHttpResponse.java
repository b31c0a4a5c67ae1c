/*
 * Pairs a full HTTP response with a UUID identity. Unlike the request class, the id starts as
 * null, and both values stay null until their setters are called.
 */
package stc.skymobi.netty.handler.codec.http.response;

import io.netty.handler.codec.http.FullHttpResponse;

import java.util.UUID;

public class DefaultIdentifiableHttpResponse implements IdentifiableHttpResponse {

    private UUID uuid;
    private FullHttpResponse httpResponse;

    @Override
    public UUID getIdentification() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    @Override
    public FullHttpResponse getHttpResponse() {
        return httpResponse;
    }

    public void setHttpResponse(FullHttpResponse httpResponse) {
        this.httpResponse = httpResponse;
    }

}
