// Stand-in for the platform's resource bundle: returns the default text with the args filled in by MessageFormat.
package kd.bos.bundle;

import java.text.MessageFormat;

public class BosRes {
    public static String get(String bundle, String key, String defaultText, Object... args) {
        return args == null || args.length == 0 ? defaultText : MessageFormat.format(defaultText, args);
    }
}
