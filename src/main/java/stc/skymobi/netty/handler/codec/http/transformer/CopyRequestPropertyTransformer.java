/*
 * Runs impl on the request, then attaches to the result the request itself, under the name in
 * propertyHttpRequest, and each request property listed in copyedProperties, so later stages can
 * reply through the original request. Results that implement MutablePropertyable receive the
 * values through PropertyableUtils and setProperty. Any other result goes through
 * commons-beanutils PropertyUtils, optionally after being wrapped first. A null result from impl
 * is returned as null and nothing is copied.
 */
package stc.skymobi.netty.handler.codec.http.transformer;

import io.netty.handler.codec.http.FullHttpRequest;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.util.DynaBeanUtils;
import stc.skymobi.util.MutablePropertyable;
import stc.skymobi.util.Propertyable;
import stc.skymobi.util.PropertyableUtils;
import stc.skymobi.util.Transformer;

/**
 * 把 HTTP Request 转换为对象，并把原始的 HTTP 请求和指定的请求属性 copy 给它，
 * 方便后面把结果通过原来的 HTTP 请求对象写回客户端。
 * 
 */
public class CopyRequestPropertyTransformer implements HttpRequestTransformer {
	private static final Logger logger = LoggerFactory.getLogger(CopyRequestPropertyTransformer.class);
	private Transformer impl;
	private String[] copyedProperties;
	private String propertyHttpRequest;
	
	/**
	 * Defaults to true. When it is set, a result that is not MutablePropertyable is replaced by
	 * the wrapper from DynaBeanUtils.wrapLazyDynaBean, and transform returns that wrapper instead
	 * of the original object.
	 */
	private boolean useLazyBean = true;
	
	
	public boolean isUseLazyBean() {
		return useLazyBean;
	}
	public void setUseLazyBean(boolean useLazyBean) {
		this.useLazyBean = useLazyBean;
	}
	public String getPropertyHttpRequest() {
		return propertyHttpRequest;
	}
	public void setPropertyHttpRequest(String propertyHttpRequest) {
		this.propertyHttpRequest = propertyHttpRequest;
	}
	public void setImpl(Transformer impl) {
		this.impl = impl;
	}
	public void setCopyedProperties(List<String> propertyNames){
		// The names are stored as an array; the getter's Arrays.asList view is fixed-size and
		// writes through to that array.
		copyedProperties = propertyNames.toArray(new String[propertyNames.size()]);
	}
	public List<String> getCopyedProperties(){
		return Arrays.asList(copyedProperties);
	}

	@Override
	public Object transform(FullHttpRequest request) {
		Object bean = impl.transform(request);
		if(null == bean){
			return null;
		}
		if(bean instanceof MutablePropertyable){
			PropertyableUtils.copyProperties((Propertyable)request, (MutablePropertyable)bean,copyedProperties);
			((MutablePropertyable) bean).setProperty(propertyHttpRequest, request);
		}else{
			if(useLazyBean){
				bean = DynaBeanUtils.wrapLazyDynaBean(bean);
			}
			try {
				PropertyUtils.setProperty(bean,propertyHttpRequest,request);
			} catch (IllegalAccessException e) {
				logger.error("copy property:", e);
			} catch (InvocationTargetException e) {
				logger.error("copy property:", e);
			} catch (NoSuchMethodException e) {
				logger.error("copy property:", e);
			}
			Propertyable propertyable = ((Propertyable)request) ;
			if(null != propertyable){
				for(String name : copyedProperties){
					// Each failed property write is only logged, so the remaining names are still
					// attempted and the bean is returned anyway.
					try {
						PropertyUtils.setProperty(bean,name,propertyable.getProperty(name));
					} catch (IllegalAccessException e) {
						logger.error("copy property:", e);
					} catch (InvocationTargetException e) {
						logger.error("copy property:", e);
					} catch (NoSuchMethodException e) {
						logger.error("copy property:", e);
					}
				}
			}
		}
		return bean;
	}

}
