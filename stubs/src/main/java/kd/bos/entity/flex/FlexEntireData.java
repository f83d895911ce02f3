// Stand-in for the host platform: FlexEntireData, written from its callers.
package kd.bos.entity.flex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

/** One combination of flex dimension values; FlexService gives it the id of its stored row. */
public class FlexEntireData implements Serializable {
    private static final long serialVersionUID = 1L;
    private long id;
    private List<FlexData> flexDatas = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public List<FlexData> getFlexDatas() {
        return flexDatas;
    }

    public void setFlexDatas(List<FlexData> flexDatas) {
        this.flexDatas = flexDatas;
    }

    /** The combination as one text, the same for equal combinations: JSON of dimension key to value, by key. */
    public String concatFlexData() {
        TreeMap<String, String> values = new TreeMap<>();
        for (FlexData d : flexDatas) {
            if (d.value != null) {
                values.put(d.propId, d.value.toString());
            }
        }
        return JSON.toJSONString(values);
    }

    public class FlexData implements Serializable {
        private static final long serialVersionUID = 1L;
        private String propId;
        private Object value;
        private FlexFieldDataType dbType;
        private int index;

        public FlexData() {
        }

        public FlexData(FlexProperty property, Object value) {
            this(property.getFlexField(), value);
        }

        public FlexData(String propId, Object value) {
            this.propId = propId;
            this.value = value;
        }

        public String getPropId() {
            return propId;
        }

        public void setPropId(String propId) {
            this.propId = propId;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public void setDbType(FlexFieldDataType dbType) {
            this.dbType = dbType;
        }

        public void setIndex(int index) {
            this.index = index;
        }
    }

    public enum FlexFieldDataType {
        LONG, STRING
    }
}
