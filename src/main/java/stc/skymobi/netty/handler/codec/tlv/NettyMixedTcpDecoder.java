/*
 * Frames a TCP stream into messages: a header of 32 bytes, or 44 when the first eight bytes equal
 * the protocol marker, then a body of the header's message length. A header read ahead of its body
 * is parked in a channel attribute, so the next calls only wait for the body and then clear it.
 * Basic version 1, 2 or 3 decodes the body into a bean chosen by message code. Version 100 is a
 * JSON control message: it is either passed on or answered on the same channel after an
 * allow-listed JMX call.
 */
package stc.skymobi.netty.handler.codec.tlv;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.util.AttributeKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.management.ObjectName;

import org.jocean.util.DefaultPropertyEditorSource;
import org.jocean.util.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.bean.bytebean.core.BeanFieldCodec;
import stc.skymobi.bean.tlv.TLVSignal;
import stc.skymobi.bean.tlv.decode.TLVDecoderOfBean;
import stc.skymobi.bean.util.meta.Int2TypeMetainfo;
import stc.skymobi.transport.protocol.xip.XipHeader;
import stc.skymobi.util.ByteUtils;
import stc.skymobi.util.MutableIdentifyable;

/**
 * 该解码器同时解码xipSignal、tlvSignal或者jsonSignal，以及内部控制消息
 */
public class NettyMixedTcpDecoder extends ByteToMessageDecoder {

    private static final Logger logger = LoggerFactory.getLogger(NettyMixedTcpDecoder.class);

    /**
     * Per-channel state between decode calls: non-null means the header bytes were already
     * consumed and only the body is pending.
     */
    private final static AttributeKey<XipHeader> XIP_HEADER_ATTRIBUTE_KEY = AttributeKey.valueOf("XIP_HEADER_ATTRIBUTE_KEY");

    private BeanFieldCodec xipBeanCodec;
    private Int2TypeMetainfo xipTypeMetainfo;

    private TLVDecoderOfBean tlvBeanDecoder;
    private Int2TypeMetainfo tlvTypeMetainfo;
    private Int2TypeMetainfo jsonTypeMetainfo;

    // invokeMBean 只能调用这里列出的 MBean，默认不允许任何调用
    private Set<String> invokableObjectNames = Collections.emptySet();

    /**
     * Values of 0 or below turn the size check off.
     */
    private int maxMessageLength = 1 * 1024 * 1024;// 1M Bytes
    /**
     * Caps how many bytes each hex dump in the logs shows.
     */
    private int dumpBytes = 256;// dump for debug.
    /**
     * Debug output needs both this flag and the logger's debug level.
     */
    private boolean isDebugEnabled;

    // 以此标识开头的报文头长度为 44 字节
    private static final long SKY_PROTOCAL_ID = -8435913957386831616L;

    @Override
    public void decode(ChannelHandlerContext ctx, ByteBuf buffer, List<Object> out) throws Exception {
        // The header is kept per channel because one decoder call may see only part of a message.
        XipHeader header = ctx.attr(XIP_HEADER_ATTRIBUTE_KEY).get();

        if (null == header) {
            // Thirty-two bytes are needed before the marker can be peeked; getLong reads without
            // moving the reader index.
            if (buffer.readableBytes() < 32) {
                return;
            }
            // get the datagram's version.
            int headerSize = buffer.getLong(buffer.readerIndex()) == SKY_PROTOCAL_ID ? 32 + 12 : 32;

            // to read header Bytes.
            if (buffer.readableBytes() < headerSize) {
                // Nothing has been read yet, so the partial header stays in the buffer for the
                // next call.
                return;
            }
            // buffer's length is == or > headerSize.
            if (logger.isDebugEnabled() && isDebugEnabled) {
                logger.debug("parse header... try parse...");
            }
            final byte[] headerBytes = new byte[headerSize];
            // From here the header bytes are consumed, so the parsed header must survive in the
            // attribute until the body is complete.
            buffer.readBytes(headerBytes);
            if (logger.isDebugEnabled() && isDebugEnabled) {
                logger.debug("header raw bytes -->");
                logger.debug(ByteUtils.bytesAsHexString(headerBytes, dumpBytes));
            }
            header = (XipHeader) xipBeanCodec.decode(xipBeanCodec.getDecContextFactory().createDecContext(headerBytes,
                    XipHeader.class, null, null)).getValue();

            if (logger.isDebugEnabled() && isDebugEnabled) {
                logger.debug("header-->" + header);
            }

            // 如果消息长度为负数
            if (header.getMessageLength() < 0) {
                logger.error(
                        "header.messageLength ({}) < 0, so drop this connection {}.\r\ndump bytes received:\r\n{}",
                        header.getMessageLength(), ctx.channel(), ByteUtils.bytesAsHexString(headerBytes,
                                dumpBytes));
                // The close completes before the exception goes up the pipeline, so no more bytes
                // from this peer get decoded.
                ctx.channel().close().await();
                throw new RuntimeException("messageLength too large:" + header.getMessageLength());
            }

            // 如果消息长度太大，则断开连接
            if (maxMessageLength > 0 && header.getMessageLength() > maxMessageLength) {
                logger.error(
                        "header.messageLength ({}) exceed maxMessageLength[{}], so drop this connection{}.\r\ndump bytes received:\r\n{}",
                        header.getMessageLength(), maxMessageLength, ctx.channel(), ByteUtils.bytesAsHexString(
                                headerBytes, dumpBytes));
                ctx.channel().close().await();
                throw new RuntimeException("messageLength too large:" + header.getMessageLength());
            }
            // Example: messageLength 100 with 60 body bytes buffered; this call stores the header
            // and returns below. A later call with at least 100 bytes skips straight to the body.
            ctx.attr(XIP_HEADER_ATTRIBUTE_KEY).set(header);
        }

        // parse signal now...
        if (buffer.readableBytes() < header.getMessageLength()) {
            // waiting for the remain bytes.
            logger.debug("readableBytes {} smaller than packageLength {},waiting for remain bytes",
                    buffer.readableBytes(), header.getMessageLength());
            // The reader index stays right after the header, and the attribute keeps the header
            // that belongs to these bytes.
            return;
        }
        // remove header from attribute.
        ctx.attr(XIP_HEADER_ATTRIBUTE_KEY).remove();
        // here buffer's length is == or > header.messageLength.
        final byte[] bytes = new byte[header.getMessageLength()];
        // Bytes after this body stay in the buffer; ByteToMessageDecoder calls decode again for
        // them, and the cleared attribute makes that call parse a fresh header.
        buffer.readBytes(bytes);
        if (logger.isTraceEnabled() && isDebugEnabled) {
            logger.trace("body raw bytes \r\n{}", ByteUtils.bytesAsHexString(bytes, dumpBytes));
        }

        Object outObj = null;
        // Any other version throws after the body is consumed and the attribute cleared, so the
        // stream stays aligned on the next header.
        if (1 == header.getBasicVer() || 2 == header.getBasicVer()
                || 3 == header.getBasicVer()) {
            // normal decode for business: SAIP / TLV / JSON.
            outObj = decodeMessage(header, bytes);
        } else if (100 == header.getBasicVer()) {
            // for control/console
            outObj = processInnerMsg(header, bytes, ctx);
        } else {
            logger.error("invalid basic ver, while header is {}", header);
            logger.error("raw body bytes is {}", ByteUtils.bytesAsHexString(bytes, header.getMessageLength()));
            throw new RuntimeException("invalid basic ver {" + header.getBasicVer() + "}");
        }

        // Unknown message codes and most control messages give null and produce no output.
        if (null != outObj) {
            out.add(outObj);
        }
    }

    /**
     * The body is parsed as UTF-8 JSON. A "feedbackResult" object is returned and goes up the
     * pipeline. "invokeMBean" and unknown types get a reply object written back, and
     * NettyMixedTcpEncoder only sends that reply when its _transactionId parses as a UUID. Every
     * other path, including parse failures, which are only logged, returns null.
     */
    private Object processInnerMsg(XipHeader header, byte[] bytes, ChannelHandlerContext ctx) {
        // {"_msgtype":"invokeMBean", "_transactionId":"UUID", "objectName":"...",
        // "operationName":"...", "params":[...]}
        try {
            Object obj = JSON.parse(new String(bytes, "UTF-8"));
            if (obj instanceof JSONObject) {
                JSONObject json = (JSONObject) obj;
                String msgType = json.getString("_msgtype");
                if ("feedbackResult".equals(msgType)) {
                    return json;
                } else if ("invokeMBean".equals(msgType)) {
                    JSONObject response = doInvokeMBean(json);
                    response.put("_transactionId", json.getString("_transactionId"));
                    response.put("_msgtype", "feedbackResult");
                    // The reply reuses the request's _transactionId so the peer can match it, and
                    // its type is set to feedbackResult.
                    ctx.channel().writeAndFlush(response);
                } else {
                    JSONObject response = genJsonResponse(false, null, "unknown _msgtype: " + msgType);
                    response.put("_transactionId", json.getString("_transactionId"));
                    response.put("_msgtype", "feedbackResult");
                    ctx.channel().writeAndFlush(response);
                }
            } else {
                logger.warn("not except JSON Object {}, just ignore", obj);
            }
        } catch (Exception e) {
            logger.warn("exception when processInnerMsg, detail: {}",
                    ExceptionUtils.exception2detail(e));
        }
        return null;
    }

    /**
     * Shared by all instances; it turns parameter text into values of the operation's declared
     * types.
     */
    private static final DefaultPropertyEditorSource _EDITSRC =
            new DefaultPropertyEditorSource();

    /**
     * A malformed objectName makes getInstance throw, which ends as a failure response. The allow
     * check compares the raw string, so it must match a configured entry exactly, and the default
     * empty set rejects every call. An operation is found by its name and parameter count.
     */
    private JSONObject doInvokeMBean(final JSONObject json) {
        try {
            final ObjectName objName = ObjectName.getInstance(json.getString("objectName"));
            if (!invokableObjectNames.contains(json.getString("objectName"))) {
                return genJsonResponse(false, null, objName + " not invokable.");
            }
            final String operationName = json.getString("operationName");

            final JSONArray paramsArray = json.getObject("params", JSONArray.class);
            // A missing params array counts as zero parameters, so only no-argument operations can
            // match.
            final int paramsCount = null != paramsArray ? paramsArray.size() : 0;

            final javax.management.MBeanServerConnection mbsc =
                    java.lang.management.ManagementFactory.getPlatformMBeanServer();

            final javax.management.MBeanOperationInfo opinfo = getOperationInfo(objName, operationName, paramsCount, mbsc);

            if (null != opinfo) {
                Object retval = mbsc.invoke(objName, operationName,
                        genParamObjects(paramsArray, opinfo.getSignature()),
                        genSignatures(opinfo.getSignature()));
                return genJsonResponse(true, retval, null);
            } else {
                return genJsonResponse(false, null, objName + "." + operationName
                        + " not found.");
            }
        } catch (Exception e) {
            // Every failure, from lookup to conversion to the invoked operation itself, becomes an
            // isSucceed=false reply with the exception detail as the reason.
            return genJsonResponse(false, null, ExceptionUtils.exception2detail(e));
        }
    }

    /**
     * retval is stored as a JSON string, not a nested object, and null values leave their keys
     * out. Example: (true, 5, null) gives {"isSucceed":true,"retval":"5"}.
     */
    @SuppressWarnings("serial")
    private JSONObject genJsonResponse(final boolean isSucceed, final Object retval, final String reason) {
        return new JSONObject() {
            {
                put("isSucceed", isSucceed);
                if (null != retval) {
                    put("retval", JSON.toJSONString(retval));
                }
                if (null != reason) {
                    put("reason", reason);
                }
            }
        };
    }

    /**
     * Gives null for no parameters, matching the null params array that genParamObjects returns in
     * that case.
     */
    @SuppressWarnings("serial")
    private String[] genSignatures(final javax.management.MBeanParameterInfo[] signatures) {

        return null == signatures || 0 == signatures.length ? null : new ArrayList<String>() {
            {
                for (javax.management.MBeanParameterInfo paraminfo : signatures) {
                    add(paraminfo.getType());
                }
            }
        }.toArray(new String[0]);
    }

    /**
     * Each parameter is read as text and converted by the property editor for the declared type at
     * the same index. The lengths agree because getOperationInfo matched the signature length to
     * the params count.
     */
    @SuppressWarnings("serial")
    private Object[] genParamObjects(final JSONArray params,
            final javax.management.MBeanParameterInfo[] signatures) {
        return null == params || 0 == params.size() ? null : new ArrayList<Object>() {
            {
                for (int idx = 0; idx < params.size(); idx++) {
                    final java.beans.PropertyEditor editor =
                            _EDITSRC.getPropertyEditor(signatures[idx].getType());
                    editor.setAsText(params.getString(idx));
                    add(editor.getValue());
                }
            }
        }.toArray();
    }

    /**
     * Returns the first operation whose name and parameter count both match. Overloads that differ
     * only in parameter types cannot be told apart, so the first one listed wins.
     */
    private javax.management.MBeanOperationInfo getOperationInfo(final javax.management.ObjectName objname,
            final String operation, final int paramsCount,
            final javax.management.MBeanServerConnection mbsc)
            throws Exception {
        javax.management.MBeanInfo info = mbsc.getMBeanInfo(objname);
        javax.management.MBeanOperationInfo[] ops = info.getOperations();
        for (javax.management.MBeanOperationInfo op : ops) {
            if (op.getName().equals(operation)
                    && op.getSignature().length == paramsCount) {
                return op;
            }
        }
        return null;
    }

    /**
     * The message code from the header picks the bean class from the registry for that encoding.
     * An unknown code is logged and gives null, and the message is dropped.
     */
    private Object decodeMessage(XipHeader header, byte[] bytes) {
        MutableIdentifyable identifyable = null;
        Class<?> type = null;
        switch (header.getBasicVer()) {
        case 1: {
            // SAIP
            type = xipTypeMetainfo.find(header.getMessageCode());
            if (null == type) {
                logger.error("unknown xip's message code: {}, just ignore this message.",
                        header.getMessageCode());
                return null;
            }
            identifyable = (MutableIdentifyable) xipBeanCodec.decode(xipBeanCodec.getDecContextFactory().createDecContext(bytes, type, null, null)).getValue();
        }
            break;
        case 2: {
            // TLV
            type = tlvTypeMetainfo.find(header.getMessageCode());
            if (null == type) {
                logger.error("unknown tlv's message code: {}, just ignore this message.",
                        header.getMessageCode());
                return null;
            }
            identifyable = (MutableIdentifyable) tlvBeanDecoder.decode(bytes.length, bytes,
                    tlvBeanDecoder.getDecodeContextFactory().createDecodeContext(type, null));
            // Only TLV beans get the source id copied from the header.
            if (identifyable instanceof TLVSignal) {
                ((TLVSignal) identifyable).setSourceId(header.getSourceId());
            }
        }
            break;
        case 3: {
            // JSON
            type = jsonTypeMetainfo.find(header.getMessageCode());
            if (null == type) {
                logger.error("unknown json's message code: {}, just ignore this message.",
                        header.getMessageCode());
                return null;
            }
            identifyable = (MutableIdentifyable) JSON.parseObject(bytes, type);
        }
            break;
        default:
            // decode only calls this method for versions 1 to 3.
            throw new RuntimeException("invalid basic ver {" + header.getBasicVer() + "}");
        }
        // Every decoded bean takes its identification from the header's transaction UUID.
        identifyable.setIdentification(header.getTransactionAsUUID());
        if (logger.isDebugEnabled() && isDebugEnabled) {
            logger.debug("signal-->" + identifyable);
        }
        return identifyable;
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

    public BeanFieldCodec getXipBeanCodec() {
        return xipBeanCodec;
    }

    public void setXipBeanCodec(BeanFieldCodec xipBeanCodec) {
        this.xipBeanCodec = xipBeanCodec;
    }

    public Int2TypeMetainfo getXipTypeMetainfo() {
        return xipTypeMetainfo;
    }

    public void setXipTypeMetainfo(Int2TypeMetainfo xipTypeMetainfo) {
        this.xipTypeMetainfo = xipTypeMetainfo;
    }

    public int getMaxMessageLength() {
        return maxMessageLength;
    }

    /**
     * Values of 0 or below disable the limit in decode.
     */
    public void setMaxMessageLength(int maxMessageLength) {
        this.maxMessageLength = maxMessageLength;
    }

    public void setTlvBeanDecoder(TLVDecoderOfBean tlvBeanDecoder) {
        this.tlvBeanDecoder = tlvBeanDecoder;
    }

    public void setTlvTypeMetainfo(Int2TypeMetainfo tlvTypeMetainfo) {
        this.tlvTypeMetainfo = tlvTypeMetainfo;
    }

    public void setJsonTypeMetainfo(Int2TypeMetainfo jsonTypeMetainfo) {
        this.jsonTypeMetainfo = jsonTypeMetainfo;
    }

    /**
     * Entries are compared as plain strings against the request's objectName.
     */
    public void setInvokableObjectNames(Set<String> invokableObjectNames) {
        this.invokableObjectNames = invokableObjectNames;
    }
}
