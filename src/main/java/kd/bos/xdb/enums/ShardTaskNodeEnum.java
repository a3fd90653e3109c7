/*
 * Stages a shard task can pass through, each identified by a lowercase string key and carrying
 * localized display text. from maps a key back to a constant and getKey returns it, so callers
 * exchange keys, not constant names or ordinals. Lookups are exact and case-sensitive.
 */
package kd.bos.xdb.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

/**
 * 任务阶段枚举
 */
public enum ShardTaskNodeEnum {
    /**
     * Each key is its constant's name in lower case, so from("DATAMOVE") finds nothing while
     * from("datamove") returns DATAMOVE.
     */
    CLUSTERTBLOCK("clustertblock", new MultiLangEnumBridge("Cluster Lock Table", "ShardTaskNodeEnum_0",
            "bos-xdb-manager")), CLUSTERTBUNLOCK("clustertbunlock", new MultiLangEnumBridge("Cluster Unlock",
            "ShardTaskNodeEnum_1","bos-xdb-manager")), SLICEANALYSIS("sliceanalysis",
            new MultiLangEnumBridge("Shard Analysis", "ShardTaskNodeEnum_2","bos-xdb-manager")),
    DATAMOVE("datamove", new MultiLangEnumBridge("Data Migration", "ShardTaskNodeEnum_3","bos-xdb-manager")),
    INDEXMOVE("indexmove", new MultiLangEnumBridge("Index Migration", "ShardTaskNodeEnum_4",
            "bos-xdb-manager")), CROSSMOVE("crossmove",new MultiLangEnumBridge("Cross Migration",
            "ShardTaskNodeEnum_5","bos-xdb-manager")), LOGSTATUSENABLE("logstatusenable", new MultiLangEnumBridge("Log Status Enable",
            "ShardTaskNodeEnum_7","bos-xdb-manager")), INCRANALYSIS("incranalysis", new MultiLangEnumBridge("Log Incr Data Analysis",
            "ShardTaskNodeEnum_8","bos-xdb-manager")), INCRMOVE("incrmove",new MultiLangEnumBridge("Log Incr Data Move",
            "ShardTaskNodeEnum_10","bos-xdb-manager")), FINALANALYSIS("finalanalysis", new MultiLangEnumBridge("Log Final Scan",
            "ShardTaskNodeEnum_9","bos-xdb-manager")), FINALMOVE("finalmove",new MultiLangEnumBridge("Log Final Scan Move",
            "ShardTaskNodeEnum_11","bos-xdb-manager"));

    private String key;

    private MultiLangEnumBridge multiLangBridge;

    ShardTaskNodeEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }

    /**
     * Queries enumerated values based on the key, null if none matches
     */
    public static ShardTaskNodeEnum from(String key) {
        // Linear scan over all constants in declaration order; a null key returns null, since no
        // constant's key is null.
        for (ShardTaskNodeEnum type : values()) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        return null;
    }

    public String getKey() {
        return key;
    }

    /**
     * The text is resolved through the bridge on every call rather than stored in the enum.
     */
    public String getValue() {
        return multiLangBridge.loadKDString();
    }
}
