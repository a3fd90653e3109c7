// Stand-in for the platform's log factory: loggers print to stderr with a timestamp (off when system property xdb.log is "false").
package kd.bos.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String msg) {
                print("INFO", msg);
            }

            @Override
            public void error(String msg, String detail) {
                print("ERROR", msg + " " + detail);
            }

            private void print(String level, String msg) {
                if (!"false".equals(System.getProperty("xdb.log"))) {
                    System.err.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + level + " " + type.getSimpleName() + " " + msg);
                }
            }
        };
    }
}
