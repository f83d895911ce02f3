/*
 * Supports drill-through from the general-ledger balance light-analysis view to the subledger and
 * subsidiary ledger reports. addIdField gives each balance row a composite key made of its org,
 * account, assgrp, currency and measureunit values joined by '-'. getLinkageInfo registers the two
 * target reports with that key column as their primary key. When a drill is fired, fireLinkageInfo
 * splits the received keys back into per-dimension ids with convertToMap and passes the org,
 * account, currency and assgrp ids to the matching navigation builder. UNIQUE_KEYS fixes the
 * segment order that both the key expression and the parser depend on.
 */
package kd.fi.gl.report.qing.util;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.qing.QingLinkageInfo;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportView;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.DebugTraceHelper;
import kd.fi.gl.report.NavToAssRpt;
import kd.fi.gl.report.NavToSubLedgerRpt;

/**
 * 总账余额轻分析的联查下钻帮助类
 */

public class QingBalanceLinkUtils {

    /**
     * Column name of the composite row key, also used as the primary key of every linkage entry.
     */
    public static final String UNIQUE_ID = "AccBalQingDataProvider_id";

    /**
     * 分录唯一标识key，仅支持按此字段顺序进行拼接 <br>
     * 必须组成{@link this#convertToMap(List)}的转换前提，顺序与键一一对应
     */
    private static final List<String> UNIQUE_KEYS = ImmutableList.of("org", "account", "assgrp", "currency", "measureunit");

    /**
     * 仅包含明细账、辅助明细账报表，作为联查下钻的目标报表ID
     */
    public static List<QingLinkageInfo> getLinkageInfo(String pageId, String ctrKey) {
        // Builds one linkage entry per target report; the form key is a JSON object with the gl
        // app id, report id, system marker and the caller's control key, serialized in insertion
        // order because the map is linked.
        List<QingLinkageInfo> result = new ArrayList<>(2);
        final String[] linkReport = {"gl_rpt_subledger", "gl_rpt_subsidiaryledger"};
        for (String reportId : linkReport) {
            QingLinkageInfo info = new QingLinkageInfo();
            Map<String, String> formKey = new LinkedHashMap<>(4);
            formKey.put("AppId", AppMetadataCache.getAppInfo("gl").getId());
            formKey.put("FormId", reportId);
            formKey.put("System", "IERP");
            formKey.put("CtrKey", ctrKey);
            info.setFormKey(JSONObject.toJSONString(formKey));

            info.setFormDisplayName(EntityMetadataCache.getDataEntityType(reportId).getDisplayName().toString());
            info.setFormPrimaryKey(UNIQUE_ID);
            result.add(info);
        }
        return result;
    }

    /**
     * 执行联查下钻事件
     * @param ids 联查的组织Id、科目Id、辅助等Id集合
     * @param pageId 上下文视图页面ID
     * @param formId 下钻目标报表ID
     * @param appId  上下文视图所属应用ID
     */
    public static void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        DebugTraceHelper.logInfo("AccBalQingDataProvider#fireLinkageInfo is invoked, linkids:{}", ids);
        // The view is looked up by page id in the current session and cast to ReportView, so the
        // page must host a report.
        ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId);
        ReportQueryParam queryParam = view.getQueryParam();
        FilterInfo filterInfo = queryParam.getFilter();
        // 转换查询的Id并拆分
        Multimap<String, Long> multimap = convertToMap(ids);
        // 组织：未带组织时取过滤条件中的组织
        boolean isSingleLeafQuery = CollectionUtils.isEmpty(multimap.get("org"));
        List<Long> linkageOrgs = isSingleLeafQuery ?
                filterInfo.getDynamicObjectCollection("orgs").stream()
                .map(dyn -> dyn.getLong("id"))
                .collect(Collectors.toList()) :
                new ArrayList<>(multimap.get("org"));
        // 科目
        Collection<Long> accountIds = multimap.get("account");
        // 辅助
        Collection<Long> assgrpIds = multimap.get("assgrp");
        // 币别
        Collection<Long> currencyIds = multimap.get("currency");
        // Only a single distinct currency is passed through; none or several yield 0L. Example:
        // keys 1-2-3-7- and 1-2-4-7- collapse to the set {7}, so currencyId is 7.
        Long currencyId = currencyIds.size() == 1 ? currencyIds.iterator().next() : 0L;

        // 不同下钻目标报表进行不同交互的联查处理
        switch (formId) {
            case "gl_rpt_subledger": // 明细账
                new NavToSubLedgerRpt.SLBuilder(queryParam, view)
                        .orgIds(linkageOrgs)
                        .accountIds(accountIds)
                        .currencyId(currencyId)
                        .build()
                        .apply();
                break;
            case "gl_rpt_subsidiaryledger": // 辅助明细账
                // 校验是否存在核算维度的数据行
                if (CollectionUtils.isEmpty(assgrpIds) || assgrpIds.stream().allMatch(assgrpId -> assgrpId == 0L)) {
                    view.showTipNotification(ResManager.loadKDString("数据行不存在核算维度，无法联查辅助明细账。", "QingBalanceLinkUtils_0", "fi-gl-report"));
                    break;
                }
                new NavToAssRpt.Builder(queryParam, view)
                        .orgIds(linkageOrgs)
                        .accountIds(accountIds)
                        .currencyId(currencyId)
                        .assgrpIds(assgrpIds)
                        .navKey(linkageOrgs.size() == 1 ? "gl_rpt_subsidiaryledger" : "t_rpt_aux_subledger")
                        .build()
                        .apply();
                break;
        }
    }

    /**
     * Adds the composite key column computed per row; the dataset's own field names decide which
     * segments carry real values.
     */
    public static DataSet addIdField(DataSet dataSet) {
        Set<String> fieldNames = ImmutableSet.copyOf(dataSet.getRowMeta().getFieldNames());
        String expr = buildIdExpr(fieldNames);
        return dataSet.addField(expr, UNIQUE_ID);
    }

    private static String buildIdExpr(Set<String> fieldNames) {
        // Segments are joined in UNIQUE_KEYS order and a missing field contributes '', so the key
        // always has five segments. Example: with org, account and currency present the expression
        // is CAST(org AS STRING) + '-' + CAST(account AS STRING) + '-' + '' + '-' + CAST(currency
        // AS STRING) + '-' + '', giving values like 100-101--103-.
        StringJoiner joiner = new StringJoiner(" + '-' + ");
        for (String uniqueKey : UNIQUE_KEYS) {
            joiner.add(castToStringExprOrEmpty(uniqueKey, fieldNames));
        }
        return joiner.toString();
    }

    private static String castToStringExprOrEmpty(String field, Set<String> fieldNames) {
        return fieldNames.contains(field) ? String.format("CAST(%s AS STRING)", field) : "''";
    }

    /**
     * 将类似 [100-101-102-103] 的id转换为可用的相应维度的Id集合
     * 必须由 - 连接符切分为组
     */
    private static Multimap<String, Long> convertToMap(List<String> ids) {
        return ids.stream().collect(Collector.of(HashMultimap::create,
                (map, id) -> {
                    // The Integer.MAX_VALUE limit keeps trailing empty segments, so 100-101--103-
                    // splits into five parts, not four, and index 4 exists. A key with fewer than
                    // five segments throws ArrayIndexOutOfBoundsException; a non-numeric segment
                    // throws NumberFormatException.
                    String[] idArray = id.split("-", Integer.MAX_VALUE);
                    for (int i=0; i < UNIQUE_KEYS.size(); i++) {
                        // Empty segments are skipped, so an absent dimension leaves no entry;
                        // HashMultimap drops duplicate ids under the same key.
                        if(StringUtils.isNotEmpty(idArray[i])) {
                            map.put(UNIQUE_KEYS.get(i), Long.parseLong(idArray[i]));
                        }
                    }
                },
                (m1, m2) -> { m1.putAll(m2); return m1; }));
    }
}
