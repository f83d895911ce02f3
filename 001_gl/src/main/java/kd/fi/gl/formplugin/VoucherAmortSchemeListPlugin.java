/*
 * Extends the voucher amortization scheme list so each page shows two computed columns: the amount
 * to amortize in the book's current period, and the number of the voucher created for the scheme
 * in that period. AccListDataProvider takes each page from the base provider and reloads the
 * schemes' amounts and policies. It resolves the account book's current period and the scheme's
 * end period, then picks the amount by status and amortization style. getVouncherNumber follows
 * voucher relation records to voucher numbers, and clicking that number opens the current-period
 * voucher. On export, entry assist groups are turned into text, and id-to-number maps are cached
 * on the plugin instance.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.property.AmountProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.formplugin.comassist.ComAssistListDataProvider;
import kd.fi.gl.util.AccountBookHelper;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.VoucherAmortSchemeUtils;
import kd.fi.gl.util.VoucherUtil;

/**
 * 凭证摊销方案列表界面插件
 */
public class VoucherAmortSchemeListPlugin extends AbstractFinalProcessList {

	/**
	 * 操作状态 - 启用
	 */
	private static final String KEY_ENABLE_STATUS = "billstatus";
	/**
	 * 摊销状态
	 */
	private static final String KEY_AMORT_STATUS = "status";
	/**
	 * Cache keyed by base-data entity number, then by record id, giving the record number; filled
	 * lazily by getAssgrpNumberMap and never cleared, so an entity's map is loaded once per plugin
	 * instance and reused by later exports.
	 */
	private Map<String, Map<Long, String>> assgrpNumberMap = new HashMap<>(16);


    private static Log logger = LogFactory.getLog(VoucherAmortSchemeListPlugin.class);


    @Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

        // Swaps in the nested provider so every list page passes through its getData and gets the
        // computed columns.
        args.setListDataProvider(new AccListDataProvider(this.getView()));
		super.beforeCreateListDataProvider(args);
	}
	
	/**
	 * Page provider that adds curamortamount and vouchernumber values to the rows returned by
	 * ComAssistListDataProvider.
	 */
	public static class AccListDataProvider extends ComAssistListDataProvider{

        public AccListDataProvider(IFormView view) {
            super(view);
        }

        @Override
        public void setListFields(List<ListField> listFields) {
            // Appends billstatus to the queried fields when the configured list layout lacks it;
            // the flag scan keeps it from being added twice.
            boolean existBillStatus = false;
            for (ListField listField : listFields) {
                if (KEY_ENABLE_STATUS.equals(listField.getFieldName())) {
                    existBillStatus = true;
                }
            }
            if (!existBillStatus) {
                ListField field = new ListField(KEY_ENABLE_STATUS);
                field.setFieldName(KEY_ENABLE_STATUS);
                listFields.add(field);
            }
            super.setListFields(listFields);
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            
                
            // Rows of the current page; their ids drive all later lookups.
            DynamicObjectCollection listDyns = super.getData(start, limit);


                // All rows of the page share one type, so adding curamortamount to the first row's
                // type covers the page; an empty page skips this.
                if (!listDyns.isEmpty()) {
                    DynamicObject listDyn = listDyns.get(0);
                    DynamicObjectType dt = listDyn.getDynamicObjectType();
                    DataEntityPropertyCollection properties = dt.getProperties();
                    properties.add(new DynamicSimpleProperty("curamortamount", AmountProp.class, null));
                }

                // Registered with an empty-string default before any value is set, so rows without
                // a current-period voucher keep a blank cell.
                listDyns.getDynamicObjectType().addProperty(new DynamicSimpleProperty("vouchernumber", String.class, ""));
                List<Long> ids = new ArrayList<Long>();
                for (DynamicObject dynamicObject : listDyns) {
                    ids.add(dynamicObject.getLong("id"));
                }
                // Keys are scheme ids as strings, matching getPkValue().toString() below.
                Map<String, String> idAndVouncherNumber = getVouncherNumber(ids);
                // 重新构建一个动态对象，查询字段取自凭证摊销方案原生模型

                DynamicObject[] dataDyns = BusinessDataServiceHelper.load("gl_voucheramortacheme",
                        "id,amortstyle,org_id,accountbooks_id,begindate,enddate,startperiod_id,status,billstatus,totalamount,amortamount,"
                                + "periodamortamount,planperiod,amortperiod,policies.period,policies.amount,"
                                + "custompolicies.camount,custompolicies.cperiod,targetaccounts.rate",
                        new QFilter[] { new QFilter("id", "in", ids) });

                // The list rows only carry display fields, so the scheme's amounts, periods and
                // policy entries come from this fresh load, indexed by id for the per-row loop.
                Map<Long, DynamicObject> dbDynMap = new HashMap<Long, DynamicObject>(dataDyns.length);
                // 按id索引数据库中的方案数据
                for (DynamicObject dyn : dataDyns) {
                    dbDynMap.put(dyn.getLong("id"), dyn);
                }

                for (DynamicObject listDyn : listDyns) {
                    // Scheme ids with no voucher in the current period have no key here, so the
                    // cell gets null.
                    listDyn.set("vouchernumber", idAndVouncherNumber.get(listDyn.getPkValue().toString()));
                    DynamicObject dbDyn = dbDynMap.get(listDyn.getLong("id"));
                    String operateStatus = dbDyn.getString(KEY_ENABLE_STATUS);
                    long orgId = dbDyn.getLong("org_id");
                    long bookTypeId = dbDyn.getLong("accountbooks_id");
                    Date dateBegin = null;
                    Date dateEnd = null;
                    Long endPeriodId = 0L;
                    String amortTypeVal = dbDyn.getString("amortstyle");
                    AccountBookInfo bookInfo = null;
                    // The book is looked up only when both org and book type are set; without a
                    // book there is no current period, so the row keeps no curamortamount.
                    if (orgId != 0 && bookTypeId != 0) {
                        bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
                    }
                    if (bookInfo == null) {
                        continue;
                    }
                    Long curPeriodId = bookInfo.getCurPeriodId();
                    // For styles other than "3", the end period is counted forward from
                    // startperiod by planperiod + amortperiod periods, e.g. 10 planned plus 2
                    // already amortized gives a count of 12. For style "3" it is the book's period
                    // that contains enddate, and rows missing either date or that period are
                    // skipped.
                    if (!"3".equals(amortTypeVal)) {
                        int planperiod = dbDyn.getInt("planperiod");
                        int amortperiod = dbDyn.getInt("amortperiod");
                        endPeriodId = GLUtil.getMaxPeriodIdByCount(dbDyn.getLong("startperiod_id"),
                                planperiod + amortperiod);
                    } else {
                        dateBegin = dbDyn.getDate("begindate");
                        dateEnd = dbDyn.getDate("enddate");
                        if (dateEnd == null || dateBegin == null) {
                            continue;
                        }
                        DynamicObject endPeriod = GLUtil.getPeriodByDate(dateEnd, bookInfo.getPeriodTypeId());
                        if (endPeriod == null) {
                            continue;
                        }
                        endPeriodId = endPeriod.getLong("id");
                    }

                    String status = dbDyn.getString(KEY_AMORT_STATUS);
                    // In the end period a scheme whose status is not "3" and whose planperiod is
                    // non-zero shows the remainder, totalamount minus amortamount with nulls read
                    // as zero (1200 − 1100 = 100). Otherwise the amount comes from the policies
                    // entry whose period equals the current period, and it stays unset if none
                    // matches.
                    if (curPeriodId.equals(endPeriodId)) {
                        if (!"3".equals(status)
                                && BigDecimal.ZERO
                                .compareTo(dbDyn.getBigDecimal("planperiod")) != 0) {
                            BigDecimal total = dbDyn.getBigDecimal("totalamount");
                            total = total != null ? total : BigDecimal.ZERO;
                            BigDecimal amortAmountVal = dbDyn.getBigDecimal("amortamount");
                            amortAmountVal = amortAmountVal != null ? amortAmountVal : BigDecimal.ZERO;
                            BigDecimal unAmortAmountVal = total.subtract(amortAmountVal);
                            listDyn.set("curamortamount", unAmortAmountVal);
                        } else {
                            DynamicObjectCollection policys = dbDyn.getDynamicObjectCollection("policies");
                            for (DynamicObject policy : policys) {
                                DynamicObject period = policy.getDynamicObject("period");
                                if (period != null) {
                                    Long periodId = period.getLong("id");
                                    if (periodId.equals(curPeriodId)) {
                                        listDyn.set("curamortamount", policy.getBigDecimal("amount"));
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        // Before the end period a scheme with status "3" starts from
                        // periodamortamount. For the DATE style this is multiplied by the factor
                        // from queryCurPeriodAmortPeriod (100 × 2 = 200), and for the CUSTOME
                        // style it is replaced by the custom policy amount.
                        if ("3".equals(status)) {
                            BigDecimal periodAmt = dbDyn.getBigDecimal("periodamortamount");
                            if (AmortStyle.DATE.getValue().equals(amortTypeVal)) {
                                BigDecimal curAmortPeriod = VoucherAmortSchemeUtils.queryCurPeriodAmortPeriod(orgId, bookTypeId,
                                        dateBegin, dateEnd, dbDyn.getBigDecimal("planperiod"));
                                periodAmt = periodAmt.multiply(curAmortPeriod);
                            } else if (AmortStyle.CUSTOME.getValue().equals(amortTypeVal)) {
                                periodAmt = getCustomCurAmount(dbDyn, listDyn, curPeriodId);
                            }
                            listDyn.set("curamortamount", periodAmt);
                        } else {
                            // Schemes with other statuses show the custom policy amount for the
                            // CUSTOME style and the flat periodamortamount for every other style.
                            if (AmortStyle.CUSTOME.getValue().equals(amortTypeVal)) {
                                listDyn.set("curamortamount", getCustomCurAmount(dbDyn, listDyn, curPeriodId));
                            } else {
                                listDyn.set("curamortamount", dbDyn.getBigDecimal("periodamortamount"));
                            }
                        }
                    }
                }

                // Each numeric column, plus the added curamortamount, gets a FmtField so values
                // display with the precision of their controlling currency field.
                QueryBuilder qb = getQueryBuilder();

                List<ListField> decimalFields = qb.getDecimalFields();

                List<FmtField> fmtFields = new ArrayList<>(decimalFields.size() + 1);

                // The entity type must define curamortamount as an amount property; it is
                // formatted against the "currency" field.
                AmountProp amountProp = (AmountProp)this.getQueryBuilder().getEntityType().getProperties().get("curamortamount");

                FmtField fmtFieldCuramort = new FmtField(amountProp, "curamortamount", "currency");

                fmtFields.add(fmtFieldCuramort);

                for (ListField field : decimalFields) {
                    // List keys use '_' where field paths use '.', so the key is rewritten to
                    // match the property names on the row objects; a column without a control
                    // field gets an empty control key.
                    FmtField fmtField = new FmtField(field.getSrcFieldProp(), field.getListFieldKey().replace('.', '_'),
                            (field.getControlField() != null ? field.getControlField().getFieldName() : ""));
                    fmtField.setControlFieldKey(field.getControlField() != null ? field.getControlField().getListFieldKey() : "");
                    fmtFields.add(fmtField);
                }

                NumberFormatProvider numberFormatProvider = new NumberFormatProvider(fmtFields, listDyns);


            // Attaching the provider to the query result makes the page's numbers render
            // formatted, including the values computed above.
            getQueryResult().setNumberFormatProvider(numberFormatProvider);

            return listDyns;
        }

        /**
         * Returns camount of the custompolicies entry whose cperiod is the current period,
         * multiplied by the rate of the first targetaccounts row, e.g. 500 × 0.4 = 200. With no
         * match the result is zero. There is no break, so if several entries match, the last one
         * wins.
         */
        private BigDecimal getCustomCurAmount(DynamicObject dbDyn, DynamicObject listDyn, Long curPeriodId) {
            BigDecimal customCurAmount = BigDecimal.ZERO;
            DynamicObjectCollection dynamicObjectCollection = dbDyn.getDynamicObjectCollection("custompolicies");
            if (!CollectionUtils.isEmpty(dynamicObjectCollection)) {
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    DynamicObject period = dynamicObject.getDynamicObject("cperiod");
                    if (period != null) {
                        Long periodId = period.getLong("id");
                        if (periodId.equals(curPeriodId)) {
                            customCurAmount = dynamicObject.getBigDecimal("camount").multiply(
                                    dbDyn.getDynamicObjectCollection("targetaccounts").get(0)
                                            .getBigDecimal("rate"));
                        }
                    }
                }
            }
            return customCurAmount;
        }
    }

    /**
     * Maps each scheme id, as a string, to the number of the voucher related to it in its account
     * book's current period. It returns null for an empty or null id list, or when no scheme is
     * found, and leaves out schemes without such a voucher.
     */
    public static Map<String, String> getVouncherNumber(List<Long> sourceBillIdList) {
        if (CollectionUtils.isEmpty(sourceBillIdList)) {
            return null;
        }

        // 获取参数
        String bookTypeField = "accountbooks";

        DynamicObject[] sourceBillDynObjs = BusinessDataServiceHelper.load("gl_voucheramortacheme",
                "org," + bookTypeField,
                new QFilter[] { new QFilter("id", "in", sourceBillIdList) });
        // 找不到任何单据，直接返回,为了减少下面很多NPE的判断
        if (sourceBillDynObjs.length == 0) {
            return null;
        }

        // Parallel lists with one entry per loaded scheme; the book query pairs them as org and
        // book type.
        List<Long> orgIDs = Arrays.stream(sourceBillDynObjs).map((schemeDyo) -> schemeDyo.getLong("org.id"))
                .collect(Collectors.toList());
        List<Long> bookTypeIDs = Arrays.stream(sourceBillDynObjs)
                .map((schemeDyo) -> schemeDyo.getLong(bookTypeField + ".id")).collect(Collectors.toList());
        // key为:组织+账簿
        Map<AccountBookHelper.Key, DynamicObject> curPeriodRepo = AccountBookHelper.get()
                .queryAcctBooks(orgIDs, bookTypeIDs, "curperiod");
        // 存放所有账簿的当前期间
        Set<Long> curPeriodIdList = curPeriodRepo.values().stream().map(x -> x.getLong("curperiod"))
                .collect(Collectors.toSet());

        // Reads all voucher relations whose source is one of the schemes; each gives the target
        // voucher and its period.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("srcentity", "in", sourceBillIdList);
        // key1:摊销方案单据Id
        // key2:期间Id
        // value:凭证Id
        Map<Long, Map<Long, Long>> srcId2Period2VchId = new HashMap<>(sourceBillIdList.size());
        // 查询凭证Id列表
        try (DataSet relationDataSet = QueryServiceHelper.queryDataSet(VoucherAmortSchemeListPlugin.class.getName(),
                "gl_voucherrelation",
                String.join(",", "targentity", "srcentity", "period"),
                qfBuilder.toArray(),
                null)) {
            for (Row row : relationDataSet) {
                Long srcBillId = row.getLong("srcentity");
                // Builds scheme → period → voucher; if two relations share a scheme and period,
                // the later row overwrites the earlier.
                srcId2Period2VchId.putIfAbsent(srcBillId, new HashMap<>(16));
                srcId2Period2VchId.get(srcBillId).put(row.getLong("period"),
                        row.getLong("targentity"));
            }
        }

        // Flattens every related voucher id, in any period, for a single voucher query.
        Collection<Long> voucherIdCollection = srcId2Period2VchId.values().stream()
                .flatMap(x -> x.values().stream()).collect(Collectors.toList());

        Map<String, String> voucherIdPeriodVoucherNoMap = new HashMap<>(voucherIdCollection.size());
        // The builder is reused, so the relation filter must be cleared first. The period filter
        // accepts any book's current period, so the exact scheme and period pairing is applied
        // later by the composite key.
        qfBuilder.clear();
        qfBuilder.add("id", "in", voucherIdCollection);
        // 只查询当前期间的摊销凭证
        qfBuilder.add("period", "in", curPeriodIdList);
        // 查询凭证号
        try (DataSet voucherDataSet = VoucherQueryUtils.queryDataSet(
                String.join(",", "id", "period", "billno"), qfBuilder.toArray(),
                null, -1)) {
            for (Row row : voucherDataSet) {
                Long voucherId = row.getLong("id");
                Long periodId = row.getLong("period");
                String voucherNo = row.getString("billno");
                // Composite key "voucherId_periodId", e.g. "1001_55", so a voucher counts only for
                // the period it was posted in.
                String key = voucherId + "_" + periodId;
                voucherIdPeriodVoucherNoMap.put(key, voucherNo);
            }
        }

        // 记录摊销方案的的关联的与本期的凭证
        Map<String, String> sourceBillIdVoucherNoMap = new HashMap<>(sourceBillDynObjs.length);
        for (DynamicObject sourceBillDynObj : sourceBillDynObjs) {
            long sourceBillId = sourceBillDynObj.getLong("id");
            Long orgID = sourceBillDynObj.getLong("org.id");
            Long bookTypeID = sourceBillDynObj.getLong(bookTypeField + ".id");
            DynamicObject acctBookDyn = curPeriodRepo.get(new AccountBookHelper.Key(orgID, bookTypeID));
            // 找不到账簿时当前期间取0
            long curPeriodId = acctBookDyn == null ? 0L : acctBookDyn.getLong("curperiod");
            Long voucherId = srcId2Period2VchId.getOrDefault(sourceBillId, Collections.emptyMap())
                    .get(curPeriodId);
            // voucherId is null when the scheme has no relation in that period, and the key then
            // begins with "null_".
            String key = voucherId + "_" + curPeriodId;
            String voucherNo = voucherIdPeriodVoucherNoMap.get(key);
            // Blank or missing numbers are skipped, so only schemes with a current-period voucher
            // appear in the result.
            if (StringUtils.isNotBlank(voucherNo)) {
                sourceBillIdVoucherNoMap.put(String.valueOf(sourceBillId), voucherNo);
            }
        }
        return sourceBillIdVoucherNoMap;
    }

    /**
     * Opens the scheme's current-period voucher when its vouchernumber cell is clicked.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        IFormView view = this.getView();
        ListShowParameter listShowParameter = (ListShowParameter) view.getFormShowParameter();
        // In lookup mode clicks are left to the default handling.
        if (listShowParameter.isLookUp()) {
            return;
        }
        HyperLinkClickEvent hyperClick = args.getHyperLinkClickEvent();
        BillList billList = this.getControl("BillListAp");
        String booksName = "accountbooks";
        if ("vouchernumber".equals(hyperClick.getFieldName())) {
            // Cancels the default hyperlink action so only the voucher is opened.
            args.setCancel(Boolean.TRUE);
            Object fid = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();

            DynamicObject data = BusinessDataServiceHelper.loadSingle(billList.getBillFormId(),
                    "org," + booksName,
                    new QFilter[] { new QFilter("id", "=", fid) });

            if (data != null) {
                // The current period is taken from the account book matching the scheme's org and
                // book type.
                DynamicObject accountbook = BusinessDataServiceHelper.loadSingle("gl_accountbook", "curperiod.id",
                        new QFilter[]{new QFilter("org", "=", data.get("org.id")), new QFilter("bookstype", "=", data.get(booksName + ".id"))});

                QFBuilder qfBuilder = new QFBuilder();
                qfBuilder.add("srcentity", "=", fid);
                try (DataSet voucherRelationDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        "gl_voucherrelation",
                        "targentity", qfBuilder.toArray(), null)) {
                    List<Long> voucherIdList = new ArrayList<>(10);
                    for (Row row : voucherRelationDataSet) {
                        voucherIdList.add(row.getLong("targentity"));
                    }
                    qfBuilder.clear();
                    qfBuilder.add("id", "in", voucherIdList);
                    // Of the related vouchers, only those in the current period qualify; a limit
                    // of 1 returns at most one, and that one is opened.
                    qfBuilder.add("period", "=", accountbook.getLong("curperiod.id"));
                    List<Object> voucherPkValueList = VoucherQueryUtils.queryPrimaryKeys(qfBuilder.toArray(), null, 1);
                    if (!voucherPkValueList.isEmpty()) {
                        VoucherUtil.hyperVoucher(data.getLong("org.id"), (Long) voucherPkValueList.get(0), view);
                    }
                }

            }
        }
    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        // Fills assist group text on the exported rows after the base export query.
        super.afterQueryOfExport(e);
        DynamicObject[] queryVals = e.getQueryValues();
        for (DynamicObject queryVal : queryVals) {
            // Both the target and destination account entries get their assist group description.
            setAssgrp(queryVal, "targetaccounts", "targetrowid", "targetassgrp");
            setAssgrp(queryVal, "destaccounts", "destrowid", "destassgrp");

        }
    }

    /**
     * @name 获取辅助核算
     * @description 将分录的辅助核算描述写入导出字段
     */
    private void setAssgrp(DynamicObject queryVal, String accountsRowName, String rowidRowName, String assgrpRowName) {
        // Builds text such as "Dept:D01,D02;Note:a,b;" for each entry row. Manual text values have
        // ';' replaced by ',' so the ';' separator stays unambiguous. Base-data values are shown
        // by number, joined with ','. A field with no values gives "name:;".
        Long orgId = queryVal.getDynamicObject("org").getLong("id");
        DynamicObjectCollection entryEntity = queryVal.getDynamicObjectCollection(accountsRowName);
        for (DynamicObject entryRow : entryEntity) {
            DynamicProperty rowIdProperty = entryEntity.getDynamicObjectType().getProperty(rowidRowName);
            DynamicProperty assGrpProp = entryEntity.getDynamicObjectType().getProperty(assgrpRowName);
            // If the template exports no assist group column the whole collection is skipped; if
            // it has one but lacks the row id column, export stops with an error, since the row id
            // is needed to find the assist group.
            if (assGrpProp == null){
                return;
            }
            if (rowIdProperty == null){
                throw new KDBizException(ResManager.loadKDString("模板需配置“行ID”字段允许引出或引入。", "VoucherAmortSchemeListPlugin_1", GLApp.instance.formpluginModule()));
            }
            StringBuilder desc = new StringBuilder();
            String targetrowid = entryRow.getString(rowidRowName);
            // The assist group record is resolved from the row id within the scheme's org; rows
            // without one keep their value unchanged.
            DynamicObject assgrpDyn = FPFormUtil.queryFinalProcessAssgrpDyn(targetrowid, orgId);
            if (assgrpDyn == null) {
                continue;
            }

            DynamicObjectCollection entries = assgrpDyn.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entries) {
                String name = entry.getDynamicObject("fieldname").getString("name");
                String valuetype = entry.getDynamicObject("fieldname").getString("valuetype");
                if (AssistValueType.isManualTxt(valuetype)) {
                    desc.append(name).append(':');
                    String value = entry.getString("txtval");
                    value = value.replaceAll(";", ",");
                    desc.append(value);
                    desc.append(';');
                    // The row is updated here too, but the set after the loop writes the full text
                    // of all fields anyway.
                    entryRow.set(assgrpRowName,desc.toString());
                    continue;
                }
                DynamicObject valuesource = entry.getDynamicObject("fieldname").getDynamicObject("valuesource");
                if(valuesource==null){
                    continue;
                }
                String fieldnumber = valuesource.getString("number");
                // The entity's id-to-number map is loaded on first use and then served from the
                // cache.
                if (!assgrpNumberMap.containsKey(fieldnumber)){
                    assgrpNumberMap = getAssgrpNumberMap(assgrpNumberMap,fieldnumber);
                }
                DynamicObjectCollection values = entry.getDynamicObjectCollection("value");
                if(!values.isEmpty()) {
                    desc.append(name).append(':');
                    for (int i = 0; i < values.size(); i++) {
                        DynamicObject value = (DynamicObject)values.get(i);
                        String number = assgrpNumberMap.get(fieldnumber).get(value.getLong("fbasedataid_id"));
                        desc.append(number).append(',');
                    }
                    // Drops the trailing ',' after the last number before closing the field with
                    // ';'.
                    desc.deleteCharAt(desc.length() - 1);
                    desc.append(';');
                }else{
                    desc.append(name).append(':').append(';');
                }
            }
            entryRow.set(assgrpRowName,desc.toString());
        }
    }


    /**
     * Loads id and number of every record of the entity, with no filter, and stores the map in the
     * given cache, which it also returns.
     */
    private Map<String, Map<Long,String>> getAssgrpNumberMap( Map<String, Map<Long,String>> assgrpNumberMap,String fieldnumber) {
        DynamicObjectCollection dyns = QueryServiceHelper.query(fieldnumber,"id,number",null);
        Map<Long,String> map = new HashMap<>(dyns.size());
        for (DynamicObject dyn : dyns) {
            map.put(dyn.getLong("id"),dyn.getString("number"));
        }
        assgrpNumberMap.put(fieldnumber,map);
        return assgrpNumberMap;
    }

}
