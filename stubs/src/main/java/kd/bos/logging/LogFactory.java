// Stand-in for the host platform's API: loggers that write one line to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        String name = cls.getSimpleName();
        return new Log() {
            public void info(String msg) {
                System.err.println("INFO " + name + ": " + msg);
            }

            public void info(String format, Object... args) {
                String msg = format;
                for (Object arg : args) {
                    msg = msg.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                info(msg);
            }

            public void error(Object msg) {
                System.err.println("ERROR " + name + ": " + msg);
            }

            public void error(String msg, Throwable t) {
                // Prints only the throwable's toString and no stack trace, unlike the platform's
                // logger.
                error(msg + ": " + t);
            }
        };
    }
}
