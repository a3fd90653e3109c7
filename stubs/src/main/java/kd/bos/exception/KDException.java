// Stand-in for the platform's unchecked exception: an error code plus the cause.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Throwable cause) {
        super(errorCode.code + ": " + errorCode.message + (cause == null ? "" : ": " + cause.getMessage()), cause);
        this.errorCode = errorCode;
    }
}
