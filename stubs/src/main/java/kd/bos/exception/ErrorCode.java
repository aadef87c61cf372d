/*
 * Stands in for the host platform's ErrorCode: the code a KDException carries.
 */
package kd.bos.exception;

public class ErrorCode {

    private final String code;

    public ErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
