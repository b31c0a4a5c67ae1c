/*
 * Encodes a response bean in the same format the request used and writes it back on the request's
 * channel. The request bean must carry the original HttpRequest and its Channel as properties. The
 * request's Content-Type chooses TLV or JSON encoding, and the bytes go into a
 * DefaultNettyResponseSource with status 200. The configured builder turns that source into an
 * HttpResponse, and the configured sender writes it. The request's id and Connection headers are
 * echoed onto the response.
 */
package stc.skymobi.netty.handler.codec.http.response;

import com.alibaba.fastjson.JSON;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.bean.tlv.encode.TLVEncoderOfBean;
import stc.skymobi.netty.util.NettyConstants;
import stc.skymobi.util.ByteUtils;
import stc.skymobi.util.Propertyable;

public class MixedSendbackResponseHelper implements SendbackResponseHelper {

    private static final Logger logger = LoggerFactory.getLogger(MixedSendbackResponseHelper.class);

    private NettyHttpResponseBuilder httpResponseBuilder;
    private NettyHttpResponseSender httpResponseSender;
    private TLVEncoderOfBean beanEncoder;

    @Override
    public void makeAndSendback(Object responseBean, Propertyable requestBean) {

        if (logger.isDebugEnabled()) {
            logger.debug("sendback bean {} ", responseBean);
        }
        DefaultNettyResponseSource source = new DefaultNettyResponseSource();
        source.setStatus(HttpResponseStatus.OK);
        HttpRequest httpRequest = (HttpRequest) requestBean.getProperty(NettyConstants.HTTP_REQUEST);
        String contentType = httpRequest.headers().get("Content-Type");
        // Only the media type before any parameters counts, so "text/plain; charset=utf-8" becomes
        // "text/plain". A missing header yields null, which matches neither format below.
        String mimeType = null == contentType ? null : contentType.split(";")[0].trim();
        byte[] bytes;
        // Matching ignores case, so a request type that differs only in letter case still selects
        // TLV.
        if (NettyConstants.TLV_TYPE.equalsIgnoreCase(mimeType)) {

            source.setContentType(NettyConstants.TLV_TYPE);
            // The encode context is created from the response's runtime class, and the encoder's
            // byte chunks are joined into one body.
            bytes = ByteUtils.union(beanEncoder.encode(responseBean, beanEncoder.getEncodeContextFactory().createEncodeContext(responseBean.getClass(), null)));

        } else if (NettyConstants.JSON_TYPE.equalsIgnoreCase(mimeType)) {

            source.setContentType(NettyConstants.JSON_TYPE);
            bytes = JSON.toJSONBytes(responseBean);

        } else {

            // Any other or missing type aborts before anything is built or sent, so the caller
            // receives the exception and no reply goes out.
            throw new RuntimeException("UnKnown Content-Type " + contentType);

        }

        if (logger.isDebugEnabled()) {
            logger.debug("sendback bean as Hex \r\n{} ", ByteUtils.bytesAsTLVHexString(bytes, 8096));
        }
        source.setContent(bytes);
        // The source does not derive its length from the content, so both are set from the same
        // array.
        source.setContentLength(bytes.length);
        HttpResponse response = httpResponseBuilder.build(source);
        if (httpRequest != null) {
            // The id header is copied only when the request had one, so the reply carries the same
            // id as its request.
            String uuid = httpRequest.headers().get(NettyConstants.HEADER_UUID);
            if (uuid != null) {
                response.headers().set(NettyConstants.HEADER_UUID, uuid);
            }
            String connection = httpRequest.headers().get("Connection");
            if (connection != null) {
                // Copying the header makes the reply state the same connection handling that the
                // request asked for.
                response.headers().set("Connection", connection);
            }
        }

        // The channel comes from the request bean's properties, not from the HTTP request object.
        Channel channel = (Channel) requestBean.getProperty(NettyConstants.PROPERTY_CHANNEL);
        httpResponseSender.sendResponse(channel, response);

    }


    public TLVEncoderOfBean getBeanEncoder() {
        return beanEncoder;
    }

    public void setBeanEncoder(TLVEncoderOfBean beanEncoder) {
        this.beanEncoder = beanEncoder;
    }

    public NettyHttpResponseBuilder getHttpResponseBuilder() {
        return httpResponseBuilder;
    }

    public void setHttpResponseBuilder(NettyHttpResponseBuilder httpResponseBuilder) {
        this.httpResponseBuilder = httpResponseBuilder;
    }

    public NettyHttpResponseSender getHttpResponseSender() {
        return httpResponseSender;
    }

    public void setHttpResponseSender(NettyHttpResponseSender httpResponseSender) {
        this.httpResponseSender = httpResponseSender;
    }
}
