// Stand-in for the platform's algo DataSet: the rows of one query, already read, iterated once or more until closed.
package kd.bos.algo;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() {
        rows = Collections.emptyList();
    }
}
