/*
 * Turns form posts into objects by folding every parameter into one query string and parsing it
 * with Netty's QueryStringDecoder. The string holds the URI's own query followed by either the
 * urlencoded body or the multipart attributes. The resulting parameter map goes to the KVDecoder.
 * For multipart requests, each uploaded file is then set into the bean field whose
 * KeyValueAttribute key equals the upload's name. The post decoder is destroyed on return and on
 * failure, so only uploads handed to the bean outlive the call.
 */
package stc.skymobi.netty.handler.codec.http.transformer;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.util.CharsetUtil;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.bean.kv.KVDecoder;
import stc.skymobi.bean.kv.KVUtils;
import stc.skymobi.bean.kv.annotation.KeyValueAttribute;

/**
 * 支持urlencoded的http请求
 * multipart/form-data，文件上传
 *
 */
public class UrlencodedTransformer implements HttpRequestTransformer {

    private static Logger logger = LoggerFactory.getLogger(UrlencodedTransformer.class);

    private KVDecoder decoder;

    public void setDecoder(KVDecoder decoder) {
        this.decoder = decoder;
    }

    public Object transform(FullHttpRequest request) {
        Map<String, FileUpload> fileUploads = null;
        boolean multipart = false;
        HttpPostRequestDecoder postRequestDecoder = null;
        StringBuilder uri = new StringBuilder(request.getUri());
        // Guarantees a '?' so that appended pairs land in the query: /login with body b=2 becomes
        // /login?&b=2, which parses to b=[2].
        if (uri.indexOf("?") < 0) {
            uri.append("?");
        }
        String contentType = request.headers().get("Content-Type");
        if (contentType != null && contentType.contains("multipart/form-data")) {
            try {
                postRequestDecoder = new HttpPostRequestDecoder(request);
                // A Content-Type that mentions multipart/form-data but is not treated as multipart
                // by the decoder adds no body parameters.
                if (postRequestDecoder.isMultipart()) {
                    logger.debug("decoding multipart request...");
                    multipart = true;
                    fileUploads = new HashMap<String, FileUpload>();
                    for (InterfaceHttpData data : postRequestDecoder.getBodyHttpDatas()) {
                        switch (data.getHttpDataType()) {
                        case FileUpload:
                            FileUpload fileUpload = (FileUpload) data;
                            // Uploads are keyed by form field name, and a repeated name keeps only
                            // the last file.
                            fileUploads.put(fileUpload.getName(), fileUpload);
                            break;
                        case Attribute:
                            Attribute attribute = (Attribute) data;
                            // Values are URL-encoded in UTF-8 so the later parse restores them
                            // exactly. A repeated attribute name becomes a multi-valued parameter.
                            uri.append("&").append(attribute.getName()).append("=").append(URLEncoder.encode(attribute.getValue(), CharsetUtil.UTF_8));
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                if (null != postRequestDecoder) {
                    // The decoder is released before rethrowing so its buffered data is freed on
                    // failure.
                    postRequestDecoder.destroy();
                }
                throw new RuntimeException("decode multipart/form-data error", e);
            }
        } else {
            String bodyContent = request.content().toString(CharsetUtil.UTF_8);
            // The body is read as UTF-8 and appended as is, so it must already be urlencoded. With
            // /login?a=1 and body b=2, the string becomes /login?a=1&b=2.
            uri.append("&").append(bodyContent);
        }
        QueryStringDecoder queryStringDecoder = new QueryStringDecoder(uri.toString());
        Object bean = decoder.transform(queryStringDecoder.parameters());
        if (multipart && fileUploads != null && !fileUploads.isEmpty()) {
            Field fields[] = KVUtils.getKVFieldsOf(bean.getClass());
            for (Field field : fields) {
                KeyValueAttribute param = field.getAnnotation(KeyValueAttribute.class);
                if (null != param) {
                    FileUpload fileUpload = fileUploads.get(param.key());
                    if (null != fileUpload) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("found file field[" + field + "]");
                        }
                        // 找到上传的文件 如果目标类型为FileUpload 先塞入，确保不是多余
                        field.setAccessible(true);
                        Class<?> fieldType = field.getType();
                        if (fieldType == FileUpload.class) {
                            try {
                                field.set(bean, fileUpload);
                                // the bean keeps the file: destroying the decoder below leaves it
                                postRequestDecoder.removeHttpDataFromClean(fileUpload);
                                // The extra reference belongs to the bean, so whoever consumes the
                                // bean must release the upload.
                                fileUpload.retain();
                            } catch (Exception e) {
                                logger.error("transform file error:", e);
                            }
                        } else {
                            // An upload matched to a field of another type stays with the decoder
                            // and is freed by the destroy call below.
                            logger.warn("field {} can't accept FileUpload type,drop the uploaded file {}", field, fileUpload.getFilename());
                        }
                    }
                }
            }
        }
        if (null != postRequestDecoder) {
            postRequestDecoder.destroy();
        }
        return bean;
    }
}
