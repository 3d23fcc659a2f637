// 平台替身：日志工厂，交给 java.util.logging 写到控制台。
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            public void debug(String msg) { logger.log(Level.FINE, msg); }
            public void debug(String msg, Throwable t) { logger.log(Level.FINE, msg, t); }
            public void info(String msg) { logger.log(Level.INFO, msg); }
            public void info(String msg, Throwable t) { logger.log(Level.INFO, msg, t); }
            public void warn(String msg) { logger.log(Level.WARNING, msg); }
            public void warn(String msg, Throwable t) { logger.log(Level.WARNING, msg, t); }
            public void error(String msg) { logger.log(Level.SEVERE, msg); }
            public void error(String msg, Throwable t) { logger.log(Level.SEVERE, msg, t); }
            public void error(Throwable t) { logger.log(Level.SEVERE, String.valueOf(t), t); }
        };
    }
}
