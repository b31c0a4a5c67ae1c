/*
 * Holds one code/transformer pair and pushes it into a registry. Set the registry, code and
 * transformer first, then call register, and later unregister with the same pair.
 */
package stc.skymobi.netty.handler.codec.http;

import stc.skymobi.netty.handler.codec.http.transformer.HttpRequestTransformer;

/**
 * @Description: 注册HTTP消息码，使得接收到指定消息码是能够转换成合适的指令
 *               通过此Controller将HTTP码和相应的Transformer注册到Registry中去
 * 
 */
public class HttpCommandCodeRegistryController {

    /** 指令注册管理器 */
    private HttpCommandCodeRegistry registry;

    /** 需要注册的指令接口 */
    private String code;

    /** 消息的转换器 */
    private HttpRequestTransformer transformer;

    /** 相关的getter和setter方法 */
    public HttpCommandCodeRegistry getRegistry() {
        return registry;
    }

    public void setRegistry(HttpCommandCodeRegistry registry) {
        this.registry = registry;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public HttpRequestTransformer getTransformer() {
        return transformer;
    }

    public void setTransformer(HttpRequestTransformer transformer) {
        this.transformer = transformer;
    }

    /**
     * Uses the field values current at call time; if code or transformer change between register
     * and unregister, unregister targets a different pair.
     */
    public void register() {
        registry.register(code, transformer);
    }

    /**
     * The boolean result from the registry is discarded, so callers cannot tell whether anything
     * was removed.
     */
    public void unregister() {
        registry.unregister(code, transformer);
    }
}
