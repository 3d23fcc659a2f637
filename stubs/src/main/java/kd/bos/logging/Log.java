// 平台替身：日志接口，写到控制台。
package kd.bos.logging;

public interface Log {

    void debug(String msg);

    void debug(String msg, Throwable t);

    void info(String msg);

    void info(String msg, Throwable t);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
