package kd.bos.xdb.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

/**
 * Status of a fast-index config. The keys are the stored values.
 */
public enum ShardFastIndexStatusEnum {

    CONFIGURABLE("0", new MultiLangEnumBridge("Configurable", "ShardFastIndexStatusEnum_0", "bos-xdb-manager")),
    ENABLING("1", new MultiLangEnumBridge("Enabling", "ShardFastIndexStatusEnum_1", "bos-xdb-manager"));

    private String key;

    private MultiLangEnumBridge multiLangBridge;

    ShardFastIndexStatusEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }

    /**
     * Queries enumerated values based on the key, null if none matches
     */
    public static ShardFastIndexStatusEnum from(String key) {
        for (ShardFastIndexStatusEnum type : values()) {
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
