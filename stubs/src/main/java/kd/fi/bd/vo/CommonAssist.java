// Stand-in for the host platform (its other module, fi.bd): CommonAssist, written from its callers.
package kd.fi.bd.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

/**
 * One common assist (common dimension) of an account table, from a row of its comassistentry: key is
 * comassist + the row's seq (its position when it has none), valueSource the entity its values come from
 * (bos_assistantdata_detail for assistant data, whose group is assistType).
 */
public class CommonAssist {
    private static final String ASSISTANT_SOURCE = "2";

    public final String key;
    public final String name;
    public final String valueSourceType;
    public final String valueSource;
    public final Object assistType;
    public final boolean isRequired;
    public final boolean isBalanced;
    private final ILocaleString localeName;

    public CommonAssist(DynamicObject row, int seq) {
        this.key = "comassist" + seq;
        Object n = row.get("comassistname");
        this.localeName = n instanceof ILocaleString ? (ILocaleString) n : new LocaleString(n == null ? null : n.toString());
        this.name = n == null ? null : n.toString();
        this.valueSourceType = row.getString("valuesourcetype");
        Object assistant = row.get("assistantvaluesource");
        this.assistType = assistant instanceof DynamicObject ? ((DynamicObject) assistant).getPkValue() : assistant;
        Object source = row.get("valuesource");
        this.valueSource = ASSISTANT_SOURCE.equals(valueSourceType) ? "bos_assistantdata_detail"
                : source instanceof DynamicObject ? String.valueOf(((DynamicObject) source).getPkValue())
                        : (String) source;
        this.isRequired = row.getBoolean("isrequired");
        this.isBalanced = row.getBoolean("isbalance");
    }

    public static List<CommonAssist> createComAssist(DynamicObjectCollection rows) {
        List<CommonAssist> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            int seq = row.getInt("seq");
            list.add(new CommonAssist(row, seq > 0 ? seq : list.size() + 1));
        }
        return list;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public ILocaleString getLocaleName() {
        return localeName;
    }

    public String getValueSourceType() {
        return valueSourceType;
    }

    public String getValueSource() {
        return valueSource;
    }

    public boolean isAssistantSource() {
        return ASSISTANT_SOURCE.equals(valueSourceType);
    }
}
