/*
 * Serializable settings for showing a tree tied to an assist property: a display mode, the tree's
 * entity, the linked assist property key, a chosen last level and a category.
 */
package kd.fi.gl.vo;

import java.io.Serializable;

public class AssistTreeStyleVO implements Serializable {

    /**
     * The two int fields read as 0 and category reads as null until their setters are called, so 0
     * cannot be told apart from unset.
     */
    private int showType;//树展示方式
    private String entityId;//树实体
    private String assistProp;//树关联辅助核算属性标识
    private int specificLevel; // 树设置的指定末级
    private Long category;// 树分类

    public int getShowType() {
        return showType;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getAssistProp() {
        return assistProp;
    }

    public void setAssistProp(String assistProp) {
        this.assistProp = assistProp;
    }

    public int getSpecificLevel() {
        return specificLevel;
    }

    public void setSpecificLevel(int specificLevel) {
        this.specificLevel = specificLevel;
    }

    public Long getCategory() {
        return category;
    }

    public void setCategory(Long category) {
        this.category = category;
    }
}
