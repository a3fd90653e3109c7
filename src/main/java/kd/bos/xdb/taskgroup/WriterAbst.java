/*
 * Base for writers: keeps the task configuration and the child progress for subclasses, and reads
 * the database type from the current connection holder as each instance is built, so one must
 * exist at that moment.
 */
package kd.bos.xdb.taskgroup;

import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.IChildProgress;

public abstract class WriterAbst implements Writer {

    protected Configuration configuration;
    protected IChildProgress progress;
    protected DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();

    public WriterAbst(Configuration configuration, IChildProgress progress) {
        this.configuration = configuration;
        this.progress = progress;
    }
}
