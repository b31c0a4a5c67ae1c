/*
 * Callback that takes one value of type T and returns nothing.
 */
package stc.skymobi.netty.closure;

public interface Closure<T> {
	void execute(T param);
}
