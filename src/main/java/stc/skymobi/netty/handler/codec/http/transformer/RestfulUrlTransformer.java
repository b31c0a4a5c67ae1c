/*
 * Builds a key/value map from the request headers and from the URI path after requestCode, reading
 * that path as alternating key and value segments, and hands the map to the KVDecoder.
 */
package stc.skymobi.netty.handler.codec.http.transformer;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stc.skymobi.bean.kv.KVDecoder;

/**
 * <p>
 * 把URI中requestCode之后的部分按 key/value 交替解析为参数，连同请求header一起交给decoder转换。
 * 
 *
 */
public class RestfulUrlTransformer implements HttpRequestTransformer {

    private KVDecoder decoder;
    private String requestCode;

    @Override
    public Object transform(FullHttpRequest httpRequest) {
        Map<String, List<String>> params = new HashMap<String, List<String>>();
        for (String headerKey : httpRequest.headers().names()) {
            params.put(headerKey, httpRequest.headers().getAll(headerKey));
        }
        String uri = httpRequest.getUri();
        int idx = uri.indexOf(requestCode);
        if (idx > -1) {
            // The +1 skips the separator after the code. For /api/login/user/bob/age/3 with code
            // login, idx is 5 and start is 11, which leaves user/bob/age/3 and yields user=[bob]
            // and age=[3]. A URI that ends right at the code leaves an empty string.
            int start = idx + requestCode.length() + 1;
            uri = start <= uri.length() ? uri.substring(start) : "";
            boolean odd = true;
            String key = "";
            for (String kv : uri.split("/")) {
                if (odd) {
                    key = kv;
                } else {
                    // Only values are percent-decoded. A path value replaces a header of the same
                    // name, and a trailing key with no value is dropped.
                    String value = QueryStringDecoder.decodeComponent(kv);
                    List<String> values = new ArrayList<String>();
                    values.add(value);
                    params.put(key, values);
                }
                odd = !odd;
            }
        }
        return decoder.transform(params);
    }

    public void setDecoder(KVDecoder decoder) {
        this.decoder = decoder;
    }

    public String getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(String requestCode) {
        this.requestCode = requestCode;
    }
}
