package kd.bos.xdb.taskgroup;

import kd.bos.xdb.transport.exchanger.RecordSender;

public interface Reader {

    /**
     * Sends every row to the sender in ascending pk order. Returns true when it stopped because the
     * task was paused, false when it finished or was interrupted.
     */
    boolean startRead(RecordSender recordSender);
}
