// Stand-in for the XDB date helper: a fresh (thread-confined) date format per call.
package kd.bos.xdb.util;

import java.text.SimpleDateFormat;

public class DateUtil {
    public static SimpleDateFormat getDateFormat(String pattern) {
        return new SimpleDateFormat(pattern);
    }
}
