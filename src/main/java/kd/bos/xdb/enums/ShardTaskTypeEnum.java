/*
 * Kinds of shard task, each identified by a lowercase string key with localized display text; from
 * resolves a key to its constant and getKey returns it.
 */
package kd.bos.xdb.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

/**
 * 任务类型枚举
 */
public enum ShardTaskTypeEnum {
    SHARDENABLE("shardenable", new MultiLangEnumBridge("Sharding Enabled", "ShardTaskTypeEnum_0",
            "bos-xdb-manager")), SHARDDISABLE("sharddisable", new MultiLangEnumBridge("Sharding Restore",
            "ShardTaskTypeEnum_1","bos-xdb-manager")),
    MOVEINDEX("moveindex", new MultiLangEnumBridge("Index Migration","ShardTaskTypeEnum_2",
            "bos-xdb-manager")), SHARDARCHIVE("shardarchive",new MultiLangEnumBridge("Archive Migration",
            "ShardTaskTypeEnum_3","bos-xdb-manager")), SHARDUNARCHIVE("shardunarchive", new MultiLangEnumBridge("Unarchive Migration",
            "ShardTaskTypeEnum_4","bos-xdb-manager")),
    /**
     * This key drops the underscore of the constant name, so from("shardenablelog") returns
     * SHARDENABLE_LOG but from("shardenable_log") returns null.
     */
    SHARDENABLE_LOG("shardenablelog", new MultiLangEnumBridge("Log Sharding Enable",
            "ShardTaskTypeEnum_5","bos-xdb-manager"));

    private String key;

    private MultiLangEnumBridge multiLangBridge;

    ShardTaskTypeEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }

    /**
     * Queries enumerated values based on the key, null if none matches
     */
    public static ShardTaskTypeEnum from(String key) {
        // Exact, case-sensitive comparison over all constants in declaration order; a null key
        // matches nothing.
        for (ShardTaskTypeEnum type : values()) {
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
     * The text comes from the bridge on each call, not from a value held in the enum.
     */
    public String getValue() {
        return multiLangBridge.loadKDString();
    }
}
