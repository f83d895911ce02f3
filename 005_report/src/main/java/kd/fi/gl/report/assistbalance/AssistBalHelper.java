/*
 * Builds the column layout of the assist balance report on top of ReportHelper. getReportColumn
 * takes the caller's column list and drops its orgid column. It then adds, in order, tree columns
 * for a parent-child assist type, the assist item columns, account number and name, currency,
 * optional org and measure unit columns, and five amount groups: year-opening balance, opening
 * balance, current-period amount, year-to-date amount and closing balance. Which optional columns
 * appear depends on the query parameters in qParam. The caption getters build localized captions
 * from resource strings, and columnCreateHelper maps each group prefix to its caption and field
 * key.
 */
package kd.fi.gl.report.assistbalance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.OrgType;
import kd.fi.gl.report.ReportHelper;

import org.apache.commons.lang3.StringUtils;

class AssistBalHelper extends ReportHelper {
    private static final Log LOG = LogFactory.getLog(AssistBalHelper.class);
    private static final String MEASUREUNITNAME = "measureunitname";
    private static final String CURRENCYID = "currencyid";
    private static final String ACCOUNTNUMBER = "number";
    private static final String ACCOUNTNAME = "name";
    private static final String ORGID = "orgid";
    private static final String BEGIN = "begin";
    private static final String NOW = "";
    private static final String YEAR = "year";
    private static final String END = "end";
    private static final String YEARBEGIN = "yearbegin";

    /**
     * Each caption getter loads its text from the fi-gl-report resources when called and wraps it
     * in a new LocaleString.
     */
    private static LocaleString getASS_NUMBER() {
        return new LocaleString(ResManager.loadKDString("项目编码", "AssistBalHelper_0", "fi-gl-report"));
    }

    private static LocaleString getACC_NUMBER() {
        return new LocaleString(ResManager.loadKDString("科目编码", "AssistBalHelper_1", "fi-gl-report"));
    }

    private static LocaleString getACC_NAME() {
        return new LocaleString(ResManager.loadKDString("科目名称", "AssistBalHelper_2", "fi-gl-report"));
    }

    private static LocaleString getCURRENCY() {
        return new LocaleString(ResManager.loadKDString("币别", "AssistBalHelper_3", "fi-gl-report"));
    }

    private static LocaleString getORG() {
        return new LocaleString(ResManager.loadKDString("核算组织", "AssistBalHelper_4", "fi-gl-report"));
    }

    private static LocaleString getBALANCE_BEGIN() {
        return new LocaleString(ResManager.loadKDString("期初余额", "AssistBalHelper_5", "fi-gl-report"));
    }

    private static LocaleString getAMOUNT_NOW() {
        return new LocaleString(ResManager.loadKDString("本期发生额", "AssistBalHelper_6", "fi-gl-report"));
    }

    private static LocaleString getAMOUNT_YEAR() {
        return new LocaleString(ResManager.loadKDString("本年累计", "AssistBalHelper_7", "fi-gl-report"));
    }

    private static LocaleString getBALANCE_END() {
        return new LocaleString(ResManager.loadKDString("期末余额", "AssistBalHelper_8", "fi-gl-report"));
    }

    private static LocaleString getUNIT() {
        return new LocaleString(ResManager.loadKDString("计量单位", "AssistBalHelper_9", "fi-gl-report"));
    }

    private static LocaleString getYearBalanceBegin() {
        return new LocaleString(ResManager.loadKDString("年初余额", "AssistBalHelper_10", "fi-gl-report"));
    }

    public AssistBalHelper(MulOrgQPRpt param) {
        super(param);
    }

    @SuppressWarnings("unchecked")
    public List<AbstractReportColumn> getReportColumn(List<AbstractReportColumn> columns,
                                                      List<Tuple<String, String>> asstypeNames, String treeAlias) {
        List<AbstractReportColumn> list = new ArrayList<>(16);
        // The incoming orgid column is removed, so the only orgid column is the one added below
        // when the org column is shown.
        for (int i = 0; i < columns.size(); i++) {// 去掉已有的"orgid"列
            ReportColumn col = (ReportColumn) columns.get(i);
            if (ORGID.equals(col.getFieldKey())) {
                columns.remove(i);
            }
        }
        // 处理父子项目
        if (treeAlias != null) {
            // The i-th assist type is addressed as "assval" for i = 0 and as "assval" plus i
            // otherwise, for example "assval2" for i = 2. Only the type matching treeAlias gets
            // the frozen tree number and tree name columns, captioned from its type name.
            for (int i = 0; i < asstypeNames.size(); i++) {
                String assVal = i == 0 ? "assval" : "assval" + i;
                if (assVal.equals(treeAlias)) {
                    LocaleString captionNumber = new LocaleString(
                            String.format(ResManager.loadKDString("%s编码", "AssistBalHelper_11", "fi-gl-report"), asstypeNames.get(i).item1));
                    ReportColumn column = createColumn(captionNumber, "treenumber", "text");
                    column.setFreeze(true);
                    list.add(column);
                    LocaleString caption = new LocaleString(asstypeNames.get(i).item1);
                    column = createColumn(caption, "treename", "text");
                    column.setFreeze(true);
                    list.add(column);
                }
            }
            // The hidden integer columns treeleaf and treelevel carry tree data for each row
            // without displaying it.
            ReportColumn column = createColumn(getASS_NUMBER(), "treeleaf", "integer");
            column.setHide(true);
            list.add(column);
            column = createColumn(getASS_NUMBER(), "treelevel", "integer");
            column.setHide(true);
            list.add(column);
        }
        // 拼接核算项目
        list.addAll(buildAssColumn(asstypeNames, treeAlias));

        // The account number is frozen and hyperlinked.
        ReportColumn column = createColumn(getACC_NUMBER(), ACCOUNTNUMBER, "text");
        column.setFreeze(true);
        column.setHyperlink(true);
        list.add(column);

        column = createColumn(getACC_NAME(), ACCOUNTNAME, "text");
        column.setFreeze(true);
        list.add(column);
        // Combined-assist columns come from the custom parameter ComAssistEntityListStr. It is a
        // JSON list whose entries are [field key, entity id, map of locale to name], and nothing
        // is added when that string is blank.
        if (!qParam.getComAssistValsList().isEmpty()) {
            // 按自定义参数中的组合辅助核算配置添加对应的基础资料列
            String comAssistValsListStr = (String) qParam.getCustomParam("ComAssistEntityListStr");
            if (!StringUtils.isBlank(comAssistValsListStr)) {
                List<List<Object>> comAssistList = (List<List<Object>>) (List<?>) SerializationUtils
                        .fromJsonString(comAssistValsListStr, List.class);
                for (List<Object> fieldList : comAssistList) {
                    String comFieldKey = (String) fieldList.get(0);
                    String entityId = (String) fieldList.get(1);
                    LocaleString nameLocal = new LocaleString();
                    LinkedHashMap<String, String> nameMap = (LinkedHashMap<String, String>) fieldList.get(2);
                    // Each locale/name pair becomes one item of the column caption.
                    for (Map.Entry<String, String> map : nameMap.entrySet()) {
                        String key = map.getKey();
                        String val = map.getValue();
                        nameLocal.setItem(key, val);
                    }
                    // These columns go straight into columns rather than list, so in the result
                    // they sit ahead of every column built in list, including the account columns.
                    columns.add(createComAssist(comFieldKey, entityId, nameLocal));
                }
            }

        }

        // Currency is hidden unless all currencies are queried. When shown, it is hyperlinked only
        // for the ENTITY org type.
        column = createColumn(getCURRENCY(), CURRENCYID, "basedata");
        column.setEntityId("bd_currency");
        column.setHide(true);
        column.setFreeze(true);
        if (this.qParam.isAllCurrency()) {
            column.setHide(false);
            if (qParam.getOrgType() == OrgType.ENTITY) {
                column.setHyperlink(true);
            }
        }
        list.add(column);

        // The org column appears only for non-ENTITY org types with showOrg set, and in that case
        // it is hyperlinked.
        if (qParam.getOrgType() != OrgType.ENTITY && qParam.isShowOrg()) {
            column = createColumn(getORG(), ORGID, "basedata");
            column.setEntityId("t_org_org");
            column.setDisplayProp("name");
            if (qParam.getOrgType() != OrgType.ENTITY) {
                column.setHyperlink(true);
            }
            column.setFreeze(true);
            list.add(column);
        }

        if (this.qParam.isShowQty()) {
            ReportColumn unitColumn = createColumn(getUNIT(), MEASUREUNITNAME, "text");
            unitColumn.setFreeze(true);
            list.add(unitColumn);
        }

        // The amount groups are appended in this fixed order, which becomes their display order.
        list.add(this.columnCreateHelper(YEARBEGIN));
        list.add(this.columnCreateHelper(BEGIN));
        list.add(this.columnCreateHelper(NOW));
        list.add(this.columnCreateHelper(YEAR));
        list.add(this.columnCreateHelper(END));
        // The caller's list is changed in place and is also the returned list.
        columns.addAll(list);

        if (DebugTrace.enable()) {
            LOG.info("assist_balance report_columns_info as:" + StringUtils.join(columns));
        }
        return columns;
    }

    private ReportColumn createComAssist(String fieldKey, String entityId, LocaleString nameLocal) {
        ReportColumn reportColumn = createColumn(nameLocal, fieldKey, "basedata");
        reportColumn.setEntityId(entityId);
        return reportColumn;
    }

    private AbstractReportColumn columnCreateHelper(String prefix) {
        ReportColumnGroup group = new ReportColumnGroup();
        // Prefixes are matched in turn. END is matched with startsWith, so a prefix that starts
        // with "end" and matched nothing earlier gets the closing balance caption and the endGroup
        // key. A prefix that matches nothing gets null for both.
        group.setCaption(prefix.equals(YEARBEGIN) ? getYearBalanceBegin()
                : prefix.equals(BEGIN) ? getBALANCE_BEGIN()
                : prefix.equals(NOW) ? getAMOUNT_NOW()
                : prefix.equals(YEAR) ? getAMOUNT_YEAR()
                : prefix.startsWith(END) ? getBALANCE_END()
                : null);
        group.setFieldKey(prefix.equals(YEARBEGIN) ? "yearBeginGroup"
                : prefix.equals(BEGIN) ? "beginGroup"
                : prefix.equals(NOW) ? "amountGroup"
                : prefix.equals(YEAR) ? "yearGroup"
                : prefix.startsWith(END) ? "endGroup"
                : null);
        return getColumnGroup(group, prefix);
    }

}
