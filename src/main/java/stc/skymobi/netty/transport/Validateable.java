/*
 * Declares validate, which returns its result as a plain Object.
 */
package stc.skymobi.netty.transport;

public interface Validateable {
	Object validate();
}
