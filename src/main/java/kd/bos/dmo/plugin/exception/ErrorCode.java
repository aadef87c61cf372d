/*
 * Common shape of the dmo error code enums: a numeric code, the same code as text for API
 * results, and a description for messages.
 */
package kd.bos.dmo.plugin.exception;

public interface ErrorCode {

    int getCode();

    String getCodeStr();

    String getDescription();
}
