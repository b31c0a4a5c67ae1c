/*
 * Mutable holder for the parts of an HTTP response that a response builder reads: status, content
 * type, body, content length, content range and date. The length is stored on its own and never
 * derived from the body, so a caller sets both, as MixedSendbackResponseHelper does with
 * bytes.length. Fields left unset read as null, or as 0 for the length.
 */
package stc.skymobi.netty.handler.codec.http.response;

import io.netty.handler.codec.http.HttpResponseStatus;

public class DefaultNettyResponseSource implements ResponseSource {

    private String contentType;
    private HttpResponseStatus status;
    private byte[] content;
    /**
     * Kept separate from content, so a 10-byte body whose length was never set still reports 0.
     */
    private int length;
    private String contentRange;
    private String date;

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setStatus(HttpResponseStatus status) {
        this.status = status;
    }

    @Override
    public byte[] getContent() {
        return content;
    }

    @Override
    public int getContentLength() {
        return length;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public HttpResponseStatus getStatus() {
        return status;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public void setContentLength(int length) {
        this.length = length;
    }

    public void setContentRange(String contentRange) {
        this.contentRange = contentRange;
    }

    @Override
    public String getContentRange() {
        return contentRange;
    }

    public void setDate(String date) {
        this.date = date;
    }

    @Override
    public String getDate() {
        return date;
    }
}
