/*
 * Stand-in for the outside stc.skymobi.bean.util.meta package (no registry serves it): the class
 * registered for a message code.
 */
package stc.skymobi.bean.util.meta;

import java.util.HashMap;
import java.util.Map;

public class Int2TypeMetainfo {

    private Map<Integer, Class<?>> code2Type = new HashMap<Integer, Class<?>>();

    public void setCode2Type(Map<Integer, Class<?>> code2Type) {
        this.code2Type = new HashMap<Integer, Class<?>>(code2Type);
    }

    public Class<?> find(int code) {
        return code2Type.get(code);
    }
}
