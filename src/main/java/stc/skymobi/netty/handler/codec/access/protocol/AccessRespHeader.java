/*
 * Empty class with no fields, methods or constructors of its own.
 */
package stc.skymobi.netty.handler.codec.access.protocol;

public class AccessRespHeader
 {
 }
