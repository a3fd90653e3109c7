package kd.bos.xdb.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

/**
 * Status of one archived shard index (route row). The keys are the stored values.
 */
public enum ShardArchiDetailStatusEnum {

    UNARCHIVED("0", new MultiLangEnumBridge("Not Archived", "ShardArchiDetailStatusEnum_0", "bos-xdb-manager")),
    ARCHIVED("1", new MultiLangEnumBridge("Archived", "ShardArchiDetailStatusEnum_1", "bos-xdb-manager")),
    UNARCHIVING("2", new MultiLangEnumBridge("Unarchiving", "ShardArchiDetailStatusEnum_2", "bos-xdb-manager"));

    private String key;

    private MultiLangEnumBridge multiLangBridge;

    ShardArchiDetailStatusEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }

    /**
     * Queries enumerated values based on the key, null if none matches
     */
    public static ShardArchiDetailStatusEnum from(String key) {
        for (ShardArchiDetailStatusEnum type : values()) {
            if (type.key.equals(key)) {
                return type;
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
