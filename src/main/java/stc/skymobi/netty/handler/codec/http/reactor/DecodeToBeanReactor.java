/*
 * Converts each incoming HTTP request into a bean and hands that bean on. The transformer runs
 * first. If it throws, the exception is logged and treated like a null result. Such requests go to
 * the optional error reactor instead, or are only logged as a warning when none is set.
 */
package stc.skymobi.netty.handler.codec.http.reactor;

import io.netty.handler.codec.http.FullHttpRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.netty.closure.Closure;
import stc.skymobi.netty.handler.codec.http.transformer.HttpRequestTransformer;

public class DecodeToBeanReactor implements HttpReactor {

    private static final Logger logger = LoggerFactory.getLogger(DecodeToBeanReactor.class);

    private HttpRequestTransformer reqTransformer;
    private Closure beanClosure;
    private HttpReactor errorHandler;


    public Closure getBeanClosure() {
        return beanClosure;
    }

    public void setBeanClosure(Closure beanClosure) {
        this.beanClosure = beanClosure;
    }

    public HttpReactor getErrorHandler() {
        return errorHandler;
    }

    public void setErrorHandler(HttpReactor errorHandler) {
        this.errorHandler = errorHandler;
    }

    public HttpRequestTransformer getReqTransformer() {
        return reqTransformer;
    }

    public void setReqTransformer(HttpRequestTransformer reqTransformer) {
        this.reqTransformer = reqTransformer;
    }

    @Override
    public void onHttpRequest(FullHttpRequest request) {
        Object bean = null;
        try {
            bean = reqTransformer.transform(request);
        } catch (Exception e) {
            logger.error("req transform to bean:", e);
        }
        // Null covers both a transformer that returned nothing and one that threw above.
        if (null == bean) {
            if (null != errorHandler) {
                errorHandler.onHttpRequest(request);
            } else {
                logger.warn("Can not transform bean for req [" + request + "], and missing errorHandler.");
            }
        } else {
            // With no closure configured, a successfully transformed bean is dropped without any
            // log entry.
            if (null != beanClosure)
                beanClosure.execute(bean);
        }
    }
}
