package kd.bos.xdb.transport.exchanger;

import kd.bos.xdb.transport.record.RowRecord;

/**
 * Takes the rows a reader produces and passes them on to the writer in batches.
 */
public interface RecordSender {

    void sendToWriter(RowRecord record);
}
