// Stand-in for the host platform's log factory: writes through log4j with {} placeholders filled in.
package kd.bos.logging;

import org.apache.log4j.Logger;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz);
        return new Log() {
            public void debug(String msg) { logger.debug(msg); }
            public void debug(String format, Object... args) { logger.debug(fill(format, args)); }
            public void info(String msg) { logger.info(msg); }
            public void info(String format, Object... args) { logger.info(fill(format, args)); }
            public void info(String msg, Throwable t) { logger.info(msg, t); }
            public void warn(String msg) { logger.warn(msg); }
            public void warn(String format, Object... args) { logger.warn(fill(format, args)); }
            public void warn(String msg, Throwable t) { logger.warn(msg, t); }
            public void error(String msg) { logger.error(msg); }
            public void error(String format, Object... args) { logger.error(fill(format, args)); }
            public void error(String msg, Throwable t) { logger.error(msg, t); }
            public void error(Throwable t) { logger.error(t.getMessage(), t); }
        };
    }

    static String fill(String format, Object... args) {
        if (format == null || args == null) {
            return format;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(format, from, at).append(arg);
            from = at + 2;
        }
        return sb.append(format.substring(from)).toString();
    }
}
