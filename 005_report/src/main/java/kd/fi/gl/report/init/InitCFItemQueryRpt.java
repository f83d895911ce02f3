/*
 * Builds the cash flow initial-balance report for one organization and book type. query turns the
 * report filter into a cash flow query parameter and runs a parallel query over the initial cash
 * flow entity, or returns an empty data set with the cash flow item columns when no account book
 * matches. getColumns adds one base-data column per common assist source configured for the
 * organization and book type, placed from the third column onward.
 */
package kd.fi.gl.report.init;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.report.CashFlowQueryParam;
import kd.fi.gl.report.InitCashFlowQueryParam;
import kd.fi.gl.report.OrgType;
import kd.fi.gl.report.cashflow.CashFlowParallelQuery;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;

public class InitCFItemQueryRpt extends AbstractReportListDataPlugin{
    /**
     * Returns the parallel query result whenever getCFParam finds an account book; the paramObject
     * argument is not used.
     */
    public DataSet query(ReportQueryParam reportQueryParam, Object paramObject) {
        CashFlowQueryParam queryParam = getCFParam(reportQueryParam);
        if(queryParam != null)
            return new CashFlowParallelQuery(queryParam).execute();

        // no account book: return an empty data set with the item columns
        String select = "id,number,name,level,isleaf,type,parent,direction,isdealactivity,"+
                "isexchangerate,isprefit";
        // The filter 1 != 1 can never match, so this yields zero rows but keeps the cash flow item
        // column layout.
        return QueryServiceHelper.queryDataSet(getClass().getName(), "gl_cashflowitem",
                select, new QFilter[] {new QFilter("1","!=","1",true)},null);
    }

    /**
     * Returns null only when no gl_accountbook row matches the organization and the resolved book
     * type; otherwise it returns a fully populated InitCashFlowQueryParam.
     */
    private CashFlowQueryParam getCFParam(ReportQueryParam param) {
        InitCashFlowQueryParam qParam = new InitCashFlowQueryParam();
        FilterInfo filter = param.getFilter();
        long orgId = filter.getLong("org.id");
        Set<Long> orgIdSet = new HashSet<>();
        orgIdSet.add(orgId);
        qParam.setPorg(orgId);
        // Only the selected organization is queried, so the child-organization set holds that
        // single id.
        qParam.setFilteredChildOrg(orgIdSet);
        // fall back to the default book type of the accounting system
        long bookTypeId = filter.getLong("booktype.id");
        // A zero id means the filter has no book type; if the accounting system has no default
        // book either, it stays 0 and is used as is in the book lookup below.
        if(bookTypeId == 0) {
            AccountBookInfo defaultBookFromAccSys = AccSysUtil.getDefaultBookFromAccSys(orgId);
            if(defaultBookFromAccSys != null){
                bookTypeId = defaultBookFromAccSys.getBookTypeId();
            }
        }
        qParam.setBookType(bookTypeId);
        QFilter[] qf = new QFilter[]{
                new QFilter("org", "=", orgId),
                new QFilter("bookstype", "=", qParam.getBookType())};
        DynamicObject book = BusinessDataServiceHelper.loadSingle("gl_accountbook",
                "accounttable,basecurrency,curperiod,startperiod,cashinitperiod", qf);

        if(book != null){
            qParam.setAccountTable(book.getLong("accounttable.id"));
            qParam.setCurrency(book.getLong("basecurrency.id"));
            int itemMaxLevel = GLUtil.getCFItemMaxLevel(orgId);
            qParam.setItemLevel(itemMaxLevel);
            // use the cash flow init period, or the current period if none is set
            long curperiod = book.getLong("curperiod.id");
            long cashinitperiod = book.getLong("cashinitperiod.id");
            if(cashinitperiod == 0){
                cashinitperiod = curperiod;
            }
            // Start and end are the same period, so the query covers exactly one period: the cash
            // flow init period or, failing that, the current one.
            qParam.setQueryByPeriod(true);
            qParam.setStartPeriod(cashinitperiod);
            qParam.setEndPeriod(cashinitperiod);
            qParam.setOrgType(OrgType.ENTITY);
            qParam.setEntityId("gl_initcashflow");
            qParam.setShowAssist(true);
            qParam.setQueryFromInit(true);
            qParam.setShowComassist(true);

            // For the source at position i (from 1), the filter value comassisti.id becomes a
            // one-element id set; for example, two sources give entries comassist1 and comassist2.
            List<String> comAssistValSource = CommonAssistUtil.getComAssistValSource(orgId, qParam.getBookType());
            for (int i = 1; i <= comAssistValSource.size(); i++) {
                String comassistKey = "comassist" + i;
                Set<Long> ids = new HashSet<>();
                ids.add(filter.getLong(comassistKey + ".id"));
                qParam.getComAssistValsList().add(new Tuple2(comassistKey, ids));
            }
        } else {
            return null;
        }
        return qParam;
    }

    /**
     * Both org.id and booktype.id filter items are needed, since their values are unboxed with
     * longValue when building the captions below.
     */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {

        List<AbstractReportColumn> cols = super.getColumns(columns);

        Long org = null;
        Long booksType = null;

        FilterInfo filterInfo = this.getQueryParam().getFilter();
        List<FilterItemInfo> filterItems = filterInfo.getFilterItems();
        for (FilterItemInfo item : filterItems) {
            String propName = item.getPropName();
            if ("org.id".equals(propName)) {
                org = (Long) item.getValue();
            }else if ("booktype.id".equals(propName)) {
                booksType = (Long) item.getValue();
            }
        }

        List<String> comassist = CommonAssistUtil.getComAssistValSource(org, booksType);

        // insert one column per common assist dimension, starting at position 2
        int i = 1;
        int index = 2;
        for (String field : comassist) {
            String entity = "";
            // For sources starting with bos_assistantdata_detail only the text before the first
            // hyphen becomes the entity id; any other source is used whole.
            if (field.startsWith("bos_assistantdata_detail")){
                String[] parts = field.split("-");
                entity = parts[0];
            }else{
                entity = field;
            }
            ReportColumn column = new ReportColumn();
            column.setCaption(
                    new LocaleString(
                            CommonAssistUtil.getComAssistEntityName(org.longValue(), booksType.longValue(), field)));
            column.setEntityId(entity);
            column.setFieldKey(CommonAssistUtil.getComassistField(i++));
            column.setFieldType("basedata");
            // index grows after each insert, so sources keep their order: three sources land at
            // positions 2, 3 and 4, shifting the original columns from position 2 onward to the
            // right.
            cols.add(index++, column);
        }
        return cols;
    }

}
