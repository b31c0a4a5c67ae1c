/*
 * Decodes the parts of an access frame: its fixed header, and its body as the signal registered
 * for the header's message code.
 */
package stc.skymobi.netty.handler.codec.access;

import stc.skymobi.bean.bytebean.core.BeanFieldCodec;
import stc.skymobi.bean.util.meta.Int2TypeMetainfo;
import stc.skymobi.netty.handler.codec.access.protocol.AccessFixedHeader;
import stc.skymobi.netty.handler.codec.access.protocol.signal.EsbAccess2TerminalSignal;

public class AccessSignalCodecUtils {

    public static AccessFixedHeader decodeAccessHeader(byte[] headerBytes, BeanFieldCodec codec) {
        return (AccessFixedHeader) codec.decode(
                codec.getDecContextFactory().createDecContext(headerBytes, AccessFixedHeader.class, null, null))
                .getValue();
    }

    /** The signal, holding its header; null when no signal is registered for the message code. */
    public static EsbAccess2TerminalSignal decodeSignalBody(AccessFixedHeader header, byte[] body,
            BeanFieldCodec codec, Int2TypeMetainfo typeMetainfo) {
        Class<?> type = typeMetainfo.find(header.getMsgCode());
        if (null == type) {
            return null;
        }
        EsbAccess2TerminalSignal signal = (EsbAccess2TerminalSignal) codec.decode(
                codec.getDecContextFactory().createDecContext(body, type, null, null)).getValue();
        signal.setHeader(header);
        return signal;
    }
}
