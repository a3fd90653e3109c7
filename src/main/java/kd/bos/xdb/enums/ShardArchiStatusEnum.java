package kd.bos.xdb.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

/**
 * Status of an archive plan. The keys are the stored values.
 */
public enum ShardArchiStatusEnum {

    CONFIGURABLE("0", new MultiLangEnumBridge("Configurable", "ShardArchiStatusEnum_0", "bos-xdb-manager")),
    ENABLING("1", new MultiLangEnumBridge("Enabling", "ShardArchiStatusEnum_1", "bos-xdb-manager"));

    private String key;

    private MultiLangEnumBridge multiLangBridge;

    ShardArchiStatusEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }

    /**
     * Queries enumerated values based on the key, null if none matches
     */
    public static ShardArchiStatusEnum from(String key) {
        for (ShardArchiStatusEnum type : values()) {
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
