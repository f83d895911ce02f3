/*
 * Per-build holder that creates a fresh, empty AssistAcctGroupMapContext and an empty result map
 * from string keys to nested string-to-object maps. Setters can swap either one out.
 */
package kd.fi.gl.acct.context;

import java.util.HashMap;
import java.util.Map;

/**
 * @description 业务逻辑上下文
 */
public class BuildAcctMapContext {

    private AssistAcctGroupMapContext assistAcctGroupMapContext;

    /** resultMap 合并结果集*/
    private Map<String, Map<String, Object>> resultMap;

    public BuildAcctMapContext() {
        assistAcctGroupMapContext = new AssistAcctGroupMapContext();
        setResultMap(new HashMap<>(64));
    }

    public AssistAcctGroupMapContext getAssistAcctGroupMapContext() {
        return assistAcctGroupMapContext;
    }

    public void setAssistAcctGroupMapContext(AssistAcctGroupMapContext assistAcctGroupMapContext) {
        this.assistAcctGroupMapContext = assistAcctGroupMapContext;
    }

    public Map<String, Map<String, Object>> getResultMap() {
        return resultMap;
    }

    /**
     * Being final, this method cannot be overridden. The call from the constructor therefore
     * cannot reach subclass code before subclass fields are set.
     */
    public final void setResultMap(Map<String, Map<String, Object>> resultMap) {
        this.resultMap = resultMap;
    }
}
