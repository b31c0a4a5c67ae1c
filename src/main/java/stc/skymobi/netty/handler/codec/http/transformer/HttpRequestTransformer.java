package stc.skymobi.netty.handler.codec.http.transformer;

import io.netty.handler.codec.http.FullHttpRequest;

import stc.skymobi.util.Transformer;

/**
 * HTTP请求到对象的转化器，实际实现通过{@link Transformer}来完成。<br>
 *
 */
public interface HttpRequestTransformer extends Transformer<FullHttpRequest, Object> {
	
}
