// Stand-in for the host platform: IClientViewProxy, written from its callers.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the view sends to the client; recorded, since there is no client. */
public class IClientViewProxy {
    private final List<Object[]> actions = new ArrayList<>();
    public void addAction(String action, Object param) { actions.add(new Object[] { action, param }); }
    public void invokeControlMethod(String key, String methodName, Object... args) {
        actions.add(new Object[] { key + "." + methodName, Arrays.asList(args) });
    }
    public List<Object[]> getActions() { return actions; }
}
