/*
 * Unchecked exception for a filter date that is in neither supported format. Its message is the
 * DATE_PARSE_ERROR description with the '#1' placeholder replaced by the rejected text.
 */
package kd.bos.dmo.plugin.exception;

public class ParseDateException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ParseDateException(String value, Throwable cause) {
        super(DmoSyncEntityErrorCode.DATE_PARSE_ERROR.getDescription().replace("#1", String.valueOf(value)), cause);
    }
}
