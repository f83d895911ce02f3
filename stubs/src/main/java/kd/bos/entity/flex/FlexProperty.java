// Stand-in for the host platform: FlexProperty, written from its callers.
package kd.bos.entity.flex;

import java.io.Serializable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

/**
 * One dimension of the flexible (assistant group) field: an assistant accounting type (bd_asstacttype) with its
 * flex field key, value source entity and value type ("1" base data, "2" assistant data, "3" text).
 */
public class FlexProperty implements Serializable {
    private static final long serialVersionUID = 1L;
    private long id;
    private String number;
    private LocaleString name;
    private String flexField;
    private String valueSource;
    private String valueType;
    private String assistantType;
    private long orgFunc;
    private String orgFuncNumber;
    private String displayProp;

    static FlexProperty of(DynamicObject type) {
        FlexProperty p = new FlexProperty();
        p.id = type.getLong("id");
        p.number = type.getString("number");
        ILocaleString name = type.getLocaleString("name");
        p.name = name instanceof LocaleString ? (LocaleString) name : new LocaleString(name.getLocaleValue());
        p.flexField = type.getString("flexfield");
        p.valueSource = type.getString("valuesource");
        p.valueType = type.getString("valuetype");
        p.assistantType = type.getString("assistanttype");
        p.orgFunc = type.getLong("orgfunc");
        DynamicObject orgFunc = type.getDynamicObject("orgfunc");
        p.orgFuncNumber = orgFunc == null ? "" : orgFunc.getString("number");
        p.displayProp = type.getString("disprops");
        return p;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getName() {
        return name;
    }

    /** The name the ledger shows the dimension by. */
    public String getGLName() {
        return name == null ? number : name.getLocaleValue();
    }

    public String getFlexField() {
        return flexField;
    }

    public String getValueSource() {
        return valueSource;
    }

    public String getValueType() {
        return valueType;
    }

    public String getAssistantType() {
        return assistantType;
    }

    public long getOrgFunc() {
        return orgFunc;
    }

    public String getOrgFuncNumber() {
        return orgFuncNumber;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    /** How a value is shown: the property named in the display settings ("disp"."dispprop"), else its name. */
    public DisplayStyle getDisplayStyle() {
        String prop = null;
        if (displayProp != null && !displayProp.trim().isEmpty()) {
            JSONObject disp = JSON.parseObject(displayProp).getJSONObject("disp");
            prop = disp == null ? null : disp.getString("dispprop");
        }
        return new DisplayStyle(prop == null || prop.isEmpty() ? "name" : prop);
    }

    public static class DisplayStyle implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String displayProperty;

        DisplayStyle(String displayProperty) {
            this.displayProperty = displayProperty;
        }

        public String getDisplayProperty() {
            return displayProperty;
        }
    }
}
