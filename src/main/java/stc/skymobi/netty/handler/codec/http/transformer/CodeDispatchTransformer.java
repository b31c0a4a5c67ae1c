/*
 * Routes each request to a per-command transformer. RequestCodeGetter reads a code from the
 * request, the code is looked up in a concurrent map, and the matching transformer's result is
 * returned, or null when nothing is registered for that code. The map is filled through
 * setTransformers, addTransformer or the registry methods, and it can change while requests are
 * being dispatched.
 */
package stc.skymobi.netty.handler.codec.http.transformer;

import io.netty.handler.codec.http.FullHttpRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.netty.handler.codec.http.HttpCommandCodeRegistry;

/**
 * <p>
 * 通过<code>RequestCodeGetter</code>取得请求中的code（命令），
 * 并把请求交给为此code注册的transformer处理；找不到对应的transformer时返回null。
 * </p>
 *
 */
public class CodeDispatchTransformer implements HttpRequestTransformer, HttpCommandCodeRegistry {
    private static final Logger logger = LoggerFactory.getLogger(CodeDispatchTransformer.class);
    private RequestCodeGetter codeGetter = new RequestCodeGetter();
    private ConcurrentMap<String, HttpRequestTransformer> dispatch = new ConcurrentHashMap<String, HttpRequestTransformer>();

    public void addTransformer(String code, HttpRequestTransformer transformer) {
        this.dispatch.put(code, transformer);
    }

    /**
     * Replaces the whole table by clearing it first and then copying each entry. Entries with a
     * null transformer are skipped because ConcurrentHashMap rejects null values.
     */
    public void setTransformers(Map<String, HttpRequestTransformer> transformers) {
        this.dispatch.clear();
        for (Map.Entry<String, HttpRequestTransformer> entry : transformers.entrySet()) {
            if (null != entry.getValue()) {
                this.dispatch.put(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public Object transform(FullHttpRequest request) {
        String code = codeGetter.transform(request);
        HttpRequestTransformer trans = dispatch.get(code);
        if (null != trans) {
            if (logger.isDebugEnabled()) {
                logger.debug("found transformer {} for code {}", trans, code);
            }
            return trans.transform(request);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("!CAN NOT! found any transformer for code {}, just ignore.", code);
            }
            return null;
        }
    }

    /**
     * Has the same effect as addTransformer: a later registration for a code replaces the earlier
     * one.
     */
    @Override
    public void register(String code, HttpRequestTransformer transformer) {
        dispatch.put(code, transformer);
    }

    /**
     * Removes the entry only while the code still maps to an equal transformer, so unregistering
     * an outdated transformer leaves a newer registration in place. Returns whether an entry was
     * removed.
     */
    @Override
    public boolean unregister(String code, HttpRequestTransformer transformer) {
        return dispatch.remove(code, transformer);

    }

    /**
     * Builds a snapshot for display that maps each code to its transformer's toString.
     */
    public Map<String, String> getAllEntries() {
        Map<String, String> ret = new HashMap<String, String>();
        for (Map.Entry<String, HttpRequestTransformer> entry : dispatch.entrySet()) {
            ret.put(entry.getKey(), entry.getValue().toString());
        }
        return ret;
    }
}
