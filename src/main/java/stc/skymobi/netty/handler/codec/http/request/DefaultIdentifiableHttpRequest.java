/*
 * A full HTTP request that also carries a UUID identity through the Identifyable contract.
 */
package stc.skymobi.netty.handler.codec.http.request;

import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.util.UUID;

public class DefaultIdentifiableHttpRequest extends DefaultFullHttpRequest implements IdentifiableHttpRequest {

    /**
     * Every instance gets a fresh random id at construction, and setUuid replaces it.
     */
    private UUID uuid = UUID.randomUUID();

    public DefaultIdentifiableHttpRequest(HttpVersion httpVersion, HttpMethod method, String uri) {
        super(httpVersion, method, uri);
    }

    @Override
    public UUID getIdentification() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }
}
