/*
 * Decorates another Transformer: impl converts the request, any non-null result is passed to
 * BeanUtils.checkRequired, and the same object is returned. A null result skips the check and is
 * returned as is.
 */
package stc.skymobi.netty.handler.codec.http.transformer;

import io.netty.handler.codec.http.FullHttpRequest;

import stc.skymobi.bean.BeanUtils;
import stc.skymobi.util.Transformer;

/**
 * 简单地使用{@link BeanUtils#checkRequired}检测转换结果的必填属性
 *
 */
public class CheckRequiredTransformer implements HttpRequestTransformer {

    private Transformer impl;

    public Transformer getImpl() {
        return impl;
    }

    public void setImpl(Transformer impl) {
        this.impl = impl;
    }

    @Override
    public Object transform(FullHttpRequest from) {
        Object bean = impl.transform(from);
        if (null != bean) {
            BeanUtils.checkRequired(bean);
        }
        return bean;
    }

}
