package kd.bos.xdb.mq;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.hint.NoShardingHint;

/**
 * Publishes the operation log of shard tasks: each entry is logged and kept in t_cbs_shard_oplog.
 */
public class ShardLogPublish {

    private static final ShardLogPublish instance = new ShardLogPublish();

    public static ShardLogPublish get() {
        return instance;
    }

    /**
     * id is the task id (or a progress id for a single shard's move). Never throws: it is called
     * from error handlers.
     */
    public void publishOperationLog(long id, String entityNumber, String message, String type) {
        XDBManagerUtil.logInfo("ShardLogPublish " + type + ", entitynumber:" + entityNumber + ", id:" + id + ", " + message);
        try {
            DB.execute(DBRoute.base, NoShardingHint.genNoShardingSQL("insert into t_cbs_shard_oplog(ftaskid, fentitynumber, ftype, fmessage) values (?,?,?,?)"),
                    new Object[]{id, entityNumber, type, message});
        } catch (Exception e) {
            XDBManagerUtil.logError("ShardLogPublish failed to store the log of " + entityNumber + "#" + id, e);
        }
    }
}
