/*
 * Fixed set of shard configuration states, each pairing a string code from "0" to "8" with
 * localized display text. from turns a code back into a constant and getKey returns the code, so
 * these methods exchange the codes, not ordinal positions.
 */
package kd.bos.xdb.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

/**
 * Status of a shard configuration
 */
public enum ShardConfigStatusEnum {

    DISABLE("0",new MultiLangEnumBridge("Not Enabled",
            "ShardConfigStatusEnum_0","bos-xdb-manager")), ENABLING("1",new MultiLangEnumBridge("Enabling",
            "ShardConfigStatusEnum_1","bos-xdb-manager")), ENABLE("2",new MultiLangEnumBridge("Enabled",
            "ShardConfigStatusEnum_2","bos-xdb-manager")), DISANLING("3",new MultiLangEnumBridge("Restoring",
            "ShardConfigStatusEnum_3","bos-xdb-manager")), MOVEINDEX("4",new MultiLangEnumBridge("Migrating Index",
            "ShardConfigStatusEnum_4","bos-xdb-manager")), ARCHIVEMOVE("5",new MultiLangEnumBridge("Migrating Archive",
            "ShardConfigStatusEnum_5","bos-xdb-manager")), UNARCHIVEMOVE("6",new MultiLangEnumBridge("Migrating Unarchive",
            "ShardConfigStatusEnum_6","bos-xdb-manager")), ENABLING_LOG("7",new MultiLangEnumBridge("Enabling Log",
            "ShardConfigStatusEnum_7","bos-xdb-manager")), ENABLE_LOG("8",new MultiLangEnumBridge("Enabled Log",
            "ShardConfigStatusEnum_8","bos-xdb-manager"));

    private String key;

    private MultiLangEnumBridge multiLangBridge;

    ShardConfigStatusEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }

    /**
     * Queries enumerated values based on the key, null if none matches
     */
    public static ShardConfigStatusEnum from(String key) {
        // Compares codes as strings in a linear scan, so "02" or " 2" matches nothing. A null key
        // also yields null, because every constant's code is non-null.
        for (ShardConfigStatusEnum type : values()) {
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
     * The text is resolved through the bridge on each call rather than cached in the enum.
     */
    public String getValue() {
        return multiLangBridge.loadKDString();
    }
}
