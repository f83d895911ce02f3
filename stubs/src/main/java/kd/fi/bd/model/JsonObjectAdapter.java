// Stand-in for the host platform (its other module, fi.bd): JsonObjectAdapter, written from its callers.
package kd.fi.bd.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bd.model.schema.property.Prop;

/** A JSON object read and written by name or by schema Prop (its bare key). */
public class JsonObjectAdapter {
    private final JSONObject source;

    public JsonObjectAdapter(JSONObject source) {
        this.source = source;
    }

    public static JsonObjectAdapter getEmpty() {
        return new JsonObjectAdapter(new JSONObject());
    }

    public static JsonObjectAdapter fromJson(String json) {
        JSONObject o = json == null || json.isEmpty() ? null : JSON.parseObject(json);
        return new JsonObjectAdapter(o == null ? new JSONObject() : o);
    }

    public JsonObjectAdapter registerContext(String name, Object value) {
        source.put(name, value);
        return this;
    }

    public Object query(Prop prop) {
        return source.get(prop.toString());
    }

    public JSONObject getSource() {
        return source;
    }
}
