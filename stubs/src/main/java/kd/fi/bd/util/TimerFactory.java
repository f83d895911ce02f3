// Stand-in for the host platform (its other module, fi.bd): TimerFactory, written from its callers.
package kd.fi.bd.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Timers that log the time since their previous mark. */
public class TimerFactory {
    public static Timer getTimer(Class<?> owner) {
        return new Timer(owner);
    }

    public static class Timer {
        private final Log log;
        private long last = System.currentTimeMillis();

        Timer(Class<?> owner) {
            this.log = LogFactory.getLog(owner);
        }

        public void time(String mark) {
            long now = System.currentTimeMillis();
            log.info(mark + ": " + (now - last) + " ms");
            last = now;
        }
    }
}
