// Stand-in for the platform's id range: the first id of a time span.
package kd.bos.id;

public class IDRange {
    private final long minId;

    IDRange(long minId) {
        this.minId = minId;
    }

    public long getMinId() {
        return minId;
    }
}
