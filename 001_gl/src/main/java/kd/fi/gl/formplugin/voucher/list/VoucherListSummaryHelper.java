/*
 * Computes list summary totals for voucher debit and credit amount columns, when a system property
 * enables it. The work is split between the voucher table and the gl_balance table.
 * checkBalQueryEnable decides whether the sum fields and filters fit the balance dimensions.
 * getSummaryResult then sums vouchers with statuses other than B and C through SumQuery, and adds
 * aggregates from gl_balance, whose filters are translated from the voucher filters. The shared
 * QueryBuilder has its filters swapped and restored during the voucher sum, so it must not be used
 * elsewhere while this runs.
 */
package kd.fi.gl.formplugin.voucher.list;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.list.query.impl.SumQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;

public class VoucherListSummaryHelper {

    private static final Log LOGGER = LogFactory.getLog(VoucherListSummaryHelper.class);

    /**
     * Read on every check; when the property is absent the balance path stays off.
     */
    private static final String KEY_ENABLE_BAL_QUERY = "fi.gl.voucher.query.balQuery.enable";

    private static final String ENTRIES = "entries.";

    private static boolean isBalQueryEnable() {
        boolean isBalQueryEnable = Boolean.parseBoolean(
                AppHelper.getSystemProperty(KEY_ENABLE_BAL_QUERY, Boolean.FALSE.toString()));
        LOGGER.info("VoucherListSummaryHelper_isBalQueryEnable:" + isBalQueryEnable);
        return isBalQueryEnable;
    }

    /**
     * Returns true only when the property is on, there are sum fields and filters, and one of two
     * cases holds. In the first, every sum field is debitlocal, creditlocal, debitori or
     * creditori, and every filter fits the balance dimensions including entry ones. In the second,
     * the sum fields may also include debitlocamount and creditlocamount, but filters are limited
     * to header dimensions, entries.eorg, entries.eperiod and a qualifying billstatus filter. Keys
     * compare case-insensitively.
     */
    public static boolean checkBalQueryEnable(QueryBuilder queryBuilder) {
        if (!isBalQueryEnable()) {
            return false;
        }
        List<ListField> sumFields = queryBuilder.getSumFields();
        if (CollectionUtils.isEmpty(sumFields)) {
            return false;
        }
        QFilter[] filters = queryBuilder.getFilters();
        if (filters == null || filters.length == 0) {
            return false;
        }

        if (sumFields.stream()
                .allMatch(x -> "debitlocal".equalsIgnoreCase(x.getKey()) || "creditlocal".equalsIgnoreCase(x.getKey())
                        || "debitori".equalsIgnoreCase(x.getKey()) || "creditori".equalsIgnoreCase(x.getKey()))
                && Arrays.stream(filters).allMatch(x -> isFilterMatchBalanceDim(x, true))) {
            return true;
        }
        return sumFields
                .stream()
                .allMatch(x -> "debitlocal".equalsIgnoreCase(x.getKey()) || "creditlocal".equalsIgnoreCase(x.getKey())
                        || "debitori".equalsIgnoreCase(x.getKey()) || "creditori".equalsIgnoreCase(x.getKey())
                        || "debitlocamount".equalsIgnoreCase(x.getKey())
                        || "creditlocamount".equalsIgnoreCase(x.getKey()))
                && Arrays.stream(filters).allMatch(x -> isFilterMatchBalanceDim(x, false));
    }

    /**
     * A filter with nested filters or no property never matches. The prefixes org, booktype,
     * period, accounttable, entries.eorg and entries.eperiod always match. Account, assgrp,
     * currency, measureunit and the common assist keys (bare or with .id) match only when
     * withEntry is true, because && binds tighter than the surrounding ||.
     */
    private static boolean isFilterMatchBalanceDim(QFilter filter, boolean withEntry) {
        if (!CollectionUtils.isEmpty(filter.getNests(false))) {
            return false;
        }
        String property = filter.getProperty();
        if (property == null) {
            return false;
        }
        return isStatusFilterMatchBalQuery(filter) || property.startsWith("org")
                || property.startsWith("booktype")
                || property.startsWith("period")
                || property.startsWith("accounttable")
                || property.startsWith("entries.eorg")
                || property.startsWith("entries.eperiod")
                || withEntry
                && (property.equalsIgnoreCase("entries.account")
                || property.equalsIgnoreCase("entries.account.id")
                || property.equalsIgnoreCase("entries.assgrp")
                || property.equalsIgnoreCase("entries.assgrp.id")
                || property.startsWith("entries.currency")
                || property.startsWith("entries.measureunit")
                || ComAssistTable.getMaxCommonAssistKeys()
                .stream()
                .map(k -> ENTRIES + k)
                .anyMatch(x -> property.equalsIgnoreCase(x) || property.equalsIgnoreCase(x + ".id")));
    }

    /**
     * A billstatus filter qualifies only if its effective status set holds both B and C. For
     * example, "in [B,C,D]" and "not in [A]" (giving B, C, D) qualify, but "= B" does not.
     */
    private static boolean isStatusFilterMatchBalQuery(QFilter filter) {
        if ("billstatus".equalsIgnoreCase(filter.getProperty())) {
            Set<String> statusInFilter = getStatusInFilter(filter);
            return statusInFilter.contains("B") && statusInFilter.contains("C");
        } else {
            return false;
        }
    }

    /**
     * Resolves the filter to the statuses it admits. The operators "in" and "=" return the given
     * values, while "not in" and "!=" return the complement within A, B, C and D; for example, "!=
     * D" gives A, B, C. Any other operator yields an empty set.
     */
    private static Set<String> getStatusInFilter(QFilter statusFilter) {
        String cp = statusFilter.getCP();
        final Set<String> statusInFilter = convertValueToList(
                statusFilter.getValue()).stream()
                .map(Object::toString)
                .collect(Collectors.toSet());
        switch (cp) {
            case "in":
            case "=": {
                return statusInFilter;
            }
            case "not in":
            case "!=": {
                final Set<String> allStatus = Sets.newHashSet("A", "B", "C", "D");
                allStatus.removeIf(statusInFilter::contains);
                return allStatus;
            }
            default: {
                return Collections.emptySet();
            }
        }
    }

    /**
     * Normalises a filter value to a list without null elements. A collection or object array is
     * flattened, a single value is wrapped, and null gives an empty list.
     */
    private static List<Object> convertValueToList(Object value) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().filter(Objects::nonNull).collect(Collectors.toList());
        } else if (value != null && value.getClass().isArray()) {
            return Arrays.stream((Object[]) value).filter(Objects::nonNull).collect(Collectors.toList());
        } else if (value != null) {
            return Collections.singletonList(value);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Returns empty when the balance path does not apply. Otherwise each balance aggregate that is
     * not blank is added to the voucher summary result at the same index, so both are paired
     * purely by position.
     */
    public static Optional<List<SummaryResult>> getSummaryResult(QueryBuilder queryBuilder, ComAssistTable comAssistTable) {
        if (!checkBalQueryEnable(queryBuilder)) {
            return Optional.empty();
        }
        List<SummaryResult> summaryResults = sumVoucher(queryBuilder);

        Object[] balSums = sumBalance(queryBuilder, comAssistTable);
        for (int i = 0; i < summaryResults.size(); i++) {
            if (!StringUtils.isBlank(balSums[i])) {
                SummaryResult summaryResult = summaryResults.get(i);
                summaryResult.addResult(new BigDecimal(balSums[i].toString()));
            }
        }
        return Optional.of(summaryResults);
    }

    /**
     * Sums only vouchers whose statuses the balance table does not cover. Without a qualifying
     * status filter, billstatus in A, D is added. Otherwise the status filters are replaced by one
     * listing their union minus B and C; for example, "in [A,B,C]" becomes "in [A]".
     */
    private static List<SummaryResult> sumVoucher(QueryBuilder queryBuilder) {
        final QFilter[] filters = queryBuilder.getFilters();
        List<QFilter> voucherFilters = Arrays.stream(filters).collect(Collectors.toList());
        List<QFilter> statusFilters = Arrays.stream(filters)
                .filter(VoucherListSummaryHelper::isStatusFilterMatchBalQuery)
                .collect(Collectors.toList());
        Set<String> status = statusFilters.stream()
                .flatMap(x -> getStatusInFilter(x).stream())
                .collect(Collectors.toSet());
        if (status.isEmpty()) {
            voucherFilters.add(
                    new QFilter("billstatus", "in", Lists.newArrayList("A", "D")));
        } else {
            voucherFilters.removeAll(statusFilters);
            status.remove("B");
            status.remove("C");
            // If only B and C were requested, the balance covers everything, so a zero result is
            // built for each sum field. Dots in the key become underscores, e.g.
            // entries.debitlocal becomes entries_debitlocal.
            if (status.isEmpty()) {
                List<ListField> sumFields = queryBuilder.getSumFields();
                List<SummaryResult> summaryResults = new ArrayList<>(sumFields.size());
                for (ListField sumField : sumFields) {
                    SummaryResult summaryResult = new SummaryResult(sumField.getListFieldKey().replace('.', '_'),
                            BigDecimal.ZERO, sumField.getSummary());
                    summaryResults.add(summaryResult);
                }
                return summaryResults;
            } else {
                voucherFilters.add(new QFilter("billstatus", "in", status));
            }
        }
        // SumQuery takes the builder itself, so the new filters are set for the call and the
        // original array is put back afterwards; sumBalance reads the builder's filters next and
        // needs the originals.
        queryBuilder.setFilters(voucherFilters.toArray(new QFilter[]{}));
        List<SummaryResult> summaryResults = SumQuery.getSummaryResults(queryBuilder);
        queryBuilder.setFilters(filters);
        return summaryResults;
    }

    /**
     * Translates each voucher filter into a gl_balance filter, dropping those with no counterpart,
     * such as billstatus. If none survive, every sum field gets zero. Otherwise each sum field
     * becomes an expression like "sum(debitlocal) debitlocamount", aggregated over gl_balance on
     * the voucher entity's route key.
     */
    private static Object[] sumBalance(QueryBuilder queryBuilder, ComAssistTable comAssistTable) {
        final QFilter[] filters = queryBuilder.getFilters();
        final List<QFilter> balanceFilters = new ArrayList<>(filters.length);
        Arrays.stream(filters)
                .forEach(x -> convertVoucherFilterToBalanceFilter(x, comAssistTable).ifPresent(balanceFilters::add));
        if (balanceFilters.isEmpty()) {
            return queryBuilder.getSumFields().stream().map(x -> BigDecimal.ZERO).toArray();
        } else {
            List<ListField> sumFields = queryBuilder.getSumFields();
            String[] sums = sumFields.stream()
                    .map(x -> mapToBalanceAmtField(x.getKey()).map(s -> "sum(" + s + ") " + x.getKey()).orElse(null))
                    .filter(Objects::nonNull)
                    .toArray(String[]::new);
            ORM orm = ORM.create();
            orm.setDataEntityType("gl_balance", EntityMetadataCache.getDataEntityType("gl_balance"));
            return orm.aggregate(queryBuilder.getEntityType()
                    .getDBRouteKey(), "gl_balance", sums, balanceFilters.toArray(new QFilter[0]));
        }
    }

    /**
     * Maps a voucher amount column to its gl_balance column. The switch is case-sensitive, and
     * unknown keys give empty.
     */
    private static Optional<String> mapToBalanceAmtField(String voucherAmtField) {
        switch (voucherAmtField) {
            case "debitlocal":
            case "debitlocamount": {
                return Optional.of("debitlocal");
            }
            case "creditlocal":
            case "creditlocamount": {
                return Optional.of("creditlocal");
            }
            case "debitori": {
                return Optional.of("debitfor");
            }
            case "creditori": {
                return Optional.of("creditfor");
            }
            default: {
                return Optional.empty();
            }
        }
    }

    private static Optional<QFilter> convertVoucherFilterToBalanceFilter(QFilter qFilter,
                                                                         ComAssistTable comAssistTable) {
        // Filters with no property, entries.eorg and entries.eperiod are dropped; header
        // dimensions pass through unchanged.
        String property = qFilter.getProperty();
        if (property == null ||
                property.startsWith("entries.eorg") || property.startsWith("entries.eperiod")) {
            return Optional.empty();
        }
        if (property.startsWith("org")
                || property.startsWith("booktype")
                || property.startsWith("period")
                || property.startsWith("accounttable")) {
            return Optional.of(qFilter);
        }
        // Assgrp, currency and measureunit are filtered on the balance under the same path once
        // "entries." is removed, e.g. entries.currency.id becomes currency.id.
        if (property.equalsIgnoreCase("entries.assgrp")
                || property.equalsIgnoreCase("entries.assgrp.id")
                || property.startsWith("entries.currency")
                || property.startsWith("entries.measureunit")) {
            return Optional.of(
                    new QFilter(qFilter.getProperty().replace(ENTRIES, ""), qFilter.getCP(), qFilter.getValue()));
        } else if (property.startsWith("entries.account")) {
            // The original operator and value are applied to bd_accountview ids, and the balance
            // is filtered by the master ids found.
            QFilter idF = new QFilter("id", qFilter.getCP(), qFilter.getValue());
            List<Long> mids = BusinessDataServiceHelper.loadFromCache("bd_accountview", "masterid", idF.toArray())
                    .values()
                    .stream()
                    .map(acct -> acct.getLong("masterid"))
                    .collect(Collectors.toList());
            return Optional.of(new QFilter("account", "in", mids));
        } else if (comAssistTable != null && property.startsWith("entries.comassist")) {
            // The key is the second path segment, e.g. entries.comassist1.id gives comassist1. Its
            // value source entity supplies the master ids; an unknown key or a null table drops
            // the filter.
            String comAssistKey = property.split("\\.")[1];
            Optional<CommonAssist> commonAssist = comAssistTable.getCommonAssist(comAssistKey);
            if (commonAssist.isPresent()) {
                String comAssistEntity = commonAssist.get().getValueSource();
                Set<Long> mids = BusinessDataServiceHelper
                        .loadFromCache(comAssistEntity, "masterid", new QFilter("id", qFilter.getCP(), qFilter.getValue()).toArray())
                        .values()
                        .stream()
                        .map(dyo -> dyo.getLong("masterid"))
                        .collect(Collectors.toSet());
                return Optional.of(new QFilter(comAssistKey, "in", mids));
            }
        }
        return Optional.empty();
    }
}
