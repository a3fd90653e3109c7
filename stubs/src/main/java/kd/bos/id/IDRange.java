// Stand-in for the platform's id range: the first and last id of a time span.
package kd.bos.id;

public class IDRange {
    private final long minId;
    private final long maxId;

    IDRange(long minId, long maxId) {
        this.minId = minId;
        this.maxId = maxId;
    }

    public long getMinId() {
        return minId;
    }

    @Override
    public String toString() {
        return "[" + minId + ", " + maxId + "]";
    }
}
