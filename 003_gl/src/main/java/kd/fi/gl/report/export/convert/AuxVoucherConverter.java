/*
 * Turns one voucher-entry row into a SubsidiaryRow of row type "2" with voucher identity, dates,
 * account and amounts, plus currency and quantity figures when the query asks for them. convertTo
 * reads vouchertypeMap, orgCurLocalMap, acctID2MIDMap, acctMID2IDMap, queryParamRpt, periodMap and
 * flexFieldNames from the custom params. The entry's account id is resolved to a master id through
 * acctID2MIDMap, which queryLastVersionAccount fills on demand, and then to the account held in
 * acctMID2IDMap, so entries booked against different versions of one master account share its
 * number and group key. It also builds a group key like the opening-balance rows and a voucher key
 * from period, booked date, voucher word, number and sequence.
 */
package kd.fi.gl.report.export.convert;

import com.google.common.base.Joiner;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.model.Context;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.subsidiary.SubsidiaryAccount;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.report.subsidiary.SubsidiaryReportDatasetBuilder;
import kd.fi.gl.report.subsidiary.SubsidiaryRow;
import kd.fi.gl.util.GLUtil;

public class AuxVoucherConverter implements IDatasetRowTypeConverter<SubsidiaryRow> {


    @Override
    public SubsidiaryRow convertTo(Context context, Row row) {
        return null;
    }

    @Override
    public SubsidiaryRow convertTo(ReportQueryParam param, Row row) {
        // 凭证类型 0 ,1 凭证字信息
        Tuple<Map<Long, String>, Map<Long, String>> vouchertypeMap = (Tuple<Map<Long, String>, Map<Long, String>>) param.getCustomParam().get("vouchertypeMap");
        // 组织与本位币
        Map<Long, Long> orgCurLocalMap = (Map<Long, Long>) param.getCustomParam().get("orgCurLocalMap");
        // 会计科目
        Map<Long, SubsidiaryAccount> acctID2MIDMap = (Map<Long, SubsidiaryAccount>) param.getCustomParam().get("acctID2MIDMap");
        Map<Long, SubsidiaryAccount> acctMID2IDMap = (Map<Long, SubsidiaryAccount>) param.getCustomParam().get("acctMID2IDMap");
        // 查询参数
        QueryParamRpt qpRpt = (QueryParamRpt) param.getCustomParam().get("queryParamRpt");
        // 会计期间信息
        Map<Long, SubsidiaryPeriod> periodMap = (Map<Long, SubsidiaryPeriod>) param.getCustomParam().get("periodMap");
        // 辅助项字段名
        List<String> flexFieldNames = (List<String>) param.getCustomParam().get("flexFieldNames");

        List<Object> groupKeys = new ArrayList<>(16);

        SubsidiaryRow subsidiaryRow = new SubsidiaryRow();
        // 分录类型 1：期初余额， 2：凭证分录
        subsidiaryRow.setRowtype("2");

        // 凭证id
        subsidiaryRow.setVoucherId(row.getLong("voucherid"));

        // 凭证号
        subsidiaryRow.setVoucherNo(row.getString("billno"));

        // 凭证字号
        String voucherNumber = vouchertypeMap.item1.get(row.getLong("vouchertype")) + row.getString("billno");
        subsidiaryRow.setVoucherNum(voucherNumber);

        // 凭证字
        subsidiaryRow.setVtNum(vouchertypeMap.item2.get(row.getLong("vouchertype")));

        // 序号
        subsidiaryRow.setSeq(row.getInteger("accountseq"));

        // 业务日期
        subsidiaryRow.setBizDate(row.getDate("bizdate"));

        // 记账日期
        subsidiaryRow.setBookedDate(row.getDate("bookeddate"));
        // The yyyy-MM-dd string also feeds the voucher key below; a new formatter is created on
        // each call.
        DateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd");
        subsidiaryRow.setBookedDateStr(dFormat.format(row.getDate("bookeddate")));

        // 核算组织
        subsidiaryRow.setOrgId(row.getLong("org"));
        groupKeys.add(row.getLong("org"));

        // 辅助项
        Tuple<String, Object>[] flexTuple = new Tuple[flexFieldNames.size()];
        for (int i = 0; i < flexFieldNames.size(); i++) {
            flexTuple[i] = Tuple.create(flexFieldNames.get(i), row.get(flexFieldNames.get(i)));
            groupKeys.add(row.get(flexFieldNames.get(i)));
        }
        subsidiaryRow.setFlexTuple(flexTuple);

        // 凭证分录ID
        subsidiaryRow.setVoucherEntryId(row.getLong("fentryid"));

        // 摘要
        subsidiaryRow.setVoucherDesc(row.getString("desc"));

        // 会计科目不存在时补充查询
        SubsidiaryAccount lastAccount = acctID2MIDMap.get(row.getLong("account"));
        if(Objects.isNull(lastAccount)){
            queryLastVersionAccount(param, row, acctID2MIDMap, qpRpt);
        }
        // Two steps: version id to master id, then master id to the account in acctMID2IDMap; that
        // map is not refilled here, so the master id must already be in it.
        Long masterid = acctID2MIDMap.get(row.getLong("account")).getMasterid();
        SubsidiaryAccount account = acctMID2IDMap.get(masterid);
        subsidiaryRow.setAccountId(account.getId());
        // The number comes from the master-id account, matching the number the opening-balance
        // rows put in the group key.
        groupKeys.add(account.getNumber());

        subsidiaryRow.setAccountMasterId(account.getMasterid());
        subsidiaryRow.setAccountName(account.getName());
        subsidiaryRow.setAccountNumber(account.getNumber());
        subsidiaryRow.setAccountDc(account.getDc());

        // 方向
        subsidiaryRow.setEndDC(row.getInteger("entrydc"));

        // 贷方金额（本位币）
        subsidiaryRow.setCreditLocal(row.getBigDecimal("creditlocal"));

        // 借方金额（本位币）
        subsidiaryRow.setDebitLocal(row.getBigDecimal("debitlocal"));

        // 余额（本位币）
        subsidiaryRow.setEndLocal(subsidiaryRow.getDebitLocal().subtract(subsidiaryRow.getCreditLocal()));

        // 本位币
        subsidiaryRow.setBaseCurrency(orgCurLocalMap.get(row.getLong("org")));

        // 按币别查询
        if (qpRpt.isQueryCurrency()) {
            // 币别
            subsidiaryRow.setCurrencyId(row.getLong("currency"));
            groupKeys.add(row.getLong("currency"));

            // 借方金额（原币）
            subsidiaryRow.setDebitFor(row.getBigDecimal("debitfor"));

            // 贷方金额（原币）
            subsidiaryRow.setCreditFor(row.getBigDecimal("creditfor"));

            // 余额（原币）
            subsidiaryRow.setEndFor(subsidiaryRow.getDebitFor().subtract(subsidiaryRow.getCreditFor()));
        }

        // 按数量查询
        if (qpRpt.isShowQty()) {
            subsidiaryRow.setMeasureUnitId(row.getLong("measureunit"));

            // 数量
            String voucherDc = row.getString("entrydc");
            // Only one side is read from the row: entrydc "1" reads debitqty, any other value
            // reads creditqty.
            if (Objects.equals(voucherDc, "1")) {
                subsidiaryRow.setDebitQty(row.getBigDecimal("debitqty"));
            } else {
                subsidiaryRow.setCreditQty(row.getBigDecimal("creditqty"));
            }
            // The end quantity subtracts credit from debit, using whatever the side not read above
            // holds.
            subsidiaryRow.setEndQty(subsidiaryRow.getDebitQty().subtract(subsidiaryRow.getCreditQty()));
        }

        // 会计期间
        subsidiaryRow.setPeriodId(row.getLong("period"));
        // periodMap must contain the period of every entry.
        subsidiaryRow.setPeriodYear(periodMap.get(row.getLong("period")).getPeriodyear());
        subsidiaryRow.setGroupKey(Joiner.on("_").useForNull("_").join(groupKeys));
        // Parts are period id, booked date string, voucher word, voucher number and sequence,
        // joined with "_"; a null part is written as "_".
        List<Object> voucherKeys = new ArrayList<>(16);
        voucherKeys.add(subsidiaryRow.getPeriodId());
        voucherKeys.add(subsidiaryRow.getBookedDateStr());
        voucherKeys.add(subsidiaryRow.getVtNum());
        voucherKeys.add(subsidiaryRow.getVoucherNo());
        voucherKeys.add(subsidiaryRow.getSeq());
        subsidiaryRow.setVoucherKey(Joiner.on("_").useForNull("_").join(voucherKeys));

        return subsidiaryRow;
    }

    /**
     * Queries bd_accountview for the single account version id on this row and stores it under its
     * id, so the caller can read its master id. The map is changed in place and written back under
     * "acctID2MIDMap", so later rows with the same id skip the query.
     */
    private void queryLastVersionAccount(ReportQueryParam param, Row row, Map<Long, SubsidiaryAccount> acctID2MIDMap, QueryParamRpt qpRpt) {
        QFilter idFilter = new QFilter("id", "=", row.getLong("account"));
        // The name column depends on a system parameter for the query's org and is aliased to
        // "name" for reading below.
        String accountNameField = GLUtil.getAcctNameBySysParam(qpRpt.getPorg());
        String selFields = String.format("masterid, id account, dc, %s name, number", accountNameField);
        DataSet dataSet = QueryServiceHelper.queryDataSet(SubsidiaryReportDatasetBuilder.class.getName() + "#initAcctID2MIDMap",
                "bd_accountview", selFields, idFilter.toArray(), null);
        // try-with-resources closes the dataset once all rows are read.
        try (DataSet ds = dataSet) {
            for (Row dynRow : ds) {
                SubsidiaryAccount account = new SubsidiaryAccount();
                account.setId(dynRow.getLong("account"));
                account.setMasterid(dynRow.getLong("masterid"));
                account.setName(dynRow.getString("name"));
                account.setDc(dynRow.getInteger("dc"));
                account.setNumber(dynRow.getString("number"));

                // Keyed by version id, unlike acctMID2IDMap, which is keyed by master id.
                acctID2MIDMap.put(account.getId(), account);
            }
            param.getCustomParam().put("acctID2MIDMap", acctID2MIDMap);
        }
    }

}
