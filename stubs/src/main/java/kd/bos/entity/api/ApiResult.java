/*
 * Stands in for the host platform's result of a web API call, serialised to JSON as the fields
 * success, message, errorCode and data.
 */
package kd.bos.entity.api;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ApiResult {

    private boolean success;
    private String message;
    private String errorCode;
    private Object data;

    /** A failed result for the exception: its message, or its stack trace when asked for. */
    public static ApiResult ex(Exception e, boolean withStackTrace) {
        ApiResult result = new ApiResult();
        result.setSuccess(false);
        if (withStackTrace) {
            StringWriter stackTrace = new StringWriter();
            e.printStackTrace(new PrintWriter(stackTrace));
            result.setMessage(stackTrace.toString());
        } else {
            result.setMessage(e.getMessage() != null ? e.getMessage() : e.getClass().getName());
        }
        return result;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
