package kd.bos.xdb.taskgroup;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.XDBManagerConstant;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.taskgroup.communication.Communication;
import kd.bos.xdb.taskgroup.enums.State;
import kd.bos.xdb.transport.record.RowRecord;

/**
 * Runs a reader and a writer on the calling thread: rows are buffered and written in batches of
 * PAGE_SIZE, the rest when the reader stops. The outcome is left in the communication.
 */
public class TaskGroupExecutor {

    private final Writer writer;
    private final Reader reader;
    private final Communication communication;
    private final String name;
    private final List<RowRecord> buffer = new ArrayList<>();

    private TaskGroupExecutor(Writer writer, Reader reader, Communication communication, String name) {
        this.writer = writer;
        this.reader = reader;
        this.communication = communication;
        this.name = name;
    }

    public static TaskGroupExecutor taskGroup(Writer writer, Reader reader, Configuration configuration,
                                              Communication communication, String name) {
        return new TaskGroupExecutor(writer, reader, communication, name);
    }

    public void doStart() {
        try {
            boolean paused = reader.startRead(r -> {
                buffer.add(r);
                if (buffer.size() >= XDBManagerConstant.PAGE_SIZE) {
                    flush();
                }
            });
            // Rows already read are written on a pause too, so the stored toPk stays exact.
            flush();
            communication.setState(paused ? State.PAUSED : State.SUCCEEDED);
        } catch (Throwable e) {
            XDBManagerUtil.logError("TaskGroupExecutor " + name + " failed", e);
            communication.setThrowable(e);
            communication.setState(State.FAILED);
        }
    }

    private void flush() {
        if (buffer.isEmpty()) {
            return;
        }
        try {
            writer.doBatchInsert(new ArrayList<>(buffer));
        } catch (Exception e) {
            throw ExceptionUtil.asRuntimeException(e);
        }
        buffer.clear();
    }
}
