/*
 * Checked exception whose single constructor passes its message to Exception.
 */
package kd.bos.dmo.plugin.exception;

public class DmoDataExtractException extends Exception {

    public DmoDataExtractException(String message) {
        super(message);
    }
}
