/*
 * Turns one grouped balance row into a BalanceGroupRow carrying org, flex values, account,
 * currency, period and count. It reads acctMID2IDMap and flexFieldNames from the custom params.
 * The group key joins org, flex values, account number and currency in the same order the voucher
 * and opening converters use when querying by currency, so equal keys mark the same group.
 */
package kd.fi.gl.report.export.convert;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.bd.model.Context;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.subsidiary.BalanceGroupRow;
import kd.fi.gl.report.subsidiary.SubsidiaryAccount;

public class BalanceGroupConverter implements IDatasetRowTypeConverter<BalanceGroupRow> {

    @Override
    public BalanceGroupRow convertTo(Context context, Row row) {
        return null;
    }

    @Override
    public BalanceGroupRow convertTo(ReportQueryParam param, Row row) {
        // 会计科目映射
        Map<Long, SubsidiaryAccount> acctMID2IDMap = (Map<Long, SubsidiaryAccount>) param.getCustomParam().get("acctMID2IDMap");

        List<String> flexFieldNames = (List<String>) param.getCustomParam().get("flexFieldNames");

        List<Object> groupKeys = new ArrayList<>(8);

        BalanceGroupRow balanceGroupRow =  new BalanceGroupRow();

        // 核算组织
        balanceGroupRow.setOrgId(row.getLong("org"));
        groupKeys.add(row.getLong("org"));

        // 辅助项
        Tuple<String, Object>[] flexTuple = new Tuple[flexFieldNames.size()];

        // One tuple per flex field, in list order, each also added to the key.
        for (int i = 0; i < flexFieldNames.size(); i++) {
            flexTuple[i] = Tuple.create(flexFieldNames.get(i), row.get(flexFieldNames.get(i)));
            groupKeys.add(row.get(flexFieldNames.get(i)));
        }
        balanceGroupRow.setFlexTuple(flexTuple);

        // 会计科目
        SubsidiaryAccount account = acctMID2IDMap.get(row.getLong("account"));

        balanceGroupRow.setAccountId(account.getId());
        balanceGroupRow.setAccountMasterId(row.getLong("account"));
        balanceGroupRow.setAccountNumber(account.getNumber());
        groupKeys.add(account.getNumber());

        // 币别
        balanceGroupRow.setCurrencyId(row.getLong("currency"));
        // Currency is always part of this key, whereas the other converters add it only when
        // querying by currency.
        groupKeys.add(row.getLong("currency"));

        // 会计期间
        balanceGroupRow.setPeriodId(row.getLong("period"));

        // 计数
        balanceGroupRow.setCount(row.getInteger("count"));

        // Nulls become "_", as in the other converters' keys.
        balanceGroupRow.setGroupKey(Joiner.on("_").useForNull("_").join(groupKeys));

        return balanceGroupRow;
    }

}
