// Stand-in for the application platform: logger factory; messages go to stderr.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        String name = cls.getSimpleName();
        return new Log() {
            public void info(String msg) {
                System.err.println("INFO " + name + ": " + msg);
            }

            public void info(String format, Object... args) {
                StringBuilder sb = new StringBuilder();
                int i = 0;
                int from = 0;
                int at;
                while ((at = format.indexOf("{}", from)) >= 0 && i < args.length) {
                    sb.append(format, from, at).append(args[i++]);
                    from = at + 2;
                }
                info(sb.append(format.substring(from)).toString());
            }

            public void error(String msg) {
                System.err.println("ERROR " + name + ": " + msg);
            }

            public void error(Throwable t) {
                error(String.valueOf(t));
                t.printStackTrace();
            }
        };
    }
}
