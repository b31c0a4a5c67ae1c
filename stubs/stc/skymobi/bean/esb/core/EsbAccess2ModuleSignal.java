/*
 * Stand-in for the outside stc.skymobi.bean.esb package (no registry serves it): a signal an access
 * server passes on to a module.
 */
package stc.skymobi.bean.esb.core;

public interface EsbAccess2ModuleSignal {

    int getSrcESBAddr();

    int getDstESBAddr();

    int getSeqNum();

    TerminalAccessInfo getTerminalAccessInfo();

    TerminalMessageHeader getTerminalMessageHeader();
}
