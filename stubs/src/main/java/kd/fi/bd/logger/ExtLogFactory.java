// Stand-in for the host platform (its other module, fi.bd): ExtLogFactory, written from its callers.
package kd.fi.bd.logger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** A log whose lines carry a fixed prefix. */
public class ExtLogFactory {
    public static Log getLog(Class<?> owner, String prefix) {
        Log log = LogFactory.getLog(owner);
        return (Log) java.lang.reflect.Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[] { Log.class },
                (p, m, args) -> {
                    if (args != null && args.length > 0 && args[0] instanceof String) {
                        args[0] = prefix + args[0];
                    }
                    return m.invoke(log, args);
                });
    }
}
