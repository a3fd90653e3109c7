// Stand-in for the XDB hash helper: a non-negative hash; whole numbers hash by their long value, anything else by its text.
package kd.bos.xdb.util;

public class HashCodeUtil {
    public static int getHashCodeSingle(Object value) {
        int h = value instanceof Number ? Long.hashCode(((Number) value).longValue()) : String.valueOf(value).hashCode();
        return h & Integer.MAX_VALUE;
    }
}
