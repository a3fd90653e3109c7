// Stand-in for the platform's algo Row: the column values of one row, by 0-based index.
package kd.bos.algo;

public class Row {
    private final Object[] values;

    public Row(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }
}
