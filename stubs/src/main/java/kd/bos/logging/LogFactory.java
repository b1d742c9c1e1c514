/*
 * Stand-in for the Kingdee Cosmic platform: loggers over java.util.logging ("{}" placeholders filled in order).
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void info(String message, Throwable e) {
                logger.log(Level.INFO, message, e);
            }

            @Override
            public void info(String format, Object... args) {
                String message = format;
                for (Object arg : args) {
                    message = message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                logger.info(message);
            }

            @Override
            public void error(String message) {
                logger.severe(message);
            }

            @Override
            public void error(String message, Throwable e) {
                logger.log(Level.SEVERE, message, e);
            }

            @Override
            public void error(Throwable e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
        };
    }
}
