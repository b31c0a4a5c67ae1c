/*
 * Base of the example's TLV beans: the transaction UUID and source id every TLV signal carries,
 * and the properties (the request and its channel) a received request is given.
 */
package stc.skymobi.netty.example;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import stc.skymobi.bean.tlv.TLVSignal;
import stc.skymobi.util.MutablePropertyable;

public abstract class ExampleSignal implements TLVSignal, MutablePropertyable {

    private UUID identification = UUID.randomUUID();
    private short sourceId;
    private final Map<String, Object> properties = new HashMap<String, Object>();

    @Override
    public UUID getIdentification() {
        return identification;
    }

    @Override
    public void setIdentification(UUID identification) {
        this.identification = identification;
    }

    @Override
    public short getSourceId() {
        return sourceId;
    }

    @Override
    public void setSourceId(short sourceId) {
        this.sourceId = sourceId;
    }

    @Override
    public Object getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }
}
