/*
 * Stand-in for the outside stc.skymobi.bean.esb package (no registry serves it): base of the
 * signals a module sends back to an access server.
 */
package stc.skymobi.bean.esb.core;

public abstract class AbstractEsbM2ASignal extends AbstractEsbSignal {
}
