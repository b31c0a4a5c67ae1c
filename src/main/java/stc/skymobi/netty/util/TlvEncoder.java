/*
 * Turns outbound signal beans into byte arrays made of an encoded XipHeader followed by the
 * encoded body. encode dispatches on message type: XipSignal goes to the SAIP or SSIP path by
 * annotation, TLVSignal to the TLV bean encoder, JSONSignal to fastjson. Each path encodes the
 * body first, builds the header through createHeader with its own basic version and header size,
 * then concatenates header bytes and body. xipBeanCodec, and for TLV also tlvBeanEncoder, must be
 * set through the setters before encoding.
 */
package stc.skymobi.netty.util;

import com.alibaba.fastjson.JSON;
import com.google.common.primitives.Bytes;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.bean.bytebean.core.BeanFieldCodec;
import stc.skymobi.bean.json.JSONSignal;
import stc.skymobi.bean.json.annotation.JSONMessage;
import stc.skymobi.bean.tlv.TLVSignal;
import stc.skymobi.bean.tlv.annotation.TLVAttribute;
import stc.skymobi.bean.tlv.encode.TLVEncodeContext;
import stc.skymobi.bean.tlv.encode.TLVEncoderOfBean;
import stc.skymobi.bean.xip.annotation.SaipSignalAnnotation;
import stc.skymobi.bean.xip.annotation.SsipSignal;
import stc.skymobi.bean.xip.core.SaipSignal;
import stc.skymobi.bean.xip.core.XipSignal;
import stc.skymobi.transport.protocol.xip.XipHeader;
import stc.skymobi.util.ByteUtils;

public class TlvEncoder {
	private static final Logger logger = LoggerFactory
			.getLogger(TlvEncoder.class);

	/**
	 * Passed as the second argument to ByteUtils.bytesAsHexString in every debug dump.
	 */
	private int dumpBytes = 256;
	private BeanFieldCodec xipBeanCodec;
	private TLVEncoderOfBean tlvBeanEncoder;

	public byte[] encode(Object msg) throws Exception {
		// The SAIP annotation is checked first, so a class carrying both annotations is encoded as
		// SAIP; such a class must also be a SaipSignal or the cast throws.
		if (msg instanceof XipSignal) {
			SaipSignalAnnotation attr = msg.getClass().getAnnotation(
					SaipSignalAnnotation.class);
			if (attr != null) {
				return encodeSaip((SaipSignal) msg, attr);
			}

			SsipSignal signal = msg.getClass()
					.getAnnotation(SsipSignal.class);
			if (signal != null) {
				return encodeSsip((XipSignal) msg, signal);
			}

			// A XipSignal with neither annotation has no message code to put in the header, so it
			// is rejected.
			throw new RuntimeException(
					"invalid saip/ssip signal, bcs of no messageCode.");
		}

		if (msg instanceof TLVSignal) {
			return encodeTLV((TLVSignal) msg);
		}
		
		if (msg instanceof JSONSignal) {
			return encodeJSON((JSONSignal) msg);
		}

		// Null also ends here, since every instanceof test is false for null.
		throw new RuntimeException("encode: bean " + msg
				+ " is not neigher XipSignal nor TLVSignal.");
	}

	protected byte[] encodeSaip(SaipSignal signal, SaipSignalAnnotation attr)
			throws Exception {
		// The body is encoded before the header because the header needs its length.
		byte[] bytesBody = xipBeanCodec
				.encode(xipBeanCodec
						.getEncContextFactory()
						.createEncContext(signal, signal.getClass(),
								null));

		// Header size is a fixed 44, so a 20-byte body gives a header length of 64; a null body
		// counts as length 0 here. Unlike SSIP, this path also copies source and destination
		// modules.
		XipHeader header = createHeader((byte) 1, signal
				.getIdentification(), attr.messageCode(),
				null == bytesBody ? 0 : bytesBody.length, 44);

		header.setTypeForClass(signal.getClass());

		header.setSrcModule(signal.getSrcModule());
		header.setDstModule(signal.getDstModule());

		byte[] bytes = Bytes.concat(
				xipBeanCodec.encode(xipBeanCodec
						.getEncContextFactory().createEncContext(header,
								XipHeader.class, null)), bytesBody);

		if (logger.isDebugEnabled()) {
			logger.debug("encode XipMessage:" + signal);
			logger.debug("and XipMessage raw bytes -->");
			logger.debug(ByteUtils.bytesAsHexString(bytes, dumpBytes));
		}

		return bytes;
	}

	private byte[] encodeSsip(XipSignal signal, SsipSignal attr)
			throws Exception {
		byte[] bytesBody = xipBeanCodec
				.encode(xipBeanCodec
						.getEncContextFactory()
						.createEncContext(signal, signal.getClass(),
								null));

		// Fixed header size 32 and no module fields; bytesBody.length is read directly, so the
		// codec must return a non-null body.
		XipHeader header = createHeader((byte) 1, signal
				.getIdentification(), attr.messageCode(), bytesBody.length, 32);

		header.setTypeForClass(signal.getClass());

		byte[] bytes = Bytes.concat(
				xipBeanCodec.encode(xipBeanCodec
						.getEncContextFactory().createEncContext(header,
								XipHeader.class, null)), bytesBody);

		if (logger.isDebugEnabled()) {
			logger.debug("encode XipMessage:" + signal);
			logger.debug("and XipMessage raw bytes -->");
			logger.debug(ByteUtils.bytesAsHexString(bytes, dumpBytes));
		}

		return bytes;
	}

	private byte[] encodeTLV(TLVSignal signal) throws Exception {
		TLVEncodeContext ctx = this.tlvBeanEncoder
				.getEncodeContextFactory()
				.createEncodeContext(signal.getClass(), null);
		// The bean encoder yields a list of byte chunks, which ByteUtils.union joins into one
		// body.
		List<byte[]> byteList = this.tlvBeanEncoder.encode(signal, ctx);
		TLVAttribute attr = signal.getClass()
				.getAnnotation(TLVAttribute.class);
		if (null == attr) {
			throw new RuntimeException(
					"invalid top tlv object, missing @TLVAttribute.");
		}

		byte[] bytesBody = ByteUtils.union(byteList);

		// Unlike the XIP paths, header size comes from the codec's static size of XipHeader rather
		// than a fixed number.
		int headerSize = this.xipBeanCodec.getStaticByteSize(XipHeader.class);
		// Basic version 2, and the @TLVAttribute tag serves as the message code; the signal's
		// source id is copied into the header too.
		XipHeader header = createHeader((byte) 2, signal
				.getIdentification(), attr.tag(), bytesBody.length, headerSize);
		header.setSourceId(signal.getSourceId());
		header.setTypeForClass(signal.getClass());

		byte[] bytes = Bytes.concat(
				this.xipBeanCodec.encode(this.xipBeanCodec
						.getEncContextFactory().createEncContext(header,
								XipHeader.class, null)), bytesBody);

		if (logger.isDebugEnabled()) {
			logger.debug("encode TLV: {} with headerSize {}", signal,
					headerSize);
			logger.debug("and TLV raw bytes -->");
			logger.debug(ByteUtils.bytesAsHexString(bytes, this.dumpBytes));
		}

		return bytes;
	}
	
	/**
	 * Encodes a JSON signal as an XIP header followed by the JSON body bytes.
	 */
	private byte[] encodeJSON(JSONSignal signal) throws Exception {
		// fastjson serializes the whole signal object as the body.
		byte[] bytesBody = JSON.toJSONBytes(signal);
		int headerSize = this.xipBeanCodec.getStaticByteSize(XipHeader.class);

		JSONMessage attr = signal
				.getClass().getAnnotation(JSONMessage.class);
		if (null == attr) {
			throw new RuntimeException(
					"invalid json message, missing @JSONMessage.");
		}
		// Basic version 3 here, against 1 for SAIP/SSIP and 2 for TLV; the @JSONMessage code
		// becomes the message code.
		XipHeader header = createHeader((byte) 3, signal
				.getIdentification(), attr.messageCode(), bytesBody.length,
				headerSize);

		byte[] bytes = Bytes.concat(
				this.xipBeanCodec.encode(this.xipBeanCodec
						.getEncContextFactory().createEncContext(header,
								XipHeader.class, null)), bytesBody);

		if (logger.isDebugEnabled()) {
			logger.debug("encode JSON: {} with headerSize {}", signal,
					headerSize);
			logger.debug("and JSON raw bytes -->");
			logger.debug(ByteUtils.bytesAsHexString(bytes, this.dumpBytes));
		}

		return bytes;
	}

	/**
	 * Fills the fields shared by every path: length is the whole frame, header plus body, while
	 * messageLength is the body alone; headerSize 32 and messageLen 10 give length 42 and
	 * messageLength 10.
	 */
	private XipHeader createHeader(byte basicVer, UUID id, int messageCode,
			int messageLen, int headerSize) {
		XipHeader header = new XipHeader();
		header.setTransaction(id);
		header.setLength(headerSize + messageLen);
		header.setMessageLength(messageLen);
		header.setMessageCode(messageCode);
		header.setBasicVer(basicVer);

		return header;
	}

	/**
	 * Returns header bytes alone, sized with the codec's static XipHeader size; the caller
	 * supplies the body length and appends the body itself.
	 */
	public byte[] genHeaderToBytes(byte basicVer, UUID id, int messageCode,
			int messageLen) {
		XipHeader header = createHeader(basicVer, id, messageCode,
				messageLen,
				this.xipBeanCodec.getStaticByteSize(XipHeader.class));

		return this.xipBeanCodec.encode(this.xipBeanCodec
				.getEncContextFactory().createEncContext(header,
						XipHeader.class, null));
	}

	public void setXipBeanCodec(BeanFieldCodec xipBeanCodec) {
		this.xipBeanCodec = xipBeanCodec;
	}

	public int getDumpBytes() {
		return this.dumpBytes;
	}

	public void setDumpBytes(int dumpBytes) {
		this.dumpBytes = dumpBytes;
	}

	public void setTlvBeanEncoder(TLVEncoderOfBean tlvBeanEncoder) {
		this.tlvBeanEncoder = tlvBeanEncoder;
	}
}
