// Stand-in for the platform's multi-language enum text: the display text is the default text (one language).
package kd.bos.bundle.util;

public class MultiLangEnumBridge {
    private final String defaultText;

    public MultiLangEnumBridge(String defaultText) {
        this.defaultText = defaultText;
    }

    public MultiLangEnumBridge(String defaultText, String resourceKey, String bundle) {
        this(defaultText);
    }

    public String loadKDString() {
        return defaultText;
    }
}
