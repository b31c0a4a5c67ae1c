/*
 * Tests NettyAccessDecoder by feeding hand-built frames into an EmbeddedChannel and reading back
 * what it decodes. frame encodes an AccessFixedHeader with the same codec the decoder uses and
 * adds one body byte. When a key is given, it encrypts everything past the first 8 bytes.
 * decodedHeader writes the pieces in order and checks the decoded HeartbeatToAccessResp. Other
 * cases cover lengths past 32767, split frames, unknown codes and frames that close the
 * connection.
 */
package stc.skymobi.netty.handler.codec.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.google.common.primitives.Bytes;
import com.google.common.primitives.Ints;
import com.skymobi.common.EncryptedUtils;

import stc.skymobi.bean.bytebean.core.BeanFieldCodec;
import stc.skymobi.bean.util.meta.Int2TypeMetainfo;
import stc.skymobi.netty.handler.codec.access.protocol.AccessFixedHeader;
import stc.skymobi.netty.handler.codec.access.protocol.signal.HeartbeatToAccessResp;

public class NettyAccessDecoderTest {

    private static final BeanFieldCodec CODEC = new BeanFieldCodec();
    /**
     * The message code the decoder's type map registers for HeartbeatToAccessResp.
     */
    private static final int HEARTBEAT_RESP = 38918;

    private static EmbeddedChannel decoding(int encryptKey, int maxMessageLength) {
        Int2TypeMetainfo types = new Int2TypeMetainfo();
        types.setCode2Type(Collections.<Integer, Class<?>>singletonMap(HEARTBEAT_RESP, HeartbeatToAccessResp.class));
        NettyAccessDecoder decoder = new NettyAccessDecoder();
        decoder.setEsbBeanCodec(CODEC);
        decoder.setEsbTypeMetainfo(types);
        decoder.setEncryptKey(encryptKey);
        decoder.setMaxMessageLength(maxMessageLength);
        return new EmbeddedChannel(decoder);
    }

    /** A heartbeat response frame: fixed header (with the extension when the flag has 0x100), one body byte. */
    private static byte[] frame(int msgCode, int flag, int encryptKey) {
        AccessFixedHeader header = new AccessFixedHeader();
        header.setMsgCode(msgCode);
        header.setFlag((short) flag);
        header.setReserved((short) 0x1234);
        header.setExtension(new byte[(flag & 0x100) == 0x100 ? 4 : 0]);
        // The length counts the whole frame: 10 header bytes, the extension and the body byte, so
        // 11 with flag 0 and 15 with flag 0x100.
        header.setLength((short) (10 + header.getExtension().length + 1));
        byte[] bytes = Bytes.concat(CODEC.encode(CODEC.createEncContext(header, AccessFixedHeader.class, null)),
                new byte[] { 1 });
        if (0 != encryptKey) {
            // The first 8 bytes stay plain; the rest is encoded with the key's four big-endian
            // bytes, and a decoder built with the same key must undo it.
            bytes = Bytes.concat(Arrays.copyOf(bytes, 8), EncryptedUtils.encode(Ints.toByteArray(encryptKey),
                    Arrays.copyOfRange(bytes, 8, bytes.length)));
        }
        return bytes;
    }

    private static AccessFixedHeader decodedHeader(EmbeddedChannel channel, byte[]... parts) {
        for (byte[] part : parts) {
            channel.writeInbound(Unpooled.wrappedBuffer(part));
        }
        // The first decoded signal must be the heartbeat response, carrying the code and the
        // reserved value that frame wrote.
        HeartbeatToAccessResp signal = channel.readInbound();
        AccessFixedHeader header = (AccessFixedHeader) signal.getHeader();
        assertEquals(HEARTBEAT_RESP, header.getMsgCode());
        assertEquals(0x1234, header.getReserved());
        return header;
    }

    @Test
    public void plainFrameBecomesHeartbeatResponse() {
        assertEquals(0, decodedHeader(decoding(0, 1024), frame(HEARTBEAT_RESP, 0, 0)).getExtension().length);
    }

    @Test
    public void flag0x100FrameHasTheLongerHeader() {
        assertEquals(4, decodedHeader(decoding(0, 1024), frame(HEARTBEAT_RESP, 0x100, 0)).getExtension().length);
    }

    @Test
    public void encryptedBodyIsDecrypted() {
        decodedHeader(decoding(0x5a5a1234, 1024), frame(HEARTBEAT_RESP, 0, 0x5a5a1234));
    }

    @Test
    public void frameLongerThan32767BytesIsDecoded() {
        // The 11-byte frame is padded with zeros to 40000 bytes, and the length at offsets 4 and 5
        // is rewritten high byte first as 0x9C40. Read as a signed short that value is negative,
        // so the decoder has to treat it as unsigned.
        byte[] frame = Bytes.concat(frame(HEARTBEAT_RESP, 0, 0), new byte[40000 - 11]);
        frame[4] = (byte) (40000 >> 8);
        frame[5] = (byte) 40000;
        decodedHeader(decoding(0, 65535), frame);
    }

    @Test
    public void partialFrameWaitsForTheRest() {
        byte[] frame = frame(HEARTBEAT_RESP, 0, 0);
        EmbeddedChannel channel = decoding(0, 1024);
        // Nine bytes are fewer than the ten-byte header, so nothing comes out until the rest is
        // written.
        channel.writeInbound(Unpooled.wrappedBuffer(frame, 0, 9));
        assertNull(channel.readInbound());
        decodedHeader(channel, Arrays.copyOfRange(frame, 9, frame.length));
    }

    @Test
    public void unknownCodeYieldsNothing() {
        EmbeddedChannel channel = decoding(0, 1024);
        // Code 1 is not in the type map, so nothing comes out and the connection stays open.
        channel.writeInbound(Unpooled.wrappedBuffer(frame(1, 0, 0)));
        assertNull(channel.readInbound());
        assertTrue(channel.isOpen());
    }

    @Test
    public void overlongOrShorterThanHeaderClosesTheConnection() {
        // A limit of 10 bytes is below this 11-byte frame.
        EmbeddedChannel overlong = decoding(0, 10);
        overlong.writeInbound(Unpooled.wrappedBuffer(frame(HEARTBEAT_RESP, 0, 0)));
        assertFalse(overlong.isOpen());

        // Only the low length byte is changed, because the high byte is already 0 for this 15-byte
        // frame.
        byte[] tooShort = frame(HEARTBEAT_RESP, 0x100, 0);
        tooShort[5] = 12; // under the 14-byte header its flag asks for
        EmbeddedChannel shorter = decoding(0, 1024);
        shorter.writeInbound(Unpooled.wrappedBuffer(tooShort));
        assertFalse(shorter.isOpen());
    }
}
