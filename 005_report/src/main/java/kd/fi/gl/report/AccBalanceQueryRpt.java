/*
 * Fetches the account balance report data and shapes its columns. query builds a MulOrgQPRpt from
 * the filter when none was passed in, runs the parallel balance query and reshapes the rows for
 * the organization tree when asked. It then adds a namectrldate column from the end period's end
 * date. getColumns relies on the same qpRpt, so with the no-argument constructor it needs query to
 * have run first. It adjusts hyperlinks, adds organization columns in tree mode and inserts common
 * assistant columns decoded from a JSON custom parameter.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.report.accbalance.AccBalParallelQuery;
import kd.fi.gl.report.accbalance.treelist.TreeReportHelper;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.report.subsidiary.SubsidiaryReportDatasetBuilder;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.DateUtils;

/**
 * 账簿余额表的取数
 */

public class AccBalanceQueryRpt extends AbstractReportListDataPlugin {
    private static final Log logger = LogFactory.getLog(AccBalanceQueryRpt.class);
    /**
     * Shared by query and getColumns; null until query creates it or the one-argument constructor
     * sets it.
     */
    private MulOrgQPRpt qpRpt;

    public AccBalanceQueryRpt() {}

    public AccBalanceQueryRpt(MulOrgQPRpt qpRpt) {
        this.qpRpt = qpRpt;
    }

    public DataSet query(ReportQueryParam param, Object o) {
        try {
            // Created only once per instance, so later calls reuse the parameters from the first
            // filter.
            if (this.qpRpt == null) {
                this.qpRpt = new MulOrgQPRpt(param.getFilter(), "gl_rpt_accountbalance");
            }

            DataSet rawDs = (new AccBalParallelQuery(this.qpRpt)).execute();
            if (DebugTrace.enable()) {
                DataSetHelper.logDataSet("accbalance original data", rawDs);
            }

            // A null setting leaves the rows without tree fields. "1" rebuilds them into a summed
            // organization tree. Any other value adds pid '0', a row id and isgroupnode false, so
            // every row becomes a top-level leaf.
            if (Objects.nonNull(this.qpRpt.getShowOrgTree())) {
                long start = System.currentTimeMillis();
                if (Objects.equals(this.qpRpt.getShowOrgTree(), "1")) {
                    rawDs = TreeReportHelper.rebuildDataBySumUpView(rawDs, this.qpRpt);
                } else {
                    rawDs = rawDs.addFields(new String[]{"'0'", TreeReportHelper.getRowidExpr(rawDs), "false"}, new String[]{"pid", "rowid", "isgroupnode"});
                }

                logger.info("rebulddataset finished,cost:{}ms", System.currentTimeMillis() - start);
                if (DebugTrace.enable()) {
                    DataSetHelper.logDataSet("accbalance tree data", rawDs);
                }
            }

            // The map is built for the end period alone, so the lookup below finds that period;
            // its end date becomes namectrldate.
            Map<Long, SubsidiaryPeriod> periodMap = SubsidiaryReportDatasetBuilder.initPeriodMap(this.qpRpt.getEndPeriod(), this.qpRpt.getEndPeriod());
            Date nameCtrlDate = ((SubsidiaryPeriod)periodMap.get(this.qpRpt.getEndPeriod())).getEnddate();
            rawDs = rawDs.addField(DateUtils.getYearMonthDayFuncStr(nameCtrlDate), "namectrldate");
            return rawDs;
        } catch (Exception e) {
            logger.error("accbalance query report failed", e);
            throw new KDBizException(e, GLErrorCode.SYS_ERR, new Object[0]);
        }
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        List<AbstractReportColumn> reportCols = (new AccBalanceHelper(this.qpRpt)).getReportColumn(columns);
        // Only top-level ReportColumn instances are mapped, so columns nested in groups are not
        // found. When a field key repeats, the first column wins.
        Map<String, ReportColumn> columnMap = (Map)reportCols.stream().filter((x) -> {
            return x instanceof ReportColumn;
        }).map(ReportColumn.class::cast).collect(Collectors.toMap(ReportColumn::getFieldKey, (column) -> {
            return column;
        }, (original, current) -> {
            return original;
        }));
        ReportColumn accountNumberColumn = (ReportColumn)columnMap.get("number");
        if (Objects.nonNull(accountNumberColumn)) {
            // The account number links by default; tree mode below switches this off along with
            // the currency link.
            accountNumberColumn.setHyperlink(true);
        }

        if (this.qpRpt.isShowOrgTree()) {
            if (Objects.nonNull(accountNumberColumn)) {
                accountNumberColumn.setHyperlink(false);
            }

            ReportColumn currencyIdColumn = (ReportColumn)columnMap.get("currencyid");
            if (Objects.nonNull(currencyIdColumn)) {
                currencyIdColumn.setHyperlink(false);
            }

            ReportColumn orgnameColumn = new ReportColumn();
            orgnameColumn.setHyperlink(true);
            orgnameColumn.setFreeze(true);
            orgnameColumn.setHide(false);
            orgnameColumn.setFieldKey("orgname");
            orgnameColumn.setCaption(new LocaleString(ResManager.loadKDString("核算组织", "AssistBalHelper_4", "fi-gl-report", new Object[0])));
            orgnameColumn.setFieldType("text");
            // The visible, frozen organization name column goes in at index 3, which needs at
            // least three columns already in the list or add throws. A hidden forgname column goes
            // at the end, and orgid is hidden.
            reportCols.add(3, orgnameColumn);
            ReportColumn forgnameColumn = new ReportColumn();
            forgnameColumn.setHide(true);
            forgnameColumn.setFieldKey("forgname");
            forgnameColumn.setCaption(new LocaleString(ResManager.loadKDString("核算组织", "AssistBalHelper_4", "fi-gl-report", new Object[0])));
            forgnameColumn.setFieldType("text");
            reportCols.add(forgnameColumn);
            ReportColumn orgIdColumn = (ReportColumn)columnMap.get("orgid");
            if (Objects.nonNull(orgIdColumn)) {
                orgIdColumn.setHide(true);
            }
        }

        // AccBalanceHelper.getReportColumn appends to its argument and returns it, so columns and
        // reportCols are the same list and the assistant columns end up in the returned list.
        this.createComAssistColumns(columns);
        return reportCols;
    }

    private void createComAssistColumns(List<AbstractReportColumn> columns) {
        FilterInfo filter = this.qpRpt.getFilterInfo();
        // Without a filter the assistant columns are always considered; with one, only when
        // showcomassist is true.
        if (filter == null || filter.getBoolean("showcomassist")) {
            String comAssistValsListStr = (String)this.qpRpt.getCustomParam("ComAssistEntityListStr");
            if (comAssistValsListStr != null) {
                List<AbstractReportColumn> comAssistColumns = new ArrayList(8);
                // Each JSON entry is read by position: field key at 0, entity id at 1 and a
                // locale-to-name map at 2.
                List<List<Object>> comAssistList = (List)SerializationUtils.fromJsonString(comAssistValsListStr, List.class);
                if (!comAssistList.isEmpty()) {
                    for(int i = 0; i < comAssistList.size(); ++i) {
                        List<Object> tuplMap = (List)comAssistList.get(i);
                        String comFieldKey = (String)tuplMap.get(0);
                        String entityId = (String)tuplMap.get(1);
                        LocaleString nameLocal = new LocaleString();
                        // Every locale entry is copied into the LocaleString so the caption keeps
                        // all its translations.
                        LinkedHashMap<String, String> nameMap = (LinkedHashMap)tuplMap.get(2);
                        Iterator<Entry<String, String>> nameIterator = nameMap.entrySet().iterator();

                        while(nameIterator.hasNext()) {
                            Entry<String, String> map = nameIterator.next();
                            String key = map.getKey();
                            String val = map.getValue();
                            nameLocal.setItem(key, val);
                        }

                        comAssistColumns.add(this.createComAssist(comFieldKey, entityId, nameLocal));
                    }
                }

                if (!comAssistColumns.isEmpty()) {
                    // 插入到核算组织列之后
                    int index = 0;
                    Iterator<AbstractReportColumn> columnIterator = columns.iterator();

                    while(columnIterator.hasNext()) {
                        AbstractReportColumn x = columnIterator.next();
                        ++index;
                        if (x instanceof ReportColumn) {
                            String fieldKey = ((ReportColumn)x).getFieldKey();
                            if ("org".equals(fieldKey) || "orgid".equals(fieldKey)) {
                                break;
                            }
                        }
                    }

                    // Inserting in reverse at a fixed index keeps the decoded order: adding C,
                    // then B, then A at index 3 leaves A, B, C.
                    for(int i = comAssistColumns.size() - 1; i >= 0; --i) {
                        columns.add(index, comAssistColumns.get(i));
                    }

                }
            }
        }
    }

    private ReportColumn createComAssist(String fieldKey, String entityId, LocaleString nameLocal) {
        String columnType = "basedata";
        // For the gl_rpt_accbalance_qing entity the column is plain text instead of basedata.
        if (Objects.equals(this.qpRpt.getEntityId(), "gl_rpt_accbalance_qing")) {
            columnType = "text";
        }

        ReportColumn reportColumn = ReportHelper.createColumn(nameLocal, fieldKey, columnType);
        reportColumn.setEntityId(entityId);
        return reportColumn;
    }

    public MulOrgQPRpt getQpRpt() {
        return this.qpRpt;
    }
}
