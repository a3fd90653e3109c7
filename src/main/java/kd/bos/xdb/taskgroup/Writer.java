package kd.bos.xdb.taskgroup;

import java.util.List;

import kd.bos.xdb.transport.record.RowRecord;

public interface Writer {

    /**
     * Writes one non-empty batch, in the reader's (ascending pk) order.
     */
    void doBatchInsert(List<RowRecord> writerBuffer) throws Exception;
}
