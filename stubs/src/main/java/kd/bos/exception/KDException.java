/*
 * Stand-in for the Kingdee Cosmic platform: the platform's runtime exception, carrying an ErrorCode.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
