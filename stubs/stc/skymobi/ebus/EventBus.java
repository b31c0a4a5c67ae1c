/*
 * Stand-in for the outside stc.skymobi.ebus package (no registry serves it): fires a named event
 * with its arguments.
 */
package stc.skymobi.ebus;

public interface EventBus {
    void fireEvent(String event, Object[] args);
}
