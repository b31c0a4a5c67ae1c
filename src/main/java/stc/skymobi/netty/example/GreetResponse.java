/*
 * The example's response: the greeting for the name asked about.
 */
package stc.skymobi.netty.example;

import stc.skymobi.bean.tlv.annotation.TLVAttribute;

@TLVAttribute(tag = 1002)
public class GreetResponse extends ExampleSignal {

    @TLVAttribute(tag = 1)
    private String greeting;

    public String getGreeting() {
        return greeting;
    }

    public void setGreeting(String greeting) {
        this.greeting = greeting;
    }
}
