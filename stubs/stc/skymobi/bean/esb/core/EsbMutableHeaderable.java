/*
 * Stand-in for the outside stc.skymobi.bean.esb package (no registry serves it): a signal that
 * holds the header it came with.
 */
package stc.skymobi.bean.esb.core;

public interface EsbMutableHeaderable {

    Object getHeader();

    void setHeader(Object header);
}
