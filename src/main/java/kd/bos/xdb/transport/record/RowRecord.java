package kd.bos.xdb.transport.record;

/**
 * One row handed from a reader to a writer: the primary key plus the selected column values.
 */
public class RowRecord {

    private Object pk;
    private final Object[] columns;

    public RowRecord(int columnCount) {
        this.columns = new Object[columnCount];
    }

    public Object getPk() {
        return pk;
    }

    public void setPk(Object pk) {
        this.pk = pk;
    }

    public void setColumn(int index, Object value) {
        columns[index] = value;
    }

    public Object[] getColumns() {
        return columns;
    }
}
