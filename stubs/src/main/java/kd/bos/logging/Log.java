// Stand-in for the platform's logger: info and error lines.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void error(String msg, String detail);
}
