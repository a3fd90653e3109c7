// Stand-in for the platform's error code catalogue: the general BOS error.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bOS", "BOS error");
}
