/*
 * Turns a byte stream into access signals, one length-prefixed packet at a time. It peeks at an
 * 8-byte prefix whose bytes 4-5 hold the total packet length and bytes 6-7 hold flags, and it
 * closes the channel on a length that is too large or too small. Once the whole packet has arrived
 * it reads it, optionally decrypts everything after the first 8 bytes, splits off a 10- or 14-byte
 * header, and decodes header and body through AccessSignalCodecUtils. Decoded signals go to the
 * output list; an undecodable body is dropped silently.
 */
package stc.skymobi.netty.handler.codec.access;

import com.google.common.primitives.Bytes;
import com.google.common.primitives.Ints;
import com.skymobi.common.EncryptedUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.bean.bytebean.core.BeanFieldCodec;
import stc.skymobi.bean.util.meta.Int2TypeMetainfo;
import stc.skymobi.netty.handler.codec.access.protocol.AccessFixedHeader;
import stc.skymobi.netty.handler.codec.access.protocol.signal.EsbAccess2TerminalSignal;
import stc.skymobi.util.ByteUtils;

public class NettyAccessDecoder extends ByteToMessageDecoder {
	private static final Logger logger = LoggerFactory
			.getLogger(NettyAccessDecoder.class);

	private BeanFieldCodec esbBeanCodec;
	private Int2TypeMetainfo esbTypeMetainfo;

	/**
	 * Zero turns decryption off; any other value is used as the key.
	 */
	private int encryptKey;

	/**
	 * The length field is an unsigned 16-bit value of at most 65535, so this limit only takes
	 * effect when set below that.
	 */
	private int maxMessageLength = 1024 * 1024;// 默认1M

	private int dumpBytes = 256;// 字节流dump大小

	/**
	 * Verbose header, body and signal logging needs this flag as well as the matching logger
	 * level.
	 */
	private boolean isDebugEnabled;
	public void decode(ChannelHandlerContext ctx, ByteBuf buffer,
			List<Object> out) throws Exception {
		// Returning without reading makes ByteToMessageDecoder call decode again once more bytes
		// arrive.
		if (buffer.readableBytes() < 8){
			return;
		}
		
		// Absolute get calls leave readerIndex unchanged, so the prefix is only peeked while the
		// packet may still be incomplete.
		int packageLength = buffer.getUnsignedShort(buffer.readerIndex() + 4);
		short flag = buffer.getShort(buffer.readerIndex() + 6);
		
		if (packageLength > maxMessageLength) {
			// Reads the 8-byte prefix just to dump it; the connection is closed, so nothing after
			// it is parsed.
			byte[] headerBytes = new byte[8];
			buffer.readBytes(headerBytes);
			logger.error(
					"header.length {} exceed maxMessageLength {},  so drop this connection.\r\n"
							+ "dump bytes received:\r\n"
							+ ByteUtils.bytesAsHexString(headerBytes,
									dumpBytes), packageLength,
					maxMessageLength);
			ctx.channel().close();
			return;
		}
		// Flag bit 0x100 means a 14-byte header; a packet must hold at least the header, e.g.
		// length 12 with flags 0x0100 is rejected.
		int minPackageLength = ((flag & 0x100) == 0x100) ? 14 : 10;
		if (packageLength < minPackageLength) {
			byte[] headerBytes = new byte[8];
			buffer.readBytes(headerBytes);
			logger.error(
					"header.length {} smaller than fixed header length {},  so drop this connection.\r\n"
							+ "dump bytes received:\r\n"
							+ ByteUtils.bytesAsHexString(headerBytes,
									dumpBytes), packageLength,
					minPackageLength);
			ctx.channel().close();
			return;
		}
		// The length counts the whole packet including the prefix, so everything must be buffered
		// before any byte is consumed.
		if (buffer.readableBytes() < packageLength) {
			logger.debug(
					"readableBytes {} smaller than packageLength {},waiting for remain bytes",
					buffer.readableBytes(), packageLength);
			return;
		}
		logger.trace("parse header... try parse...");
		byte[] message = new byte[packageLength];
		buffer.readBytes(message);

		// The first 8 bytes always stay in the clear; only the rest of the packet is decrypted,
		// and a packet of exactly 8 bytes is left as is.
		if (0 != encryptKey && message.length > 8) {
			byte[] unEncrypted = Arrays.copyOfRange(message, 0,
					8);
			byte[] encrypted = Arrays.copyOfRange(message,
					8, message.length);
			if (logger.isTraceEnabled()) {
				logger.trace("decode encrypted body {}",
						ByteUtils.bytesAsHexString(encrypted, 1000));
			}
			// Ints.toByteArray gives the key's 4 bytes in big-endian order.
			encrypted = EncryptedUtils.decode(Ints.toByteArray(encryptKey),
					encrypted);
			message = Bytes.concat(unEncrypted, encrypted);
		}
		
		// Header bytes 8 onward come from the decrypted data. Example: length 30 with flags 0x0100
		// gives a 14-byte header and a 16-byte body.
		byte []headerBytes = null;
		if ((flag & 0x100) == 0x100){// 标志位0x100时头部多4字节
			headerBytes =  Arrays.copyOfRange(message, 0, 14); 
		}else {
			headerBytes =  Arrays.copyOfRange(message, 0, 10); 
		}

		if (logger.isTraceEnabled() && isDebugEnabled) {
			logger.trace("header raw bytes \r\n{}",
					ByteUtils.bytesAsHexString(headerBytes, dumpBytes));
		}
		AccessFixedHeader fixedHdr = AccessSignalCodecUtils
				.decodeAccessHeader(headerBytes, esbBeanCodec);
		// A header that cannot be decoded ends the connection, since the stream position can no
		// longer be trusted.
		if (null == fixedHdr) {
			logger.error(" Can't decode esb's fixed header");
			ctx.channel().close();
			return;
		}
		if (logger.isTraceEnabled() && isDebugEnabled) {
			logger.trace("fixed header {}", fixedHdr);
		}
		byte[] bytes = Arrays.copyOfRange(message, headerBytes.length, message.length);
		if (logger.isTraceEnabled() && isDebugEnabled) {
			logger.trace("body raw bytes \r\n{}",
					ByteUtils.bytesAsHexString(bytes, dumpBytes));
		}
		EsbAccess2TerminalSignal signal = AccessSignalCodecUtils
				.decodeSignalBody(fixedHdr, bytes, esbBeanCodec,
						esbTypeMetainfo);				
		
		// Either way the packet's bytes are already consumed, so an unknown message code skips
		// just that packet and decoding continues.
		if (null != signal) {
			if (logger.isDebugEnabled() && isDebugEnabled) {
				logger.debug("channel {} \r\nrecv signal {}", ctx.channel(),
						signal);
			}
			out.add(signal);
		} else if (logger.isTraceEnabled() && isDebugEnabled) {
			logger.trace(
					"can't decode esb signal body, maybe unknow protocol code {} \r\n",
					fixedHdr.getMsgCode());
		}						
	}

	public void setDumpBytes(int dumpBytes) {
		this.dumpBytes = dumpBytes;
	}

	public int getDumpBytes() {
		return dumpBytes;
	}

	public boolean isDebugEnabled() {
		return isDebugEnabled;
	}

	public void setDebugEnabled(boolean isDebugEnabled) {
		this.isDebugEnabled = isDebugEnabled;
	}

	public BeanFieldCodec getEsbBeanCodec() {
		return esbBeanCodec;
	}

	public void setEsbBeanCodec(BeanFieldCodec esbBeanCodec) {
		this.esbBeanCodec = esbBeanCodec;
	}

	public Int2TypeMetainfo getEsbTypeMetainfo() {
		return esbTypeMetainfo;
	}

	public void setEsbTypeMetainfo(Int2TypeMetainfo esbTypeMetainfo) {
		this.esbTypeMetainfo = esbTypeMetainfo;
	}

	public int getMaxMessageLength() {
		return maxMessageLength;
	}

	public void setMaxMessageLength(int maxMessageLength) {
		this.maxMessageLength = maxMessageLength;
	}

	public void setEncryptKey(int encryptKey) {
		this.encryptKey = encryptKey;
	}

}
