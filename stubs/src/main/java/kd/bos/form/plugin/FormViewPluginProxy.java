// Stand-in for the host platform: FormViewPluginProxy, written from its callers.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;


/** The plug-ins of a view; the host fires each event on them in order. */
public class FormViewPluginProxy {
    private final List<IFormPlugin> plugIns = new ArrayList<>();

    public List<IFormPlugin> getPlugIns() { return plugIns; }
    public void registerPlugIn(IFormPlugin plugIn) { plugIns.add(plugIn); }
    /** Fires an event on every plug-in of the given kind. */
    public <T> void fire(Class<T> kind, Consumer<T> event) {
        for (IFormPlugin p : new ArrayList<>(plugIns)) if (kind.isInstance(p)) event.accept(kind.cast(p));
    }
    public void fire(Consumer<IFormPlugin> event) { fire(IFormPlugin.class, event); }
}
