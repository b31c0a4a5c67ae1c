/*
 * The example's request: a name, posted as TLV to /greet; its response is a GreetResponse.
 */
package stc.skymobi.netty.example;

import stc.skymobi.bean.tlv.annotation.HttpTLVAttribute;
import stc.skymobi.bean.tlv.annotation.TLVAttribute;

@TLVAttribute(tag = 1001)
@HttpTLVAttribute(uri = "greet", responseType = GreetResponse.class)
public class GreetRequest extends ExampleSignal {

    @TLVAttribute(tag = 1)
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
