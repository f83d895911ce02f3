// Stand-in for the host platform: LogFactory, written from its callers.
package kd.bos.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Loggers that write to the console (debug only when the system property kd.log.debug is true). */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new ConsoleLog(name);
    }

    private static final class ConsoleLog implements Log {
        private final String name;

        ConsoleLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String msg, Object... args) {
            write(System.out, "INFO", msg, args);
        }

        @Override
        public void warn(String msg, Object... args) {
            write(System.out, "WARN", msg, args);
        }

        @Override
        public void warn(Throwable t) {
            write(System.out, "WARN", String.valueOf(t), new Object[] {t});
        }

        @Override
        public void error(String msg, Object... args) {
            write(System.err, "ERROR", msg, args);
        }

        @Override
        public void error(String msg, Throwable t) {
            write(System.err, "ERROR", msg, new Object[] {t});
        }

        @Override
        public void error(Throwable t) {
            write(System.err, "ERROR", String.valueOf(t), new Object[] {t});
        }

        @Override
        public void debug(String msg, Object... args) {
            if (isDebugEnabled()) {
                write(System.out, "DEBUG", msg, args);
            }
        }

        @Override
        public boolean isInfoEnabled() {
            return true;
        }

        @Override
        public boolean isDebugEnabled() {
            return Boolean.getBoolean("kd.log.debug");
        }

        private void write(PrintStream out, String level, String msg, Object[] args) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int used = 0;
            String m = String.valueOf(msg);
            for (int i; args != null && used < args.length && (i = m.indexOf("{}", from)) >= 0; from = i + 2) {
                sb.append(m, from, i).append(args[used++]);
            }
            sb.append(m.substring(from));
            Throwable t = args != null && args.length > used && args[args.length - 1] instanceof Throwable
                    ? (Throwable) args[args.length - 1] : null;
            String time = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
            synchronized (System.out) {
                out.println(time + " " + level + " [" + Thread.currentThread().getName() + "] " + name + " - " + sb);
                if (t != null) {
                    t.printStackTrace(out);
                }
            }
        }
    }
}
