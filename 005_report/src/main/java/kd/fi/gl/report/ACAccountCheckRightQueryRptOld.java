/*
 * Builds the detail rows of a general-ledger account check report for one selected row (`obj`),
 * covering the chosen period range. `preInit` runs first and fills the shared state that every
 * later step reads: the narrowed `filterInfo`, the base currency id, the period list and
 * `assTypeSel`, the assist-dimension columns that `addAssType` prepends to most column lists.
 * Balances and vouchers are then queried through dynamic ORM types that carry those assist
 * columns. The balances give opening rows, and the voucher entries give detail rows. Both go to
 * `setGroupData`, which adds period totals and year totals and computes running balances with
 * `PreRowValue`. Each row is tagged by `rowtype`: 0 is the year-to-start seed, 1 is opening, 2 is
 * detail, 3 is the period total and 4 is the year total.
 */
package kd.fi.gl.report;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.model.Context;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.util.TimerFactory;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.model.schema.VoucherTypeSchema;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.report.subsidiary.AssistBalanceQuery;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SubsiDiaryHelper;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 科目核对报表
 */
public class ACAccountCheckRightQueryRptOld {
	
	/**
	 * Keys for reading the period range out of `FilterInfo`. `startperiod` and `endperiod` hold
	 * period ids, not dates.
	 */
	private static final String startPeriod = "startperiod";

    private static final String endPeriod = "endperiod";

    /**
     * Filter key for the selected accounts in `filterVoucher`. Other methods read a single account
     * through the key `account + 1`.
     */
    private static final String account = "account";

    private static final String billStatus = "billstatus";

    /**
     * Neither `assistDb` nor `acctKey` is a filter key. `acctKey` is the account entity queried in
     * `acctMasterIDToID`.
     */
    private static final String assistDb = "gl_assist_bd";

    private static final String acctKey = "bd_accountview";

    /**
     * Keys for the date range. Voucher queries compare these dates against `bookeddate`.
     */
    private static final String startDate="daterange_startdate";
    private static final String endDate="daterange_enddate";
    private static final String bookeddate ="bookeddate";
    private static final String booktype = "booktype";

    //本位币ID
    private long currLocal=0;

    /**
     * Set by `preInit` from `SubsiDiaryHelper.isExport` and exposed through `isExport()`.
     */
    private boolean isExport=false;

    //被选中辅助核算类型
    private List<String> assTypeSel = new ArrayList<>();

    //往来核销记录中的币别
    private Set<Object> currencyid = new HashSet<>();

    /**
     * Supplied by the constructor. `obj` is the report row being expanded; `preInit` casts it to
     * `DynamicObject`, and `query()` returns an empty result when it is null.
     */
    private ReportQueryParam param;
	private Object obj;
	/**
	 * Receives the `voucherfilter` and `isbasecurrency` entries when the voucher detail is cut at
	 * `voucherDisplayLimit`.
	 */
	private Context context;
	
	/**
	 * Defaults to `name`. `preInit` replaces it with the account-name field chosen by the
	 * organization's system parameter, and `addAccountFields` selects that field as `accountname`.
	 */
	private String accountNameField="name";
	
    /**
     * Null until `preInit` assigns a clone of the request filter whose flex items are narrowed to
     * `obj`'s values. `querySubsiDiaryRight` declares its own local `filterInfo` from
     * `param.getFilter()`, but the helper methods read this field.
     */
    private FilterInfo filterInfo = null;
    /**
     * Periods from the start id to the end id, loaded in `preInit`. `addPeriodField` joins against
     * a `copy()` of it, so the stored dataset can be read more than once.
     */
    private DataSet queryPeriod;

    /**
     * Maximum number of voucher entry rows shown, taken from a system property and defaulting to
     * 100000. `queryVoucher` fetches limit + 1 rows, for example 100001, so a count above the
     * limit shows that more rows exist.
     */
    public final int voucherDisplayLimit = Integer.parseInt(AppHelper.getSystemProperty("fi.gl.report.acaccountcheck.voucherlimit", "100000"));
    /**
     * Number of voucher entry rows fetched before truncation, at most `voucherDisplayLimit + 1`.
     * It is set in `queryVoucher` and read through `getDetailSize()`.
     */
    private int detailSize;

    private static final Log logger = LogFactory.getLog(ACAccountCheckRightQueryRptOld.class);
    
	/**
	 * Only stores the arguments; no query runs until `query()` is called.
	 */
	public ACAccountCheckRightQueryRptOld(ReportQueryParam param, Object obj, Context context) {
		this.param = param;
		this.obj = obj;
		this.context = context;
	}

	/**
	 * Entry point. Any exception is logged with its stack trace and rethrown as `KDBizException`
	 * carrying `GLUtil`'s formatted message.
	 */
	public DataSet query() {

		try {

			if(obj==null) {
				// Without a row there is nothing to expand. Filtering `gl_voucher` on `id = 0`
				// returns a dataset that has an `id` column and no rows.
				QFilter filter = new QFilter("id", "=", 0L);
				return QueryServiceHelper.queryDataSet(getClass()+".query", "gl_voucher", "id", new QFilter[] {filter}, null);
			}else {
				return querySubsiDiaryRight(param,obj);
			}
			
			
		}
		catch (Exception e) {
            logger.error(e.getMessage(), e);
			throw new KDBizException(GLUtil.printError(e));
		}
        
    }

    /**
     * Runs the whole report pipeline: opening balances and assist values, the in-range voucher
     * entries, year-to-start totals, net voucher amounts between the previous period's end and the
     * start date, checkbox filtering, the opening rows, and the final merge in `setGroupData`.
     */
    private DataSet querySubsiDiaryRight(ReportQueryParam param, Object obj){

        //PERF-START
        PerformanceWatch watch = new PerformanceWatch(ACAccountCheckRightQueryRptOld.class, "ACAccountCheckRightQueryRpt_querySubsiDiaryRight", false);
        // The watch times each named stage between `start` and `stop`. `show()` is logged once at
        // the end, and early returns skip that log.
        watch.start("preInit");

        FilterInfo filterInfo = param.getFilter();
        // Must run before any helper call, because `queryBalanceAndAssist`, `queryVoucher` and
        // `filterVoucher` read `this.filterInfo`, `currLocal`, `queryPeriod` and `assTypeSel`, all
        // of which are set here.
        preInit(param,obj);
        // The same assist filter entries feed both the balance ORM type and the voucher ORM type,
        // so both queries are narrowed to the same assist values.
        Collection<FlexUtils.AssistFilterEntry> assistFilterEntries = ReciprocalUtils.buildAssistFilterInfo(filterInfo, obj);
        // In the triple, left is the dynamic entity type, middle holds the extra `QFilter`s and
        // right holds the extra assist select columns.
        Triple<MainEntityType, List<QFilter>, List<String>> balanceOrmInfos = FlexUtils.buildDynamicORMAssistOnBalance(assistFilterEntries, "gl_balance", true);
        //查询期初数据
        Tuple2<DataSet, DataSet> balanceAndAsistDS = queryBalanceAndAssist(balanceOrmInfos);
        DataSet balanceData =  balanceAndAsistDS.t1;
        DataSet assTypeData =  balanceAndAsistDS.t2;
        watch.stop();

        // One `assgrpid` per balance row, duplicates kept. These ids restrict the year balance
        // lookup below.
        List<Long> assIds = collectHgIdSet(balanceData);

        watch.start("queryVoucher_data");
        Triple<MainEntityType, List<QFilter>, List<String>> vchOrmInfo = FlexUtils.buildDynamicORMAssistOnVoucher(assistFilterEntries,true);
        //查询本期凭证数据
        DataSet queryVoucher = queryVoucher(filterInfo, vchOrmInfo);
        watch.stop();
        // Early exit. If no voucher entries fall in the range and the `beginlocal` values of all
        // balance rows sum to zero, an empty dataset is returned. For example, rows with 100 and
        // -100 sum to 0, so the result is empty even though balance rows exist.
        if(queryVoucher.copy().isEmpty()){
            BigDecimal beginlocal = BigDecimal.ZERO;
            Iterator<Row> iterator = balanceData.copy().iterator();
            while(iterator.hasNext()){
                Row next = iterator.next();
                beginlocal = beginlocal.add(next.getBigDecimal("beginlocal"));
            }
            if(beginlocal.compareTo(BigDecimal.ZERO) == 0){
                return DataSetHelper.createEmptyDataSet();
            }
        }

        //查询1：本期期间的上一期
        DynamicObject prePeriod = GLUtil.getPreviousPeriod(filterInfo.getLong(startPeriod));
        //本期所属会计年度,sql增加startperiod上一期来自的年度
        int preYear = 0;
        // When vouchers exist, `preYear` is the previous period's year. Otherwise `prePeriod`
        // switches to the start period itself, and that changes the end date used for the
        // pre-start voucher window below. `preYear` stays 0 when there is no previous period.
        if (prePeriod != null) {
            if(queryVoucher.copy().hasNext()){
                preYear = prePeriod.getInt("periodyear");
            }else{
                prePeriod = filterInfo.getDynamicObject(startPeriod);
                preYear = prePeriod.getInt("periodyear");
            }
        }
        //查询2：本期以前的合计
        //beginyear beginfor
        watch.start("queryBalanceAndAssist");

        String beginYearBalSel = "account.number accountnumber,account.dc dc,currency currencycolumn,measureunit,yeardebitfor yeardebitfor, yearcreditfor yearcreditfor, yeardebitlocal, yearcreditlocal, yeardebitqty, yearcreditqty, debitfor,debitlocal,debitqty,creditfor,creditlocal,creditqty, assgrp assgrpid";
        // Reads the balance of the start period alone. The next select subtracts that period's
        // movement from the year-to-date figures, leaving what accumulated before the start
        // period. For example, `yeardebitlocal` 500 minus `debitlocal` 120 gives 380.
        DataSet  beginYearBal = SubsiDiaryHelper.getBalance(filterInfo, beginYearBalSel, assIds, filterInfo.getLong(startPeriod), filterInfo.getLong(startPeriod));
        //年累计扣除起始期间的发生额
        beginYearBal = beginYearBal.select("accountnumber,dc,currencycolumn,measureunit,yeardebitfor-debitfor yeardebitfor, yearcreditfor-creditfor yearcreditfor, yeardebitlocal-debitlocal yeardebitlocal,yearcreditlocal-creditlocal yearcreditlocal, yeardebitqty-debitqty yeardebitqty, yearcreditqty-creditqty yearcreditqty, assgrpid");
        // The currency column is dropped and re-added as the `isBaseCur` expression, so in
        // base-currency mode every row carries the base currency id as a constant.
        List<String> beginYearBalCols = GLUtil.getDataSetCols(beginYearBal);
        beginYearBalCols.remove("currencycolumn");
        beginYearBalCols.add(isBaseCur(currLocal, "currencycolumn", filterInfo));
        beginYearBal = beginYearBal.select(beginYearBalCols.toArray(new String[0]));
        watch.stop();
        //查询3：开始日期之前、上一期结束日期之后的凭证发生额
        Date startD = (Date) filterInfo.getDate(startDate);
        // `endD` stays null when there is no previous period, and then the window below has no
        // lower bound.
        Date endD = null;
        if(prePeriod != null){
            endD = (Date) prePeriod.getDate("enddate");
        }
        // Vouchers booked before the start date and on or after the end date of `prePeriod`. Their
        // net amounts are added to the opening balance in `createBeginBalance`.
        QFilter fperiod = new QFilter(bookeddate, "<", startD);
        if(endD != null){
            fperiod.and(new QFilter(bookeddate, ">=", endD));
        }
        watch.start("voucherData");
        // `filterVoucher` also limits these rows to the period-id range, posted statuses,
        // organization, book type, accounts and currency.
        List<QFilter> filterVoucher = filterVoucher(filterInfo, fperiod);
        // The ORM's assist columns are selected with the amounts, so the group-by below can key on
        // them.
        String select = "entries.debitori debitfor,entries.creditori creditfor,entries.debitlocal debitlocal,entries.creditlocal creditlocal, entries.assgrp assgrpid, entries.currency currency, "+String.join(",",vchOrmInfo.getRight());
        filterVoucher.addAll(vchOrmInfo.getMiddle());
        ORM voucherOrm = ORM.create();
        voucherOrm.setDataEntityType("gl_voucher",vchOrmInfo.getLeft());
        DataSet voucherData = voucherOrm.queryDataSet(ACAccountCheckRightQueryRptOld.class.getName(),"gl_voucher", select, (QFilter[])filterVoucher.toArray(new QFilter[0]), null, -1);
        // The currency is re-expressed through `isBaseCur` here, so in base-currency mode all
        // entries group under the single base currency id.
        select = "debitfor, creditfor, debitlocal, creditlocal, assgrpid, "+isBaseCur(currLocal, "currency", filterInfo)+" , "+String.join(",",assTypeSel);
        voucherData = voucherData.select(select);
        // This list holds the group-by keys, not a sort order: the currency followed by each
        // assist column.
        List<String> orderBy = new ArrayList<>(6);
        orderBy.add("currency");
        assTypeSel.forEach(s->orderBy.add(s));
        voucherData = voucherData.groupBy(orderBy.toArray(new String[0])).sum("debitlocal").sum("creditlocal").sum("debitfor").sum("creditfor").finish();

        // Net movement per currency and assist combination. For example, debit 300 and credit 120
        // give `vchendlocal` 180.
        String voucherDataSel = "debitlocal - creditlocal vchendlocal, debitfor - creditfor vchendfor, currency, "+String.join(",",assTypeSel);
        voucherData = voucherData.select(voucherDataSel);
        // `preYear` becomes a constant `periodyear` column, so `GLUtil.getDataSetCols` can pick it
        // up together with the other columns.
        beginYearBal = beginYearBal.addField(preYear+"","periodyear");//创建这个字段就为了使用GLUtil.getDataSetCols直接全部列拉进来select
        watch.stop();

        //过滤
        List<DataSet> listDataSet = checkBoxFilter(filterInfo, queryVoucher, balanceData, beginYearBal);
        // `checkBoxFilter` returns its datasets in a fixed order: vouchers, balance, year balance.
        queryVoucher = listDataSet.get(0);
        balanceData = listDataSet.get(1);
        beginYearBal = listDataSet.get(2);
        //期末数据
        String balanceSelect = isBaseCur(currLocal, "currencycolumn", filterInfo) + ", accountnumber, measureunit, debitfor, creditfor,"
                + " debitlocal, creditlocal, endfor, beginlocal endlocal, endqty, assgrpid, " + String.join(",", assTypeSel);

        // `beginlocal` is aliased to `endlocal` here, and the balance query already aliased
        // `beginfor` and `beginqty` to `endfor` and `endqty`. The opening amounts therefore sit
        // under the `end*` names that the voucher rows also use.
        balanceData = balanceData.select(balanceSelect);

        //查询4：期间表
        DataSet periods = queryPeriod(filterInfo);

        watch.start("joinassTypeFields");

        // Assist value columns without the `hg` key. The right join keeps every year balance row
        // and attaches the assist values whose `hg` equals its `assgrpid`.
        List<String> assTypeFields = ReportUtils.getSetField(assTypeData);
        assTypeFields.remove("hg");
        beginYearBal = assTypeData.copy().join(beginYearBal,JoinType.RIGHT).on("hg","assgrpid")
                .select(assTypeFields.toArray(new String[0]),ReportUtils.getSetField(beginYearBal).toArray(new String[0]))
                .finish();
        watch.stop();


        //创建期初
        watch.start("createBeginBalance");
        //期初余额加上开始日期之前的凭证发生额
        DataSet begin = createBeginBalance(balanceData, queryVoucher,voucherData, assTypeFields);
        watch.stop();
        // `begin` is null only when neither the balance rows nor the voucher rows have any rows;
        // the balance data is then returned as it is.
        if(begin==null){
            return balanceData;
        }
        watch.start("setGroupData");
        //合并成一张表
        DataSet result=setGroupData(queryVoucher, currLocal, begin, beginYearBal,periods);
        watch.stop();
        String show = watch.show();
        logger.info("=====ACAccountCheckRightQueryRpt_querySubsiDiaryRight_show:{}=====",show);
        //END-PERF
        return result;
    }
    /**
     * Fetches the voucher entries whose booked date lies within the filter's start and end dates.
     * It adds the voucher type, period and account fields, records the count, cuts the rows at the
     * display limit and projects them to the report layout as rowtype 2.
     */
    private DataSet queryVoucher(FilterInfo filterInfo, Triple<MainEntityType, List<QFilter>, List<String>> ormInfo){
        Date startD = (Date) filterInfo.getDate(startDate);
        Date endD = (Date) filterInfo.getDate(endDate);
        QFilter fperiod = new QFilter(bookeddate, ">=", startD).and(new QFilter(bookeddate, "<=", endD));
        List<QFilter> acctFilters = filterVoucher(filterInfo, fperiod);
        boolean isBasecurrency=false;
        // With `basecurrency` the rows are ordered by entry organization and entry period;
        // otherwise they are ordered by currency and then period.
        if(filterInfo.getString("currency") != null) {
            String currencyVal = filterInfo.getString("currency");
            if("basecurrency".equals(currencyVal)) {
                isBasecurrency=true;
            }
        }

        String orderBys=isBasecurrency ? "entries.eorg, entries.eperiod" : "entries.currency,period";

        String voucherSel = "id voucherid,entries.id fentryid,bookeddate datefield,period,entries.currency currencycolumn,entries.localrate localrate,entries.measureunit measureunit,entries.entrydc entrydc,bizdate, vouchertype, billno,entries.edescription desc,entries.debitori debitfor,entries.creditori creditfor,entries.debitlocal debitlocal,entries.creditlocal creditlocal,entries.quantity quantity, entries.assgrp assgrpid, entries.account accountid ,entries.id entryid ";
        voucherSel=voucherSel+" , "+String.join(",",ormInfo.getRight());
        acctFilters.addAll(ormInfo.getMiddle());
        ORM orm = ORM.create();
        orm.setDataEntityType("gl_voucher",ormInfo.getLeft());
        // The ORM runs against the dynamic type carrying the assist filters, and fetches one row
        // beyond the limit so that an overflow can be detected.
        DataSet queryVoucher = orm.queryDataSet(ACAccountCheckRightQueryRptOld.class.getName(),"gl_voucher",voucherSel
                , (QFilter[])acctFilters.toArray(new QFilter[0]), orderBys, voucherDisplayLimit + 1);
        // `addPeriodField` supplies `enddate` and `periodyear`. `addAccountFields` supplies
        // `accountnumber`, `accountname` and `dc`, all of which the projection below needs.
        queryVoucher = addVchTypeField(queryVoucher);
        queryVoucher = addPeriodField(queryVoucher);
        queryVoucher = addAccountFields(queryVoucher);
        // Counts non-distinct `voucherid` values, which is the number of entry rows, not the
        // number of vouchers.
        int voucherCount=queryVoucher.copy().count("voucherid", false);
        setDetailSize(voucherCount);
        // On overflow, the serialized filters and the currency mode are put in the context, and
        // the rows are cut to the first `voucherDisplayLimit`.
        if (voucherCount > voucherDisplayLimit) {
            // 凭证分录行数超过显示上限时，记录过滤条件并截断明细
            context.registerContext("voucherfilter", SerializationUtils.serializeToBase64(acctFilters));
            context.registerContext("isbasecurrency", isBasecurrency);
            queryVoucher = queryVoucher.limit(0, voucherDisplayLimit);
        }
        // The flex filter item names, which are the same names `preInit` put into `assTypeSel`.
        List<String> assTypeFields = (List<String>) filterInfo.getFlexFilterItems().stream().map(v -> v.getPropName()).collect(Collectors.toList());
        // The quantity goes to the side whose local amount is non-zero. For example, `debitlocal`
        // 50 and quantity 3 give `debitqty` 3 and `creditqty` 0. The `end*` values start at 0 and
        // are filled as running balances in `setGroupData`. `vouchernumber` is the type name
        // followed by a space and the bill number.
        String vchSelect = isBaseCur(currLocal, "currencycolumn", filterInfo)+" ,measureunit ,"+ currLocal +" basecurrency, enddate, periodyear ,dc ,voucherid " +
                ",accountnumber ,period, datefield, bizdate, typename+' '+billno vouchernumber, desc,debitfor, creditfor, 0.0 endfor," +
                " debitlocal, creditlocal, 0.0 endlocal, case when debitlocal!=0 then quantity else 0.0 end as debitqty, case when creditlocal!=0 then quantity else 0.0 end as creditqty, 0.0 endqty, assgrpid, entryid, "
                +String.join(",", assTypeFields);
        // Rowtype 2 marks detail rows. `checkstatus` is added empty so the column set matches the
        // other row kinds.
        queryVoucher=queryVoucher.select(vchSelect).addField("2","rowtype");
        queryVoucher = queryVoucher.addNullField("checkstatus");
       return queryVoucher;
    }
    /**
     * Builds one opening row (rowtype 1) per currency and assist combination. Its sources are the
     * balance rows, or the voucher rows when there is no balance, plus the net pre-start voucher
     * amounts from `voucherData` when there are any. Returns null when neither input has rows.
     */
    private DataSet createBeginBalance(DataSet balanceData, DataSet queryVoucher, DataSet voucherData, List<String> assTypeFields){
        //期初,用于对比期初余额
        DataSet begin =null;
        // The layout for voucher-based rows, with zeros in the amount columns. `String.format`
        // wraps the localized label in single quotes and appends ` desc`, which produces a
        // string-literal column named `desc`.
        String[] fileds = new String[]{"currencycolumn", currLocal +" basecurrency", "null enddate", "null periodyear", "'0' dc",
                "0L voucherid", "null period", "null datefield", "null bizdate", "null vouchernumber", String.format(ResManager.loadKDString("%1$s期初余额%2$s", "ACAccountCheckRightQueryRpt_0", "fi-gl-report"), "'","' desc"),"0.0 debitfor", "0.0 creditfor",
                "0.0 endfor", "0.0 debitlocal", "0.0 creditlocal", "endlocal", "0.0 debitqty", "0.0 creditqty", "0.0 endqty"};
        String[] resulSel = addAssType(fileds);
        // The layout for balance-based rows. `dc` comes from the sign of `endlocal`: positive
        // gives `'1'`, negative gives `'-1'` and zero gives `'0'`.
        String[] unionFiled = new String[]{"currencycolumn",currLocal+" basecurrency", "null enddate", "null periodyear", "case when endlocal>0 then '1' when endlocal<0 then '-1' else '0' end as dc", "0L voucherid",
                "null period", "null datefield", "null bizdate", "null vouchernumber", String.format(ResManager.loadKDString("%1$s期初余额%2$s", "ACAccountCheckRightQueryRpt_0", "fi-gl-report"), "'","' desc"),"0.0 debitfor", "0.0 creditfor",
                "endfor", "0.0 debitlocal", "0.0 creditlocal", "endlocal", "0.0 debitqty", "0.0 creditqty", "endqty"};
        String[] unionSel = addAssType(unionFiled);
        // When both sources have rows, the zero-amount voucher rows are unioned with the balance
        // rows so that every combination present in either source gets a row. The sums per
        // currency and assist values then produce one opening row per combination.
        if (balanceData.copy().count("accountnumber",false) > 0) {
            if (queryVoucher.copy().count("accountnumber",false) > 0){
                begin = queryVoucher.copy().select(resulSel);
                begin = begin.union(balanceData.copy().select(unionSel));
                begin = begin.groupBy(addAssType(new String[]{"currencycolumn"})).sum("endfor")
                        .sum("endlocal").sum("endqty").finish().select(unionSel).addField("1", "rowtype");
            }else {
                begin = balanceData.copy().groupBy(addAssType(new String[]{"currencycolumn"})).sum("endfor")
                        .sum("endlocal").sum("endqty").finish().select(unionSel).addField("1", "rowtype");
            }
        } else if (queryVoucher.copy().count("accountnumber",false) > 0) {
            // With vouchers only, each currency and assist combination still gets one opening row.
            begin = queryVoucher.copy().groupBy(addAssType(new String[]{"currencycolumn"}))
                    .finish().select(resulSel).addField("1","rowtype");
        }
        // Adds the pre-start voucher movement to the opening amounts and recomputes `dc`. For
        // example, an opening `endlocal` of 1000 plus a `vchendlocal` of -200 gives 800, so `dc`
        // is `'1'`.
        if(voucherData.hasNext() && begin != null){
            unionFiled = new String[]{"currencycolumn",currLocal+" basecurrency", "null enddate", "null periodyear", "0L voucherid",
                    "null period", "null datefield", "null bizdate", "null vouchernumber", String.format(ResManager.loadKDString("%1$s期初余额%2$s", "ACAccountCheckRightQueryRpt_0", "fi-gl-report"), "'","' desc"),"0.0 debitfor", "0.0 creditfor",
                    "endfor + vchendfor endfor", "0.0 debitlocal", "0.0 creditlocal", "endlocal + vchendlocal as end", "endlocal + vchendlocal as endlocal", "0.0 debitqty", "0.0 creditqty", "endqty"};
            unionSel = addAssType(unionFiled);
            JoinDataSet joinDataSet = begin.join(voucherData, JoinType.LEFT);
            // The join key covers every assist column and also the currency, so movements are
            // added only to the opening row of the same combination.
            for(String assType:assTypeFields){
                joinDataSet = joinDataSet.on(assType, assType);
            }
            joinDataSet.on("currencycolumn", "currency");
            begin = joinDataSet.select(unionSel).finish().addField("1", "rowtype").addField("case when endlocal>0 then '1' when endlocal<0 then '-1' else '0' end ", "dc");
        }
        // `entryid` is added empty so the column set lines up with the detail rows in
        // `setGroupData`.
        if(begin!=null)
            begin = begin.addNullField("entryid");
        return begin;
    }

    /**
     * Selects periods by id range and period type, sorted by end date. The `period` alias matches
     * the voucher column of the same name for joins.
     */
    private DataSet queryPeriod(FilterInfo filterInfo){
        QFilter filter1 = new QFilter("id", ">=", filterInfo.getLong(startPeriod));
        QFilter filter2 = new QFilter("id", "<=", filterInfo.getLong(endPeriod));
        QFilter filter3 = new QFilter("periodtype", "=", filterInfo.getLong("periodtype"));
        DataSet periods = QueryServiceHelper.queryDataSet(getClass().getName(),"bd_period"
                , "id period, enddate, periodyear", new QFilter[]{filter1, filter2, filter3}, "enddate");
        return periods;
    }
    /**
     * Applies the three checkbox options in this order. Each option replaces the dataset it
     * changes, and the three results are returned in a fixed order.
     */
    private List<DataSet> checkBoxFilter(FilterInfo filterInfo,DataSet queryVoucher,DataSet balanceData,DataSet beginYearBal){
        //只显示金额
        if(!filterInfo.getBoolean("showqty")){
            // When quantities are hidden, `measureunit` becomes the constant `0L` in all three
            // datasets, so later grouping and joins no longer split rows by unit.
            String vchSelect = "currencycolumn, 0L measureunit, basecurrency, enddate, periodyear, dc, voucherid, accountnumber, period, datefield, bizdate, vouchernumber, desc, "
                    + "debitfor, creditfor, endfor, debitlocal, creditlocal, endlocal, debitqty, creditqty, endqty, rowtype, assgrpid, entryid, checkstatus, "+String.join(",", assTypeSel);
            String beginYearSel = "accountnumber, dc, currencycolumn, 0L measureunit, periodyear, yeardebitfor, yearcreditfor, yeardebitlocal, yearcreditlocal, yeardebitqty, yearcreditqty, assgrpid";
            String balanceDataSel = "accountnumber, currencycolumn, 0L measureunit, debitfor, creditfor, debitlocal, creditlocal, endfor, beginlocal, endlocal, endqty,assgrpid,"+String.join(",", assTypeSel);
            queryVoucher = queryVoucher.select(vchSelect);
            beginYearBal = beginYearBal.select(beginYearSel);
            balanceData = balanceData.select(balanceDataSel);
        }
        //无发生不显示
        if(filterInfo.getBoolean("noochide")){
            // With `noochide` set, balance rows are kept only when they join to the grouped
            // voucher rows, so accounts with no in-range entry drop out.
            List<String> groupFields = Arrays.asList(new String[]{"currencycolumn","assgrpid"});
            DataSet ochideSet = queryVoucher.copy().groupBy(groupFields.toArray(new String[0]))
                    .finish();
            List<String> fields = ReportUtils.getSetField(balanceData);
            balanceData = ochideSet.join(balanceData, JoinType.INNER).on("accountnumber", "accountnumber")
                    .on("currencycolumn","currencycolumn").on("measureunit","measureunit")
                    .select(fields.toArray(new String[0]))
                    .finish();
        }
        //余额为0不显示
        if(filterInfo.getBoolean("balancezerohide")){
            // When quantities are hidden, the balance rows are first summed per account and
            // currency, with all units at 0. That way the zero test below applies to the combined
            // balance.
            if(!filterInfo.getBoolean("showqty")){
                balanceData = balanceData.groupBy(new String[]{"accountnumber","currencycolumn","measureunit"}).sum("debitfor").
                        sum("creditfor").sum("debitlocal").sum("creditlocal").sum("endfor").sum("beginlocal").sum("endlocal").sum("endqty")
                        .finish();
            }
            // At this point `endlocal` is still the period-end balance, because the rename to the
            // opening amount happens later in `querySubsiDiaryRight`. The voucher rows are then
            // inner-joined so that only those belonging to a non-zero balance remain.
            balanceData = balanceData.filter("endlocal!=0");
            List<String> fields = ReportUtils.getSetField(queryVoucher);
            queryVoucher = queryVoucher.join(balanceData, JoinType.INNER)
                    .on("accountnumber", "accountnumber").on("currencycolumn","currencycolumn").on("measureunit", "measureunit")
                    .select(fields.toArray(new String[0]))
                    .finish();
        }
        List<DataSet> listDataSet = new ArrayList<>();
        listDataSet.add(queryVoucher);
        listDataSet.add(balanceData);
        listDataSet.add(beginYearBal);
        return listDataSet;
    }
    /**
     * Returns a select expression for the currency column. For example, `basecurrency` with a base
     * id of 7 gives `7L currencycolumn`, a selected id of 12 gives `12L currencycolumn`, and
     * `allcurrency` gives just the column name.
     */
    private String isBaseCur(long curLocId, String curKey, FilterInfo filterInfo){
        if("basecurrency".equals(filterInfo.getString("currency"))){
            return curLocId + "L " + curKey;
        }else if(!"allcurrency".equals(filterInfo.getString("currency"))) {
            return filterInfo.getString("currency") + "L " + curKey;
        }else{
            return curKey;
        }
    }

    /**
     * 报表展示的数据
     *
     * @param queryData   凭证明细
     * @param currLocal   本位币ID
     * @param begin       期初
     * @param beginYearBal    年初至起始期间的累计
     * @param queryPeriods 期间
     * @return
     */
    public DataSet setGroupData(DataSet queryData, long currLocal, DataSet begin, DataSet beginYearBal,DataSet queryPeriods) {
        // Combines the opening rows (1) and detail rows (2), builds a period-total row (3) for
        // every period and currency and assist combination, and builds year-total rows (4) from
        // the period totals plus the rowtype 0 seed. Running amounts then flow from row to row
        // through `PreRowValue` within each currency and assist group.
        queryData = queryData.addField("2", "rowtype").select(addAssType(uinitvField));
        begin = begin.addField("1", "rowtype").select(addAssType(uinitField)).addNullField("checkstatus");
        // `copy()` keeps `queryData` readable, because `union` is consumed again by the grouping
        // below.
        DataSet union = queryData.copy().union(begin);
        //该表格会用于会计期间查询
        DataSet unionCopy = union.copy().select(addAssType(uinitvField));
        String[] gfield=getGroupField("gfield");
        // The cross join pairs each period with each distinct currency and assist combination.
        // Every combination therefore gets a total row for every period, even a period without
        // entries.
        DataSet periodSet = queryPeriods.join(union.groupBy(addAssType(gfield)).finish(), JoinType.CROSS)
                .select(new String[]{"period", "enddate", "periodyear"}, addAssType(gfield)).finish();
        //本期累计
        DataSet periodAcct = union
                .groupBy(addAssType(new String[]{"currencycolumn", "period"})).sum("debitfor").sum("creditfor")
                .sum("debitlocal").sum("creditlocal").sum("debitqty").sum("creditqty").finish().filter("period"+"!=null").orderBy(new String[] {"period"});
        // The left join keeps periods that have no matching sums. Opening rows never match here,
        // because their null `period` was filtered out.
        JoinDataSet joinPeriodSet = periodSet.join(periodAcct,JoinType.LEFT);
        joinPeriodSet = joinPeriodSet.on("currencycolumn","currencycolumn").on("period", "period");
        for(String assType:assTypeSel){
            joinPeriodSet = joinPeriodSet.on(assType, assType);
        }
        // The period totals take `enddate` as their date, so they sort by period. Their `end*`
        // values are 0 until the final pass copies them from the preceding row.
        periodSet = joinPeriodSet.select(addAssType(new String[]{"period", "enddate"+" datefield",
                        "periodyear", "currencycolumn"}),
                //业务日期、凭证类型名称、凭证号
                new String[]{currLocal+" basecurrency","null voucherid","null entryid", "null bizdate", "null vouchernumber",String.format(ResManager.loadKDString("%1$s本期合计%2$s", "ACAccountCheckRightQueryRpt_1", "fi-gl-report"), "'","' desc"), "debitfor", "creditfor","0.0  endfor", "debitlocal", "creditlocal", "0.0 endlocal", "debitqty", "creditqty", "0.0 endqty"
                }).finish().addField("3", "rowtype");
        periodSet = periodSet.select(addAssType(new String[]{"currencycolumn", "basecurrency", "periodyear", "voucherid", "entryid",
                "period", "datefield", "bizdate", "vouchernumber", String.format(ResManager.loadKDString("%1$s本期合计%2$s", "ACAccountCheckRightQueryRpt_1", "fi-gl-report"), "'","' desc"),
                "debitfor", "creditfor", "endfor", "debitlocal", "creditlocal", "endlocal", "debitqty", "creditqty", "endqty", "rowtype"})).addField("'0'", "checkstatus");
        
        //本年累计
        DataSet yearSet = periodSet.copy().removeFields(new String[]{"rowtype", "desc"}).addField("4", "rowtype")
                .addField(String.format(ResManager.loadKDString("%1$s本年累计%2$s", "ACAccountCheckRightQueryRpt_2", "fi-gl-report"), "'","'"), "desc");
        // The rowtype 0 seed holds the amounts accumulated before the start period. It sorts ahead
        // of the year rows and is dropped after the accumulation.
        beginYearBal = beginYearBal.addField("0", "rowtype");
        beginYearBal = beginYearBal.select(addAssType(new String[]{"currencycolumn", "null basecurrency", "periodyear", "null voucherid", "null entryid",
        		"null period", "null datefield", "null bizdate", "null vouchernumber","null desc", 
                "yeardebitfor debitfor", "yearcreditfor creditfor", "0.0 endfor", "yeardebitlocal debitlocal",
                "yearcreditlocal creditlocal", "0.0 endlocal", "yeardebitqty debitqty", "yearcreditqty creditqty", "0.0 endqty", "rowtype"}));
        yearSet = yearSet.select(addAssType(new String[]{"currencycolumn", "basecurrency", "periodyear", "voucherid", "entryid", "period", "datefield", "bizdate",
                "vouchernumber", "desc", "debitfor", "creditfor", "endfor", "debitlocal", "creditlocal", "endlocal", "debitqty", "creditqty", "endqty", "rowtype"}));
        // The sort order puts each group's seed first and then its rowtype 4 rows in period order,
        // so the `PreRowValue` sums below add up in sequence.
        yearSet = yearSet.union(beginYearBal).orderBy(addAssType(new String[]{"currencycolumn", "rowtype", "period"}));
        //第一条本年累计数据，切换币别 切换年份需要从0开始
        String caseWhen = addAssTypeCase("case when cast(PreRowValue(currencycolumn) as long)==currencycolumn ");
        // Also requires the same `periodyear`. A new year or a new group restarts from the row's
        // own value. For example, a seed of 380 followed by period debits of 120 and 50 gives year
        // totals of 500 and 550.
        String preRowSel = caseWhen + "and cast(PreRowValue(periodyear) as integer)==periodyear then cast(PreRowValue() as decimal)";
        yearSet = yearSet.select(addAssType(new String[]{"currencycolumn", "basecurrency", "periodyear", "voucherid", "entryid",
                        "period", "datefield", "bizdate", "vouchernumber", String.format(ResManager.loadKDString("%1$s本年累计%2$s", "ACAccountCheckRightQueryRpt_2", "fi-gl-report"), "'","' desc"), preRowSel + "+debitfor else debitfor end as debitfor",
                preRowSel +"+creditfor else creditfor end as creditfor", "endfor", preRowSel +"+debitlocal else debitlocal end as debitlocal",
                preRowSel +"+creditlocal else creditlocal end as creditlocal", "endlocal", preRowSel+"+debitqty else debitqty end as debitqty",
                preRowSel+"+creditqty else creditqty end as creditqty", "endqty", "rowtype"})
        ).filter("rowtype!=0");
        // The seed rows are removed by the preceding filter, so only real year-total rows get a
        // `checkstatus` of `'0'`.
        yearSet = yearSet.addField("'0'", "checkstatus");
        
        // Sorting by rowtype puts the opening row ahead of its details, and the details follow in
        // date and voucher-number order, so the running balance starts from the opening amount.
        union = unionCopy.orderBy(addAssType(new String[]{"currencycolumn", "rowtype", "period", "datefield", "vouchernumber"}));
        // Within a group, the balance equals the previous row's balance plus debit minus credit;
        // the first row of a group keeps its own value. For example, an opening of 800 followed by
        // a debit of 100 and then a credit of 300 gives 900 and 600.
        String group = caseWhen+"then cast(PreRowValue() as decimal) ";
        union = union.select(
                addAssType(new String[]{"currencycolumn", "basecurrency", "periodyear", "voucherid", "entryid",
                        "period", "datefield", "bizdate", "vouchernumber", "desc",
                        "debitfor", "creditfor", group+"+debitfor-creditfor else endfor end as endfor", "debitlocal", "creditlocal",
                        group+"+debitlocal-creditlocal else endlocal end as endlocal", "debitqty", "creditqty", group+"+debitqty-creditqty else endqty end as endqty", "rowtype", "checkstatus"})
        );
       
        // The detail and opening rows now carry running balances. The period and year totals are
        // appended and the whole set is re-sorted by period and rowtype.
        union = union.union(periodSet).union(yearSet);
        union = union.orderBy(addAssType(
                new String[]{"currencycolumn", "period", "rowtype", "datefield", "vouchernumber"}));
        // Rows of rowtype 3 and 4 take their `end*` values from the row just before them, which is
        // the last detail row or the preceding total of the same group. A period whose last entry
        // leaves 600 therefore shows 600 on both its period total and its year total.
        String preCon = caseWhen +"and rowtype!=1 and rowtype!=2 then cast(PreRowValue() as decimal) ";
        union = union.select(addAssType(new String[]{"currencycolumn", currLocal + " basecurrency", "periodyear", "voucherid", "entryid", "period", "datefield", "bizdate", "vouchernumber", "desc",
                "debitfor", "creditfor", preCon+"else endfor end as endfor", "debitlocal", "creditlocal",
                preCon+"else endlocal end as endlocal", "debitqty", "creditqty", preCon+"else endqty end as endqty", "rowtype","checkstatus"}));
      
        return union;
    }

    /**
     * Appends one equality test per assist column between the previous row and the current one, so
     * a group is identified by the currency plus all the assist values.
     */
    private String addAssTypeCase(String sel){
        StringBuilder selBuilder = new StringBuilder(sel);
        for(String ass:assTypeSel){
            selBuilder.append("and cast(PreRowValue("+ ass +") as long)=="+ass+" ");
        }
        sel=selBuilder.toString();
        return sel;
    }
    /**
     * Groups the voucher rows into a table. The row key is the assist values and the currency
     * joined by `_`; for example, assist values 101 and 202 with currency 1 give `101_202_1`. The
     * column key is the period id.
     */
    private Table<String,Long, List<Row>> getVoucherTable(DataSet queryVoucher, DataSet periods, String[] selectField){
        //存储每个期间的凭证分录
        Table<String, Long, List<Row>> dataTable = HashBasedTable.create();
        //优化，不需要重复拆分计算，用一个表格key-value存储分期的凭证分录
        // key:核算维度的id+币别，value:期间id=List<Row>
        queryVoucher=queryVoucher.select(selectField);
        while(queryVoucher.hasNext()){
            Row row = queryVoucher.next();
            Long periodId = row.getLong("period");
                StringBuilder sb = new StringBuilder(6);
                assTypeSel.forEach((String asistType)->{
                    sb.append(row.getString(asistType)).append("_");
                });
                sb.append(row.getString("currencycolumn"));
                String dataKey=sb.toString();
                // On the first row of a key, an empty list is created for every period, so periods
                // without entries also appear. Rows whose period is not among `periods` find no
                // list and are dropped.
                if(!dataTable.containsRow(dataKey)){
                    // `copy()` is used for each new key, because iterating `periods` directly
                    // would consume it after the first key.
                    for(Row periodRow:periods.copy()){
                        Long period = periodRow.getLong("period");
                        dataTable.put(dataKey,period,new LinkedList<>());
                    }
                }
                List<Row> rows = dataTable.get(dataKey, periodId);
                if(null != rows){
                    // The persisted form of the row is stored rather than the row object handed
                    // out by the iterator.
                    rows.add(((AbstractRow)row).persist());
                }
        }

        return dataTable;
    }

    /**
     * Returns a new array with the assist columns first. For example, assist columns `[a, b]` and
     * input `[x]` give `[a, b, x]`. Because `assTypeSel` is filled in `preInit`, calling this
     * earlier yields the input unchanged.
     */
    private String[] addAssType(String[] sel){
        List<String> list = Arrays.asList(sel);
        List<String> assTypeList = new ArrayList<>();
        assTypeList.addAll(assTypeSel);
        assTypeList.addAll(list);
        String[] resultSel = assTypeList.toArray(new String[0]);
        return resultSel;
    }

    /**
     * Column layouts looked up by `getGroupField`. The second layout is the first plus
     * `checkstatus`, and the third is the first without `entryid`.
     */
    private static final String[] uinitField = new String[]{"currencycolumn", "basecurrency", "enddate", "periodyear", "dc", "voucherid", "entryid",
            "period", "datefield", "bizdate", "vouchernumber", "desc", "debitfor", "creditfor", "endfor", "debitlocal", "creditlocal", "endlocal", "debitqty", "creditqty", "endqty", "rowtype"};
    private static final String[] uinitvField = new String[]{"currencycolumn", "basecurrency", "enddate", "periodyear", "dc", "voucherid", "entryid",
            "period", "datefield", "bizdate", "vouchernumber", "desc", "debitfor", "creditfor", "endfor", "debitlocal", "creditlocal", "endlocal", "debitqty", "creditqty", "endqty", "rowtype","checkstatus"};
    private static final String[] uinit_gperiodField = new String[]{"currencycolumn", "basecurrency", "enddate", "periodyear", "dc", "voucherid",
            "period", "datefield", "bizdate", "vouchernumber", "desc", "debitfor", "creditfor", "endfor", "debitlocal", "creditlocal", "endlocal", "debitqty", "creditqty", "endqty", "rowtype"};
    private static final String[] gfieldField = new String[]{"currencycolumn"};
    private static final String[] gperiodField = new String[]{"period", "enddate", "periodyear", "currencycolumn"};
    private static final String[] byearbalField = new String[]{"currencycolumn","yeardebitfor","yearcreditfor","yeardebitlocal","yearcreditlocal","yeardebitqty","yearcreditqty"};

    /**
     * Returns the shared static array itself, or null for an unknown key, so callers must not
     * modify the result.
     */
    private String[] getGroupField(String groupSel) {
        String[] group = null;
        switch (groupSel){
            case "uinit":group=uinitField;break;
            case "uinitv":group = uinitvField;break;
            case "uinit_gperiod":group=uinit_gperiodField;break;
            case "gfield":group=gfieldField;break;
            case "gperiod":group=gperiodField;break;
            case "byearbal":group=byearbalField;break;
        }
        return group;
    }

    /**
     * 过滤凭证
     *
     * @param filter
     * @return
     */
    private List<QFilter> filterVoucher(FilterInfo filter, QFilter dateFilter) {
        // Builds the voucher `QFilter` list: the period-id range, the given date filter, statuses
        // B and C, the organization, the book type, the entry organization and period, and then
        // the optional account, reconciliation, currency, unit and common filters.
        List<QFilter> filters = new ArrayList<>();
        List<Long> periodIds = PeriodUtil.getPeriodIds(Long.valueOf(filter.getLong(startPeriod)), Long.valueOf(filter.getLong(endPeriod)));
        filters.add(new QFilter("period", "in", periodIds));
        filters.add(dateFilter);
       
        //单据状态过滤
        String[] fBillStatus = "B,C".split(",");
        QFilter billFilter = new QFilter(billStatus, "in", fBillStatus);
        filters.add(billFilter);
        
        
        QFilter orgf = new QFilter("org", "=", Long.valueOf(filter.getLong("org")));
        filters.add(orgf);
        
        filters.add(new QFilter(booktype,"=",Long.valueOf(filter.getLong(booktype))));
        //分录财务组织和期间过滤
        filters.add(new QFilter("entries.eorg", "=", Long.valueOf(filter.getLong("org"))));
        filters.add(new QFilter("entries.eperiod", "in", periodIds));
        // The selected accounts are widened to every account version that shares a master id, and
        // then to their leaf accounts, so entries posted to any version or child match.
        if (filter.getDynamicObjectCollection(account) != null) {
            HashSet<Long> masterIds = new HashSet<>();
            for (DynamicObject accDynamic : filter.getDynamicObjectCollection(account)) {
                masterIds.add(accDynamic.getLong("id"));
            }
            HashSet<Long> acctIds = acctMasterIDToID(masterIds);
            HashSet<Long> ids = new HashSet<>();
            SubsiDiaryHelper.getLeafIds(acctIds, ids);
            ids.addAll(SubsiDiaryHelper.getLeafAcct(acctIds));
            QFilter faccount = new QFilter("entries.account", "in", ids.toArray());
            filters.add(faccount);
        }
        // Restricts the entries to those recorded in `gl_acccurrent` for the same period range,
        // organization, book type, `account1` master and assist values, with a status other than
        // `2`.
        if(filter.getBoolean("noverificationvch")){
            List<QFilter> noverQFilters = new ArrayList<>(8);
            noverQFilters.add(new QFilter("period", ">=", filter.getLong(startPeriod)));
            noverQFilters.add(new QFilter("period", "<=", filter.getLong(endPeriod)));
            noverQFilters.add(orgf);
            noverQFilters.add(new QFilter("booktype","=",Long.valueOf(filter.getLong(booktype))));
            noverQFilters.add(new QFilter("account","=", filter.getDynamicObject(account+1).get("masterid")));
            noverQFilters.add(new QFilter("status","!=","2"));                                  
            String currencyVal = filter.getString("currency");
            if (!"basecurrency".equals(currencyVal) && !"allcurrency".equals(currencyVal)) {
                noverQFilters.add(new QFilter("currency", "=", Long.valueOf(filter.getLong("currency"))));
            }
            // This call reads the `filterInfo` and `obj` fields, not the `filter` parameter.
            Collection<FlexUtils.AssistFilterEntry> assistFilterEntries = ReciprocalUtils.buildAssistFilterInfo(filterInfo, obj);
            Triple<MainEntityType, List<QFilter>, List<String>> ormInfo = FlexUtils.buildDynamicORMAssistOnBalance(assistFilterEntries, "gl_acccurrent", true);
            ORM orm = ORM.create();
            orm.setDataEntityType("gl_acccurrent", ormInfo.getLeft());
            List<QFilter> middle = ormInfo.getMiddle();
            noverQFilters.addAll(middle);
            DataSet acccurrentDataSet = orm.queryDataSet(getClass().getName(), "gl_acccurrent", "voucherentry,currency", (QFilter[])noverQFilters.toArray(new QFilter[0]));
            Set<Object> vchentryIdList = new HashSet<>(16);
            // The currencies are collected into the `currencyid` field, so they accumulate across
            // every call to this method on the instance.
            for(Row voucherentryId:acccurrentDataSet){
                vchentryIdList.add(voucherentryId.get("voucherentry"));
                currencyid.add(voucherentryId.get("currency"));
            }
            if(!vchentryIdList.isEmpty()){
                filters.add(new QFilter("entries.id","in", vchentryIdList));
            }else{
                // `1 = -1` never holds, so when no record matches, the voucher query returns no
                // entries instead of running unrestricted.
                filters.add(new QFilter("1","=", -1));
            }
            if(!currencyid.isEmpty()){
                filters.add(new QFilter("entries.currency","in",currencyid));
            }
        }
        // A specific currency id limits the entries to that original currency; the base-currency
        // and all-currency modes add no currency filter.
        if(filter.getString("currency") != null) {
            String currencyVal = filter.getString("currency");
            if (!"basecurrency".equals(currencyVal) && !"allcurrency".equals(currencyVal)) {
                //1.凭证的原币的id
                QFilter fcurrency = new QFilter("entries.currency", "=", Long.valueOf(Long.parseLong(filter.getString("currency"))));
                filters.add(fcurrency);
            }
        }
        if(filter.getDynamicObjectCollection("measureunits") != null) {
            DynamicObjectCollection unitsDynColl = filter.getDynamicObjectCollection("measureunits");
            List<Long> ids = new ArrayList<>();
            for (DynamicObject dyn : unitsDynColl) {
                ids.add(dyn.getLong("id"));
            }
            QFilter funits = new QFilter("entries.measureunit", "in", ids.toArray());
            filters.add(funits);
        }
        // Common filters that the report framework attaches for `gl_voucher` are appended without
        // changes.
        Map<String, List<QFilter>> deFilterMap = filter.getCommFilters();
        if(deFilterMap.get("gl_voucher")!= null){
            filters.addAll(deFilterMap.get("gl_voucher"));
        }
        return filters;
    }

    /**
     * Maps the given account ids to every account id that shares their master ids. For example, id
     * 10 with master 5, where versions 10 and 11 both have master 5, gives `{10, 11}`. An empty or
     * null input returns an empty set without querying.
     */
    private HashSet<Long> acctMasterIDToID(HashSet<Long> ids){
        HashSet<Long> masterIds = new HashSet<>();
        if(ids==null || ids.isEmpty()){
            return masterIds;
        }
        QFilter filter = new QFilter("id", "in",ids);
        DataSet masterSet = QueryServiceHelper.queryDataSet(getClass().getName(), acctKey, "masterid", new QFilter[]{filter}, null);
        for(Row row:masterSet){
            long masterId = row.getLong("masterid");
            masterIds.add(masterId);
        }
        HashSet<Long> acctIds = new HashSet<>();
        QFilter mFilter =new QFilter("masterid","in", masterIds);
        DataSet accSet = QueryServiceHelper.queryDataSet(getClass().getName(), acctKey, "id", new QFilter[]{mFilter}, null);
        for(Row row:accSet){
            long accId = row.getLong("id");
            acctIds.add(accId);
        }
        return acctIds;
    }

    private Tuple2<DataSet,DataSet> queryBalanceAndAssist(Triple<MainEntityType, List<QFilter>, List<String>> ormInfos) {
        // `beginfor` and `beginqty` are aliased to `endfor` and `endqty`, so the opening figures
        // arrive under the `end*` names.
        String balanceSel = "account.number accountnumber, currency currencycolumn,measureunit, debitfor debitfor, creditfor creditfor, debitlocal, creditlocal, beginfor endfor, beginlocal, endlocal, beginqty endqty, assgrp assgrpid";
        TimerFactory.Timer timer = TimerFactory.getTimer(getClass());
        //期初
        DataSet balanceDS = query(
                getParam(filterInfo),
                balanceSel,
                ormInfos,
                AssistBalanceQuery.CustomFlexProperty.ofNoneDetailAlia("assval"));
        timer.time("=====balance query");
        //关联核算维度
        StringBuilder builder = new StringBuilder("assgrpid");
        assTypeSel.forEach(asstype -> builder.append(", ").append(asstype));
        String[] groupBy = builder.toString().split(",");
        DataSet assistDS = balanceDS.copy().groupBy(groupBy).finish();
        groupBy[0] = "assgrpid hg";
        assistDS = assistDS.select(groupBy);
        return new Tuple2<>(balanceDS, assistDS);
    }

    /**
     * Translates the report checkboxes into balance query flags. The account filter holds only the
     * id of `account1`, and only leaf-account balances are requested. For a specific currency only
     * that currency id is queried; base-currency mode turns off the amount filter, and
     * all-currency mode changes neither.
     */
    private static QueryParam getParam(FilterInfo filterInfo) {
        QueryParam param = new QueryParam();
        param.setZeroAmtNoDisplay(filterInfo.getBoolean("nodisplayforzero"));
        param.setZeroBalNoDisplay(filterInfo.getBoolean("balancezero"));
        param.setSubstractPL(filterInfo.getBoolean("issubstractpl"));
        param.setAccountVersionPeriodId(filterInfo.getLong(endPeriod));
        //查询期初的时候只查询选中的科目
        param.setAccountFilter(
                new QFilter("id", "in", filterInfo.getDynamicObject(account + 1).getLong("id")));
        param.setOnlyLeafAcctBal(true);
        //指定币别时按币别过滤，本位币时不加金额过滤
        String currencyVal = filterInfo.getString("currency");
        if (!"basecurrency".equals(currencyVal) && !"allcurrency".equals(currencyVal)) {
            param.setCurrencyIds(new Long[] {Long.parseLong(filterInfo.getString("currency"))});
        } else if ("basecurrency".equals(currencyVal)) {
            param.setAddAmountFilter(false);
        }
        return param;
    }

    /**
     * Narrows a cloned filter to the clicked row and fills the shared fields used by the later
     * queries. The flex items are cloned, so changing their values leaves the request's own filter
     * untouched.
     */
    private void preInit(ReportQueryParam param,Object obj) {
        // 按当前行的核算维度值设置过滤条件
        FilterInfo customFilterInfo = param.getFilter().clone();
        List<FilterItemInfo> clonedFilterItems = param.getFilter().getFlexFilterItems().stream().filter(Objects::nonNull).map(FilterItemInfo::clone).collect(Collectors.toList());
        customFilterInfo.setFlexFilterItems(clonedFilterItems);
        // Unless everything is being exported, each flex item whose property exists on `obj` gets
        // the single id of `obj`'s value. This makes the balance and voucher queries cover only
        // that row.
        if (!SubsiDiaryHelper.isExportAll(customFilterInfo)){
            // `Collectors.toMap` throws on a duplicate key, so the flex item property names must
            // be unique.
            Map<String, FilterItemInfo> collect = clonedFilterItems.stream().collect(Collectors.toMap(FilterItemInfo::getPropName, filterItemInfo -> filterItemInfo));
            for (FilterItemInfo itemInfo : param.getFilter().getFlexFilterItems()){
                String assType = itemInfo.getPropName();
                if (((DynamicObject) obj).containsProperty(assType)){
                    DynamicObject valueDyn = ((DynamicObject) obj).getDynamicObject(assType);
                    Set<Object> assistValue=new HashSet<>(1);
                    assistValue.add(valueDyn.get("id"));
                    collect.get(assType).setValue(assistValue);
                }
            }
        }
        // These filter parts are copied from the request filter, so the clone keeps all the other
        // user conditions.
        customFilterInfo.setCommFilter(param.getFilter().getCommFilter());
        customFilterInfo.setFastFilter(param.getFilter().getFastFilter());
        customFilterInfo.setQFilters(param.getFilter().getQFilters());
        customFilterInfo.setOtherEntryFilter(param.getFilter().getOtherEntryFilter());
        customFilterInfo.setTableHeadFilterItems(param.getFilter().getTableHeadFilterItems());
        // Assigned before the lines below, because they read `filterInfo` through this field.
        this.filterInfo = customFilterInfo;
        // 获取本位币ID
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(
                filterInfo.getLong("org"),
                filterInfo.getLong("booktype"));
        // The base currency id is used by `isBaseCur` and the `basecurrency` output column.
        currLocal = book.getBaseCurrencyId();
        //科目显示名称，对应的名称字段
        accountNameField = GLUtil.getAcctNameBySysParam(filterInfo.getLong("org"));
        queryPeriod = queryPeriod(filterInfo);
        isExport = SubsiDiaryHelper.isExport(filterInfo);
        // `assTypeSel` is appended to, not reset, so it matches the flex items only when `preInit`
        // runs once per instance.
        for (FilterItemInfo itemInfo : filterInfo.getFlexFilterItems()){
            String key = itemInfo.getPropName();
            assTypeSel.add(key);
        }
    }

    /**
     * Reads a `copy()` so `balanceDS` can still be iterated. Duplicates are kept, and nulls become
     * whatever `getLong` returns for them.
     */
    private List<Long> collectHgIdSet(DataSet balanceDS) {
        List<Long> hgLists = new ArrayList<>(16);
        balanceDS.copy().forEachRemaining(row -> hgLists.add(row.getLong("assgrpid")));
        return hgLists;
    }

    private DataSet addAccountFields(DataSet queryVoucher) {
        // Every account version sharing the master id of `account1` is loaded, so entries posted
        // to any version get their number, display name and `dc`.
        Long acctMasterid = (Long) filterInfo.getDynamicObject(account + 1).get("masterid");
        QFilter[] filters = {new QFilter("masterid", "=", acctMasterid)};
        DataSet acctNameNumberDs = QueryServiceHelper.queryDataSet(getClass() + ".acctQueryWithPeriodF", "bd_accountview", "id, number, dc,"
                + accountNameField, filters, null);
        return queryVoucher.join(acctNameNumberDs).on("accountid", "id").select(GLUtil.getDataSetCols(queryVoucher).toArray(new String[0]),
                new String[]{"number accountnumber", accountNameField + " accountname", "dc"}).finish();
    }
    
    /**
     * All voucher types are loaded by `1=1`. Through the left join, entries with an unknown type
     * keep their row with empty `typename` and `typenumber`.
     */
    private DataSet addVchTypeField(DataSet vchDS) {
        DataSet vchTypeDS = QueryServiceHelper.queryDataSet(getClass().getName()+ "#vchTypeName", VoucherTypeSchema.INSTANCE.entity, "id, name, number",
                new QFilter[] { QFilter.of("1=1") }, null);
        return vchDS.leftJoin(vchTypeDS).on("vouchertype", "id")
                .select(GLUtil.getDataSetCols(vchDS).toArray(new String[0]), new String[]{"name typename", "number typenumber"})
                .finish();
    }

    /**
     * Adds `enddate` and `periodyear` by period id. The left join keeps entries whose period is
     * not in `queryPeriod`.
     */
    private DataSet addPeriodField(DataSet vchDs){
        return vchDs.leftJoin(queryPeriod.copy()).on("period", "period")
                .select(GLUtil.getDataSetCols(vchDs).toArray(new String[0]), new String[]{"enddate", "periodyear"}).finish();
    }
    
    /**
     * Queries balances over the organization and its child organizations for the filter's period
     * range. When the book type is 0 it falls back to the organization's default book, and stays 0
     * if there is none. The ORM middle filters are appended to any existing custom filter. The
     * assist columns are added to the selection only when at least one `assistBDSelect` argument
     * is passed.
     */
    public DataSet query(QueryParam queryParam, String balanceSelect, Triple<MainEntityType, List<QFilter>, List<String>> ormInfos, String... assistBDSelect) {
        long orgId = filterInfo.getLong("org");
        Set<Long> childOrgId = SubsiDiaryHelper.getChildOrgId(filterInfo);
        childOrgId.add(orgId);
        long bookTypeId = filterInfo.getLong("booktype");
        if (bookTypeId == 0) {
            AccountBookInfo defaultBook = AccSysUtil
                    .getDefaultBookFromAccSys((Long) filterInfo.getDynamicObject("org").getPkValue());
            if (defaultBook != null)
                bookTypeId = defaultBook.getBookTypeId();
        }
        queryParam.setBalEntityType(ormInfos.getLeft());
        List<QFilter> customF = queryParam.getCustomFilter();
        if ( customF == null ) {
            customF = new ArrayList<>(4);
        }
        customF.addAll(ormInfos.getMiddle());
        queryParam.setCustomFilter(customF);
        // 如果存在辅助核算的查询，则加一下数据集中的辅助核算
        if ( assistBDSelect.length > 0 ) {
            balanceSelect = balanceSelect + "," + String.join(",", ormInfos.getRight());
        }
        return BalanceQueryExecutor.getInstance().getBalance(balanceSelect,
                childOrgId.toArray(new Long[0]), bookTypeId,
                this.filterInfo.getLong("accounttable"),
                this.filterInfo.getLong("startperiod"),
                this.filterInfo.getLong("endperiod"),
                queryParam);
    }

    /**
     * Valid after `preInit`; `false` before that.
     */
    public boolean isExport() {
        return isExport;
    }

    /**
     * 0 until `queryVoucher` has run; afterwards the entry count before truncation.
     */
    public int getDetailSize() {
        return detailSize;
    }

    public void setDetailSize(int detailSize) {
        this.detailSize = detailSize;
    }
}
