/*
 * Decodes a TLV request body into targetType with the configured TLVDecoderOfBean and returns null
 * when there is nothing to read. Reading consumes the body from the request's buffer.
 */
package stc.skymobi.netty.handler.codec.http.transformer;

import io.netty.handler.codec.http.FullHttpRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.bean.tlv.decode.TLVDecoderOfBean;
import stc.skymobi.util.ByteUtils;

/**
 * 把TLV编码的请求体解码为targetType类型的对象
 * 
 */
public class TLVTransformer implements HttpRequestTransformer {
	private static final Logger logger = LoggerFactory.getLogger(TLVTransformer.class);
	private TLVDecoderOfBean decoder;
	
	private Class<?> targetType;
	
	private int dumpBytes = 1024;
	
	
	
	public Class<?> getTargetType() {
		return targetType;
	}


	public void setTargetType(Class<?> targetType) {
		this.targetType = targetType;
	}


	public TLVDecoderOfBean getDecoder() {
		return decoder;
	}


	public void setDecoder(TLVDecoderOfBean decoder) {
		this.decoder = decoder;
	}


	@Override
	public Object transform(FullHttpRequest request) {
		int contentLength = 0;
		// A missing or non-numeric Content-Length is logged and leaves the count at 0, so the
		// request decodes to null even if it has a body.
		try {
			String value = request.headers().get("Content-Length");
			contentLength = Integer.parseInt(value);
		}
		catch (Exception ex) {
			logger.error("transform", ex);
		}
		// The header value is capped at the readable bytes, so a header of 500 with 300 readable
		// bytes reads 300.
		contentLength = Math.min(contentLength, request.content().readableBytes());
		if (contentLength > 0) {
			byte[] bytes = new byte[contentLength];
			request.content().readBytes(bytes);
            
			if (logger.isTraceEnabled()) {
                logger.trace("decode TLV's raw bytes -->");
                // dumpBytes is passed as the length of the hex dump at trace level.
                logger.trace(ByteUtils.bytesAsTLVHexString(bytes, dumpBytes));
			}
            
			return decoder.decode(contentLength, bytes, decoder.getDecodeContextFactory().createDecodeContext(targetType, null));
		} else {
			return null;
		}
	}

	
	public int getDumpBytes() {
		return dumpBytes;
	}
	
	/**
	 * 显示底层二进制内容的长度
	 * @param dumpBytes
	 */
	public void setDumpBytes(int dumpBytes) {
		this.dumpBytes = dumpBytes;
	}
	
}
