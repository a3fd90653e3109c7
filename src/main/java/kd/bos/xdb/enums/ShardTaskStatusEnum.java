/*
 * Execution states of a shard task, each a string code from "0" to "6" paired with localized
 * display text; from and getKey convert between code and constant.
 */
package kd.bos.xdb.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum ShardTaskStatusEnum {

    /**
     * Codes are strings, so a numeric status must become text before lookup: 3 becomes "3", which
     * maps to FAILED.
     */
    UNEXECUTED("0", new MultiLangEnumBridge("To Be Executed", "ShardTaskStatusEnum_0",
            "bos-xdb-manager")), EXECUTING("1",new MultiLangEnumBridge("Executing",
            "ShardTaskStatusEnum_1","bos-xdb-manager")), SUCCESS("2", new MultiLangEnumBridge("Success",
            "ShardTaskStatusEnum_2","bos-xdb-manager")), FAILED("3",new MultiLangEnumBridge("Failed",
            "ShardTaskStatusEnum_3","bos-xdb-manager")), TERMINATED("4",new MultiLangEnumBridge("Terminated",
            "ShardTaskStatusEnum_4","bos-xdb-manager")), PAUSE("5",new MultiLangEnumBridge("Paused",
            "ShardTaskStatusEnum_5","bos-xdb-manager")), SUSPENDED("6",new MultiLangEnumBridge("SUSPENDED",
            "ShardTaskStatusEnum_6","bos-xdb-manager"));

    private String key;

    private MultiLangEnumBridge multiLangBridge;

    ShardTaskStatusEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }

    /**
     * Scans the constants in declaration order and returns the first whose code equals key
     * exactly; an unknown, padded or null key returns null.
     */
    public static ShardTaskStatusEnum from(String key) {
        for (ShardTaskStatusEnum taskEnum : values()) {
            if (taskEnum.key.equals(key)) {
                return taskEnum;
            }
        }
        return null;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return multiLangBridge.loadKDString();
    }
}
