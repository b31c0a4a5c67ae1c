/*
 * Stand-in for the outside stc.skymobi.bean.esb package (no registry serves it): base of the
 * signals an access server passes on to a module.
 */
package stc.skymobi.bean.esb.core;

public abstract class AbstractEsbA2MSignal extends AbstractEsbSignal implements EsbAccess2ModuleSignal {
}
