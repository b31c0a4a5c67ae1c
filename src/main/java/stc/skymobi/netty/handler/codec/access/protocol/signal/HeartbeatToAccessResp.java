package stc.skymobi.netty.handler.codec.access.protocol.signal;

import stc.skymobi.bean.esb.annotation.EsbField;
import stc.skymobi.bean.esb.annotation.EsbSignal;
import stc.skymobi.netty.handler.codec.access.protocol.AbstractAccessHeaderable;

/**
 * @Description: 心跳包检测指令的应答。
 */
@EsbSignal(messageCode = 38918)
public class HeartbeatToAccessResp extends AbstractAccessHeaderable {

    /**
     * 单字节的占位数据。
     */
    @EsbField(index = 1)
    private byte data;

}
