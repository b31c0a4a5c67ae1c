/*
 * Publishes each received HTTP request unchanged as an event on the configured bus, under the
 * event name held in eventRecordRequest. Both the bus and the name must be set before the first
 * request arrives.
 */
package stc.skymobi.netty.handler.codec.http.reactor;

import io.netty.handler.codec.http.FullHttpRequest;

import stc.skymobi.ebus.EventBus;

public class RawRequestRecorder implements HttpReactor {
    private EventBus eventBus;
    private String eventRecordRequest;

    public EventBus getEventBus() {
        return eventBus;
    }

    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public String getEventRecordRequest() {
        return eventRecordRequest;
    }

    public void setEventRecordRequest(String eventRecordRequest) {
        this.eventRecordRequest = eventRecordRequest;
    }

    @Override
    public void onHttpRequest(FullHttpRequest request) {
        // The request is passed as the only element of the event's argument array.
        eventBus.fireEvent(eventRecordRequest, new Object[]{request});
    }
}
