package stc.skymobi.netty.handler.codec.access.protocol.signal;

import stc.skymobi.bean.esb.annotation.EsbField;
import stc.skymobi.bean.esb.annotation.EsbSignal;

/**
 * @Description: 用于心跳包检测的指令，终端发送本指令请求Access检测与自身连接的连通性。
 */
@EsbSignal(messageCode = 38917)
public class HeartbeatToAccessReq extends AbstractEsbT2ASignal {

    /**
     * 9字节的占位数据。
     */
    @EsbField(index = 1, fixedLength = 9)
    private byte[] data = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

}
