/*
 * Stand-in for the outside stc.skymobi.bean.esb package (no registry serves it): who the terminal
 * behind an access connection is.
 */
package stc.skymobi.bean.esb.core;

public class TerminalAccessInfo {

    private long skyId;

    public long getSkyId() {
        return skyId;
    }

    public void setSkyId(long skyId) {
        this.skyId = skyId;
    }

    @Override
    public String toString() {
        return "TerminalAccessInfo[skyId=" + skyId + "]";
    }
}
