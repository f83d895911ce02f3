// Stand-in for the host platform: PluginProxy, written from its callers.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Calls the extensions registered for an extension point; the stand-in has none besides a given default. */
public class PluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPoint, Object filter) {
        PluginProxy<T> p = new PluginProxy<>();
        if (defaultPlugin != null) {
            p.plugins.add(defaultPlugin);
        }
        return p;
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
