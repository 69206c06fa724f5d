// Stand-in for the host platform's API: a logger.
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void info(String format, Object... args);

    void error(Object msg);

    void error(String msg, Throwable t);
}
