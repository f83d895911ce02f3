// Stand-in for the host platform: Axis, written from its callers.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Axis {
    private final String name;
    private final AxisType type;
    private List<String> categorys = new ArrayList<>();
    private final Map<String, Object> props = new HashMap<>();
    public Axis(String name, AxisType type) { this.name = name; this.type = type; }
    public String getName() { return name; }
    public AxisType getType() { return type; }
    public void setCategorys(List<String> categorys) { this.categorys = categorys; }
    public List<String> getCategorys() { return categorys; }
    public void setPropValue(String prop, Object value) { props.put(prop, value); }
    public Map<String, Object> getProps() { return props; }
}
