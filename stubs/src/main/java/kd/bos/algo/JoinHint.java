/*
 * Stands in for the host platform's JoinHint; the in-memory joins here need no strategy.
 */
package kd.bos.algo;

public class JoinHint {

    private boolean useMerge;

    public void setUseMerge(boolean useMerge) {
        this.useMerge = useMerge;
    }

    public boolean isUseMerge() {
        return useMerge;
    }
}
