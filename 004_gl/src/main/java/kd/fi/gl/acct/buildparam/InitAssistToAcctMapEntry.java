/*
 * Build action that finds the first non-empty assist map in the context's assistToAcctMap and
 * stores it as the context's assist entry, with its key set as the full flex set.
 */
package kd.fi.gl.acct.buildparam;

import java.util.Map;
import java.util.Set;

/**
 * description : assistToAcctMap类辅助组里的类型集合
 */
public class InitAssistToAcctMapEntry extends AbstractBuildParamMapAction{

    @Override
    protected void action() {
        Map<Long, Map<String, Set<Object>>> assistToAcctMap = this.ctx.getAssistToAcctMap();
        for (Map.Entry<Long, Map<String, Set<Object>>> acttEntry : assistToAcctMap.entrySet()) {
            Map<String, Set<Object>> assistMap = acttEntry.getValue();
            // Empty maps are skipped. When several maps are non-empty, the one chosen depends on
            // the outer map's iteration order. When none is non-empty, the context is left
            // unchanged. The flex set passed on is the map's own key-set view, not a copy.
            if (assistMap.size() > 0) {
                ctx.setAssistToAcctMapEntry(assistMap);
                ctx.setAllFlexs(assistMap.keySet());
                break;
            }
        }
    }

    public InitAssistToAcctMapEntry(BuildParamMapContext ctx) {
        super(ctx);
    }
}
