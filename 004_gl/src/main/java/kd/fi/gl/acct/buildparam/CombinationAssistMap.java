/*
 * Expands the dimension-to-values map of the account being processed into a name-to-value-set map
 * and lets AssistCombination.parts enumerate combinations of it, adding each result to the
 * context's singleAssistMapCol, which BuildAcctParams later reads. Results are added to that
 * shared set without clearing it first, so they pile up across runs on the same context.
 */
package kd.fi.gl.acct.buildparam;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.gl.acct.combination.AssistCombination;
import kd.fi.gl.acct.combination.IBiz;
import kd.fi.gl.exception.GLErrorCode;

public class CombinationAssistMap extends AbstractBuildParamMapAction {

    public CombinationAssistMap(BuildParamMapContext ctx) {
        super(ctx);
    }

    @Override
    protected void action() {
        Map<String, Set<Object>> assistToAcctMapEntry = ctx.getAssistToAcctMapEntry();
        // A null entry map leaves singleAssistMapCol untouched.
        if (null == assistToAcctMapEntry) {
            return;
        }
        Map<String, Set<Object>> singleAssistMapSet = new HashMap<>(assistToAcctMapEntry.size());
        /* 制作辅助项组合维度信息，形如:
         * 当前科目计算时辅助项组合的map：aa->(a1,a2,a2); bb->(b1,b2,b3)
         */
        for(Map.Entry<String, Set<Object>> assistEtnry : assistToAcctMapEntry.entrySet()){
            String flex = assistEtnry.getKey();
            Set<Object> singleAssistSet = singleAssistMapSet.computeIfAbsent(flex, p -> new HashSet<Object>(10));
            //构造维度值集合
            Set<Object> vals = assistEtnry.getValue();
            // A dimension whose value set is null stops the whole build with a KDBizException.
            if(null == vals){
                throw new KDBizException(GLErrorCode.common, ResManager.loadKDString("维度值编码错误", "CombinationAssistMap_0", "fi-gl-common"));
            }
            Object[] objs = vals.toArray();
            for(Object object : objs){
                // Values that are themselves collections are flattened one level, e.g. {[a1,a2],
                // a3} becomes {a1, a2, a3}.
                if(object instanceof Collection){
                    @SuppressWarnings("rawtypes")
					Collection c = (Collection) object;
                    singleAssistSet.addAll(c);
                }else{
                    singleAssistSet.add(object);
                }
            }
            singleAssistMapSet.put(flex, singleAssistSet);

        }

        // The map is empty only when the entry map was empty; then no combinations are produced.
        if(null == singleAssistMapSet||singleAssistMapSet.size() ==0 ){
            return ;
        }
        AssistCombination.parts(singleAssistMapSet, new IBiz() {
            @Override
            public void deal(Map<String, Object> params) {
                /**
                 * 封装科目对应的辅助项value合集，形如：{aa:a1,bb:a1} |
                 * {aa:a1,bb:a2} | {aa:a1,bb:a3} | {aa:a2,bb:b1}...
                 */
                ctx.getSingleAssistMapCol().add(params);
            }
        });
        return;
    }
}
