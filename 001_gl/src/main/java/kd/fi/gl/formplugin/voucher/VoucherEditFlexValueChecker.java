/*
 * Checks that each voucher entry's assist dimension values use only the flex fields its account
 * allows. All entry accounts are loaded in one cached query, and the result is turned into a map
 * from account id to the set of allowed flexfield names. Each entry's assgrp value is parsed as a
 * JSON object, and any key outside its account's set adds an error naming the row's seq. Returns
 * an empty Optional when there are no entries or no errors.
 */
package kd.fi.gl.formplugin.voucher;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.gl.util.GLApp;

public class VoucherEditFlexValueChecker {

    protected static Optional<List<String>> check(VoucherEditView voucherEditView) {
        DynamicObjectCollection voucherEntries = voucherEditView.getValueGetter().getVoucherEntries();
        if (voucherEntries.isEmpty()) {
            return Optional.empty();
        }
        // 分录科目id
        DynamicProperty accountProp = voucherEntries.getDynamicObjectType().getProperty("account_id");
        // Collecting into a Set removes duplicate ids, so each account appears once in the query.
        Set<Object> accountIdSet = voucherEntries.stream().map(accountProp::getValueFast).collect(Collectors.toSet());

        Map<Object, DynamicObject> accountDyns = BusinessDataServiceHelper.loadFromCache("bd_accountview", "checkitementry.asstactitem",
            new QFilter("id", "in", accountIdSet).toArray());

        // Assist rows without an asstactitem are skipped, so they add no allowed field.
        Map<Object, Set<String>> accountIdFlexsMap = accountDyns.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, accountEntry -> {
            DynamicObjectCollection assistEntries = accountEntry.getValue().getDynamicObjectCollection("checkitementry");
            return assistEntries.stream().map(assistEntry -> assistEntry.getDynamicObject("asstactitem")).filter(Objects::nonNull)
                .map(asstItem -> asstItem.getString("flexfield")).collect(Collectors.toSet());
        }));

        List<String> errors = new ArrayList<>(voucherEntries.size());
        // 分录核算维度
        DynamicProperty assgrpProp = voucherEntries.getDynamicObjectType().getProperty("assgrp");
        // 分录序号
        DynamicProperty seqProp = voucherEntries.getDynamicObjectType().getProperty("seq");
        for (DynamicObject voucherEntry : voucherEntries) {
            DynamicObject assgrp = (DynamicObject)assgrpProp.getValueFast(voucherEntry);
            String assVals;
            // Rows with no assist group, or an empty value, have nothing to check.
            if (assgrp == null || StringUtils.isEmpty(assVals = assgrp.getString("value"))) {
                continue;
            }
            // Copied into a HashSet because removeAll changes it. For example, keys {f1, f2}
            // checked against an allowed set {f1} leave {f2}, which flags the row.
            Set<String> flexsOnEntry = new HashSet<>(JSON.parseObject(assVals).keySet());
            Object accountId = accountProp.getValueFast(voucherEntry);
            // An account missing from the loaded map allows no fields, so any dimension key on
            // that row is reported.
            Set<String> flexs = accountIdFlexsMap.getOrDefault(accountId, Collections.emptySet());
            flexsOnEntry.removeAll(flexs);
            if (CollectionUtils.isNotEmpty(flexsOnEntry)) {
                errors.add(String
                    .format(ResManager.loadKDString("第%1$s行核算维度数据错误，请尝试重新选择科目做账。", "VoucherEditFlexValueChecker_0", GLApp.instance.formpluginModule()),
                        seqProp.getValueFast(voucherEntry)));
            }
        }
        if (CollectionUtils.isNotEmpty(errors)) {
            return Optional.of(errors);
        }
        return Optional.empty();
    }

}
