package kd.fi.gl.autotrans;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 期末处理核算维度: assist dimension values chosen on a final-processing scheme row
 * (gl_finalprocess_assgrp entries: fieldname = assist type, value = base data ids, txtval = text), or a
 * single combination given as JSON (flex field -> value), resolved to the matching assist groups (hg
 * of gl_assist_bd / gl_assist_txt).
 */
public class FinalProcessAssgrp {

    /** The values chosen for one dimension; text dimensions are looked up in gl_assist_txt. */
    public static class FlexValues {
        private final boolean text;
        private final Set<Object> values = new HashSet<>();

        FlexValues(boolean text) {
            this.text = text;
        }

        public boolean isText() {
            return text;
        }

        public Set<Object> getValues() {
            return values;
        }
    }

    private final Map<String, FlexValues> flex2values = new LinkedHashMap<>();
    /** A JSON combination must match a group with exactly these dimensions. */
    private boolean exact;

    /** Null when no dimension is set. */
    public static FinalProcessAssgrp create(DynamicObjectCollection entries) {
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        FinalProcessAssgrp assgrp = new FinalProcessAssgrp();
        for (DynamicObject entry : entries) {
            DynamicObject type = entry.getDynamicObject("fieldname");
            if (type == null) {
                continue;
            }
            boolean text = "3".equals(type.getString("valuetype"));
            FlexValues values = new FlexValues(text);
            if (text) {
                String txt = entry.getString("txtval");
                if (txt != null && !txt.trim().isEmpty()) {
                    values.values.add(txt.trim());
                }
            } else {
                DynamicObjectCollection ids = entry.getDynamicObjectCollection("value");
                if (ids != null) {
                    for (DynamicObject id : ids) {
                        values.values.add(id.getLong("fbasedataid_id"));
                    }
                }
            }
            assgrp.flex2values.put(type.getString("flexfield"), values.values.isEmpty() ? null : values);
        }
        return assgrp;
    }

    /** One combination, flex field -> value (a text for text dimensions, else a base data id). */
    public static FinalProcessAssgrp create(String json) {
        FinalProcessAssgrp assgrp = new FinalProcessAssgrp();
        assgrp.exact = true;
        JSONObject values = json == null ? new JSONObject() : JSONObject.parseObject(json);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            // base data values are ids (numbers); text values are strings
            FlexValues flexValues = new FlexValues(!(value instanceof Number));
            flexValues.values.add(flexValues.text ? value : Long.valueOf(value.toString()));
            assgrp.flex2values.put(entry.getKey(), flexValues);
        }
        return assgrp;
    }

    public Map<String, FlexValues> getFlex2values() {
        return flex2values;
    }

    /**
     * Groups holding, for every dimension with values, one of those values (dimensions without values
     * are free); for a JSON combination only the groups with exactly its dimensions.
     */
    public Set<Long> getHgIds() {
        Set<Long> hgs = null;
        for (Map.Entry<String, FlexValues> entry : flex2values.entrySet()) {
            FlexValues values = entry.getValue();
            if (values == null) {
                continue;
            }
            Set<Long> match = new HashSet<>();
            QFilter filter = new QFilter("asstype", "=", entry.getKey()).and(new QFilter("assval", "in", values.values));
            try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), values.text ? "gl_assist_txt" : "gl_assist_bd",
                    "hg", filter.toArray(), null)) {
                for (Row row : ds) {
                    match.add(row.getLong("hg"));
                }
            }
            if (hgs == null) {
                hgs = match;
            } else {
                hgs.retainAll(match);
            }
        }
        if (hgs == null) {
            return new HashSet<>();
        }
        if (exact && !hgs.isEmpty()) {
            Map<Long, Integer> dims = new HashMap<>();
            for (String entity : new String[] { "gl_assist_bd", "gl_assist_txt" }) {
                try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), entity, "hg",
                        new QFilter("hg", "in", hgs).toArray(), null)) {
                    for (Row row : ds) {
                        dims.merge(row.getLong("hg"), 1, Integer::sum);
                    }
                }
            }
            hgs.removeIf(hg -> dims.getOrDefault(hg, 0) != flex2values.size());
        }
        return hgs;
    }

    /** The matching groups as a data set of one column "hg". */
    public DataSet getHgIdSet() {
        Set<Long> hgs = getHgIds();
        if (hgs.isEmpty()) {
            hgs.add(-1L);
        }
        return QueryServiceHelper.queryDataSet(getClass().getName(), "gl_assist_bd", "hg",
                new QFilter("hg", "in", hgs).toArray(), null)
                .union(QueryServiceHelper.queryDataSet(getClass().getName(), "gl_assist_txt", "hg",
                        new QFilter("hg", "in", hgs).toArray(), null))
                .distinct();
    }
}
