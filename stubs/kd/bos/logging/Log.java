/*
 * Stand-in for the host platform's log; hands on to an slf4j logger.
 */
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    /**
     * Logs with slf4j's {} placeholders filled from args.
     */
    public void info(String format, Object... args) {
        logger.info(format, args);
    }

    public void error(String message) {
        logger.error(message);
    }

    public void error(String message, Throwable t) {
        logger.error(message, t);
    }
}
