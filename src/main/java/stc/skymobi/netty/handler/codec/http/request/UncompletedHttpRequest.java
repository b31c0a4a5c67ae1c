/*
 * Holds the progress of an HTTP request whose body is still arriving: its URI, the declared
 * content length, the byte count received so far, and the channel it comes in on. It also carries
 * a UUID identity that starts random and can be replaced through setIdentification.
 */
package stc.skymobi.netty.handler.codec.http.request;

import io.netty.channel.Channel;

import java.util.UUID;

import stc.skymobi.util.MutableIdentifyable;

public class UncompletedHttpRequest implements MutableIdentifyable {

    private UUID uuid = UUID.randomUUID();

    private String uri;
    private long contentLength;
    private int received;
    private Channel channel;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public int getReceived() {
        return received;
    }

    public void setReceived(int received) {
        this.received = received;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    @Override
    public String toString() {
        // Leaves out the channel and the id, printing only the URI and the transfer progress.
        return "UncompletedHttpRequest{" +
                "uri='" + uri + '\'' +
                ", contentLength=" + contentLength +
                ", received=" + received +
                '}';
    }

    @Override
    public void setIdentification(UUID id) {
        this.uuid = id;
    }

    @Override
    public UUID getIdentification() {
        return uuid;
    }
}
