/*
 * Stands in for the host platform's logger, on java.util.logging. In info(format, arg) the first
 * "{}" is replaced by the argument.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void info(String format, Object arg) {
        if (logger.isLoggable(Level.INFO)) {
            int at = format.indexOf("{}");
            logger.info(at < 0 ? format : format.substring(0, at) + arg + format.substring(at + 2));
        }
    }

    public void warn(String message) {
        logger.warning(message);
    }

    public void error(String message, Throwable throwable) {
        logger.log(Level.SEVERE, message, throwable);
    }
}
