/*
 * Unchecked exception of the sync tasks that carries its ErrorCode, so the service entry can
 * answer with that code and the exception message.
 */
package kd.bos.dmo.plugin.exception;

public class DmoSyncDBCenterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final transient ErrorCode errorCode;

    public DmoSyncDBCenterException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public static DmoSyncDBCenterException asDmoSyncDBCenterException(ErrorCode errorCode, String message,
                                                                      Throwable cause) {
        return new DmoSyncDBCenterException(errorCode, message, cause);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
