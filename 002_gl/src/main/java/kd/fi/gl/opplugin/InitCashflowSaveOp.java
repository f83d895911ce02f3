/*
 * Saves initial cash-flow rows by replacing stored rows that have the same key. It registers a
 * validator bound to itself, and that validator fills the protected sets and key map below. Before
 * the transaction, those values filter a query of gl_initcashflow, and stored rows whose key is in
 * the map are collected. At the start of the transaction those rows are deleted.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.gl.balcal.InitCashFlowKey;

/**
 * 现金流量初始化录入-保存
 *
 */
public class InitCashflowSaveOp extends AbstractOperationServicePlugIn {//InitCashflowSaveOp

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Passing this lets the validator write the filter sets and the key map.
        e.getValidators().add(new InitCashFlowSaveValidator(this));
    }

    protected Set<Long> orgs = new HashSet<>(8);
    protected Set<Long> booktypes = new HashSet<>(2);
    protected Set<Long> cfItemMids = new HashSet<>(32);
    /**
     * Null once the validator has seen too many assgrp ids.
     */
    protected Set<Long> assgrps;
    protected Set<Long> currencys = new HashSet<>(2);
    protected Map<InitCashFlowKey, Long> existedKeyMap;
    protected Map<String, Set<Long>> comAssistMap = new HashMap<>(2);

    private Set<Long> existIds;

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        existIds = new HashSet<>();
        // Defaults to a condition no row satisfies, so a null assgrps makes the query return
        // nothing and nothing is deleted.
        QFilter assgrpF = QFilter.of("1!=1");
        if (this.assgrps != null) {
            assgrpF = new QFilter("assgrp", "in", assgrps);
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(assgrpF);
        filters.add(new QFilter("org", "in", orgs));
        filters.add(new QFilter("booktype", "in", booktypes));
        filters.add(new QFilter("cfitem.masterid", "in", cfItemMids));
        filters.add(new QFilter("currency", "in", currencys));
        // Adds one filter per common-dimension key, narrowing to the values collected from the
        // batch.
        this.comAssistMap.forEach((k, v) -> filters.add(new QFilter(k, "in", v)));
        Set<String> comAssistKeys = this.comAssistMap.keySet();
        String sels = "id, org, booktype, cfitem.masterid, assgrp, currency";
        if (!CollectionUtils.isEmpty(comAssistKeys)) {
            sels += "," + StringUtils.join(comAssistKeys.toArray(), ",");
        }
        QueryServiceHelper.queryDataSet("queryInitCash", "gl_initcashflow", sels, filters.toArray(new QFilter[0]), null, -1)
                .forEachRemaining(initCashDyo -> {
                    // The stored row's common-dimension values are read in the key set's order to
                    // form its key.
                    List<Long> comassists = new ArrayList<>();
                    comAssistKeys.forEach(key -> {
                        comassists.add(initCashDyo.getLong(key));
                    });
                    InitCashFlowKey initCashFlowKey = new InitCashFlowKey(initCashDyo.getLong("org"),
                            initCashDyo.getLong("booktype"),
                            initCashDyo.getLong("cfitem.masterid"),
                            initCashDyo.getLong("assgrp"),
                            initCashDyo.getLong("currency"),
                            comassists
                    );
                    // Only rows whose key appears in existedKeyMap are marked; the filters above
                    // just narrow the query.
                    Optional.ofNullable(existedKeyMap.get(initCashFlowKey))
                            .ifPresent(ignore -> existIds.add(initCashDyo.getLong("id")));
                });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Deletes by id only when matches were found, removing the stored rows that the incoming
        // rows replace.
        if (this.existIds.size() > 0) {
            DeleteServiceHelper.delete("gl_initcashflow", new QFilter[]{new QFilter("id", "in", existIds)});
        }
    }
}//InitCashflowSaveOp
