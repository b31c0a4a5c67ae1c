/*
 * Decodes the request body into targetType and picks the decoder from the Content-Type media type.
 * The TLV type goes to tlvDecoder, the JSON type goes to fastjson, and any other type raises a
 * RuntimeException. The byte count is the Content-Length header capped at the readable bytes. An
 * empty body yields null before the content type is looked at. A request without a Content-Type is
 * given defaultContentType, and that value is written into its headers.
 */
package stc.skymobi.netty.handler.codec.http.transformer;

import com.alibaba.fastjson.JSON;

import io.netty.handler.codec.http.FullHttpRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.bean.tlv.decode.TLVDecoderOfBean;
import stc.skymobi.netty.util.NettyConstants;
import stc.skymobi.util.ByteUtils;

public class MixedTransformer implements HttpRequestTransformer {
	private static final Logger logger = LoggerFactory.getLogger(MixedTransformer.class);
	private TLVDecoderOfBean tlvDecoder;
	
	private Class<?> targetType;

	private String defaultContentType = NettyConstants.TLV_TYPE;
	
	
	public Object transform(FullHttpRequest request) {
		int contentLength = 0;
		// A missing or non-numeric header is logged and leaves the length at 0, so the method
		// returns null even if a body is present.
		try {
			String value = request.headers().get("Content-Length");
			contentLength = Integer.parseInt(value);
		}
		catch (Exception ex) {
			logger.error("transform", ex);
		}
		// For example, a Content-Length of 500 with 300 readable bytes reads 300.
		contentLength = Math.min(contentLength, request.content().readableBytes());
		
		Object bean = null;
		
		if (contentLength > 0) {
			byte[] bytes = new byte[contentLength];
			// This advances the buffer's reader index, so the body is consumed and a second pass
			// over the same request finds nothing to read.
			request.content().readBytes(bytes);
            
			if (logger.isTraceEnabled()) {
                logger.trace("decode TLV's raw bytes -->");
                logger.trace(ByteUtils.bytesAsTLVHexString(bytes, dumpBytes));
			}
            
            String contentType = request.headers().get("Content-Type");
            if (contentType == null) {
                contentType = defaultContentType;      // default
                // The value is written back so later handlers see the same type that was assumed
                // here.
                request.headers().set("Content-Type", contentType);
            }
            // the media type without its parameters (a charset, say)
            String mimeType = contentType.split(";")[0].trim();
            
            // For example, a header of "application/json; charset=UTF-8" is compared as
            // "application/json".
            if (NettyConstants.TLV_TYPE.equalsIgnoreCase(mimeType)) {
			    bean = tlvDecoder.decode(contentLength, bytes, tlvDecoder.getDecodeContextFactory().createDecodeContext(targetType, null));

			} else if (NettyConstants.JSON_TYPE.equalsIgnoreCase(mimeType)) {
				bean = JSON.parseObject(bytes, this.targetType);
				
			} else {
				throw new RuntimeException("UnKnown Content-Type " + contentType);
			}
		}
		
		return bean;
	}
	
	
	// ==============================================================================
	
	private int dumpBytes = 1024;
	
    public int getDumpBytes() {
		return dumpBytes;
	}

    /**
     * 打印日志时转储二进制数据的长度
     * @param dumpBytes
     */
	public void setDumpBytes(int dumpBytes) {
		this.dumpBytes = dumpBytes;
	}

	/**
	 * HTTP Request 的默认编码方式
	 * @return 
	 */
	public String getDefaultContentType() {
		return defaultContentType;
	}

	public void setDefaultContentType(String defaultContentType) {
		this.defaultContentType = defaultContentType;
	}
	
	/**
	 * 要解码成的对象的类型
	 * @return
	 */
	public Class<?> getTargetType() {
		return targetType;
	}

	public void setTargetType(Class<?> targetType) {
		this.targetType = targetType;
	}

	/**
	 * TLV 解码器
	 * @return
	 */
	public TLVDecoderOfBean getTlvDecoder() {
		return tlvDecoder;
	}

	public void setTlvDecoder(TLVDecoderOfBean tlvDecoder) {
		this.tlvDecoder = tlvDecoder;
	}
}
