/*
 * Converts the request with impl. When the result is non-null, it fires the configured event on
 * the EventBus with the result as the single argument, then returns the result. A null result
 * fires nothing.
 */
package stc.skymobi.netty.handler.codec.http.transformer;

import io.netty.handler.codec.http.FullHttpRequest;

import stc.skymobi.ebus.EventBus;
import stc.skymobi.util.Transformer;

/**
 * 用impl转换HTTP请求，转换结果非空时通过eventBus触发event事件。<br>
 *
 */
public class FireEventTransformer implements HttpRequestTransformer {
	private String event;
	private EventBus eventBus;
	private Transformer impl;
	
	public String getEvent() {
		return event;
	}
	public void setEvent(String event) {
		this.event = event;
	}
	
	public EventBus getEventBus() {
		return eventBus;
	}
	public void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}
	public Transformer getImpl() {
		return impl;
	}
	public void setImpl(Transformer impl) {
		this.impl = impl;
	}
	
	@Override
	public Object transform(FullHttpRequest from) {
		Object bean = impl.transform(from);
		if(null != bean){
			eventBus.fireEvent(event, new Object[]{bean});
		}
		return bean;
	}
	@Override
	public String toString() {
		return "event:"+event;
	}
	
	
}
