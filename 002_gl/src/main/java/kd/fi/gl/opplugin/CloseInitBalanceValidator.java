/*
 * Runs the checks that must pass before a ledger book (`DynamicObject` with org, book type and
 * flags) may end its initialisation phase. `validate` rejects disabled or already-closed books.
 * For the others it first checks that the opening-balance debits equal the credits. This is done
 * per balanced common-assist dimension and is repeated for budget accounts when the book's
 * accounting system enables budgeting. It then calls `checkReci` to compare current-account
 * initial balances with the general initial balances, keyed by account, currency and assist
 * values. The names shown in messages come from lazily filled caches in the instance fields, so
 * one validator instance serves one batch of books.
 */
package kd.fi.gl.opplugin;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.comassist.CommonDimensionValue;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SystemParamHelper;

/**
 * 结束初始化校验
 */
public class CloseInitBalanceValidator extends AbstractValidator {

    /**
     * User-specific number format captured when the validator is built. `formatBigDeciml` changes
     * its fraction digits on every call, so the precision depends on the last call.
     */
    private FormatObject fobj = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
    private static final Log logger = LogFactory.getLog(CloseInitBalanceValidator.class);

    //公共辅助核算key集合
    private final List<String> maxCommonAssistKeys = ComAssistTable.getMaxCommonAssistKeys();

    /**
     * Checks each book in order and stops at the first rule that fails. A disabled book or an
     * already-closed book gets exactly one error and no balance checks. Every other book gets the
     * debit/credit checks and then the current-account comparison, and each failure adds its own
     * error message.
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject book = dataEntity.getDataEntity();
            if (!book.getBoolean("enable")) {
                addMessage(dataEntity, ResManager.loadKDString("账簿已禁用，不能结束初始化",
                        "CloseInitBalanceValidator_0", "fi-gl-opplugin",new Object[0]), ErrorLevel.Error);
            } else if (book.getBoolean("isendinit")) {
                addMessage(dataEntity, ResManager.loadKDString("已结束初始化，不能重复执行",
                        "CloseInitBalanceValidator_1","fi-gl-opplugin",new Object[0]), ErrorLevel.Error);
            } else {
                // Org and book type identify the book in the accounting system; they are used to
                // learn whether budget accounting is on.
                long orgId = book.getLong(GLField.id_("org"));
                long bookTypeId = book.getLong(GLField.id_("bookstype"));
                // When budgeting is off, only the non-budget accounts are checked. The second pass
                // below is skipped and messages carry no account-class label.
                boolean enableBudget = AccSysUtil.getBookFromAccSys(orgId, bookTypeId).isBudget();

                //普通会计科目借贷平衡校验；
                equalsDebitCredit(dataEntity, enableBudget, false);

                //预算会计科目借贷平衡校验；
                if (enableBudget) {
                    // Second pass over budget-type accounts only; `equalsDebitCredit` labels its
                    // messages so the two passes can be told apart.
                    equalsDebitCredit(dataEntity, enableBudget, true);
                }

                // 与往来余额保持一致
                logger.info("余额:checkReci-begin");
                // Returns at most 20 ready-made mismatch lines; an empty list means the
                // current-account data agrees.
                List<String> msgList = checkReci(book);
                logger.info("余额:checkReci-end");
                if (!msgList.isEmpty()) {
                    for (String s : msgList) {
                        addMessage(dataEntity, s, ErrorLevel.Error);
                    }
                }
            }
        }
    }

    /**
     * 余额表、往来账户科目维度要与往来余额/余额初始数据保持一致（余额表-往来账户科目）
     * @param book 账簿
     */
    private List<String> checkReci(DynamicObject book) {
        // Sums amounts from two sources into maps keyed by (account master id, currency, assist
        // values). The first source is current-account initial data, taken as is. The second is
        // initial balances, turned into a signed net by direction. Keys where the two sums differ
        // are collected, up to 20, and formatted with account, currency and assist names.
        long org = book.getLong(GLField.id_("org"));
        long bookType = book.getLong(GLField.id_("bookstype"));

        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(org, bookType);
        // 获取账簿的当前期间
        long curPeriodId = bookInfo.getCurPeriodId();

        QFilter orgFilter = new QFilter("org", "=", org);
        QFilter bookTypeFilter = new QFilter("booktype", "=", bookType);
        // Only current accounts whose current-account initialisation ended in the book's current
        // period and is flagged ended take part.
        QFilter periodFilter = new QFilter("endinitperiod", "=", curPeriodId);
        QFilter isEndInit = new QFilter("isendinit", "=", true);

        // 结束初始化账簿的往来账户科目与账号
        DynamicObjectCollection initAccDyn = QueryServiceHelper.query("gl_reci_init_state",
                "account.masterid account,account.name name,account.number number",
                new QFilter[] {orgFilter, bookTypeFilter, periodFilter, isEndInit});
        // Master ids restrict both later queries to those accounts, so accounts not closed in the
        // current-account module are never compared.
        List<Long> accMasterIds = initAccDyn.stream().mapToLong(x -> x.getLong("account")).boxed()
                .collect(Collectors.toList());
        // Display text is "number name"; if the same master id appears more than once, the later
        // row's text wins through the merge function.
        Map<Long, String> masterIdNameMap = initAccDyn.stream().collect(Collectors
                .toMap(x -> x.getLong("account"),
                    x -> String.join(" ", x.getString("number"), x.getString("name")), (v1, v2) -> v2));

        logger.info("余额:checkReci-获取往来余额");
        // 往来余额
        Map<InitKey, Value> reciMap = new HashMap<>();
        // Reused for both the current-account and the initial-balance query so both sides cover
        // the same account set.
        QFilter accFilter = new QFilter("account.masterid", "in", accMasterIds);
        DataSet accCurrentInit = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_initacccurrent",
                "account.masterid account,currency,assgrp.value assvals,amountfor,amountlocal",
                new QFilter[] {orgFilter, bookTypeFilter, accFilter},null);
        while (accCurrentInit.hasNext()) {
            Row next = accCurrentInit.next();
            long accId = next.getLong("account");
            long curId = next.getLong("currency");
            BigDecimal amtFor = next.getBigDecimal("amountfor");
            BigDecimal amtLocal = next.getBigDecimal("amountlocal");
            // The assist group value is a JSON object from flex field to value id. Each value is
            // passed through its string form to `parseLong`, so whatever numeric type the JSON
            // parser produced becomes a long.
            Map<String, Long> assvals = (Map)SerializationUtils.fromJsonString(next.getString("assvals"), Map.class);
            FFValue ffValue = new FFValue();
            for (Map.Entry<String, Long> entry : assvals.entrySet()) {
                ffValue.add(entry.getKey(), Long.parseLong(entry.getValue() + ""));
            }
            InitKey key = new InitKey(accId, curId, ffValue);
            Value value = new Value(amtFor, amtLocal);
            // Rows with the same account, currency and assist values are summed into one `Value`.
            // For example, two rows of 100 and 50 in foreign currency become 150.
            reciMap.compute(key, (k, v) -> {
                if (v == null) {
                    return value;
                }
                return new Value(v.amtFor.add(amtFor), v.amtLocal.add(amtLocal));
            });
        }

        logger.info("余额:checkReci-获取余额初始化数据");
        // 余额初始化数据
        Map<InitKey, Value> initBalMap = new HashMap<>();
        DataSet initBalDs = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_initbalance",
                "account.masterid account,account.dc dc,currency,assgrp.value assvals,"
                        + "begindebitfor,begindebitlocal,begincreditfor,begincreditlocal",
                new QFilter[] {orgFilter, bookTypeFilter, accFilter}, null);
        while (initBalDs.hasNext()) {
            Row next = initBalDs.next();
            long accId = next.getLong("account");
            long curId = next.getLong("currency");
            // The account direction is read as a number and multiplies debit minus credit, so the
            // net balance gets the account's sign. For example, debit 0, credit 80 and a direction
            // of -1 give 80, comparable with a current-account amount of 80.
            BigDecimal dc = new BigDecimal(next.getString("dc"));
            BigDecimal amtFor = next.getBigDecimal("begindebitfor").subtract(next.getBigDecimal("begincreditfor"))
                    .multiply(dc);
            BigDecimal amtLocal = next.getBigDecimal("begindebitlocal")
                    .subtract(next.getBigDecimal("begincreditlocal")).multiply(dc);
            Map<String, Long> assvals = (Map)SerializationUtils.fromJsonString(next.getString("assvals"), Map.class);
            FFValue ffValue = new FFValue();
            for (Map.Entry<String, Long> entry : assvals.entrySet()) {
                ffValue.add(entry.getKey(), Long.parseLong(entry.getValue() + ""));
            }
            InitKey key = new InitKey(accId, curId, ffValue);
            Value value = new Value(amtFor, amtLocal);
            initBalMap.compute(key, (k, v) -> {
                if (v == null) {
                    return value;
                }
                return new Value(v.amtFor.add(amtFor), v.amtLocal.add(amtLocal));
            });
        }

        // 余额初始化有而往来余额没有的维度，往来余额按0处理
        initBalMap.keySet().forEach(initKey -> {
            // After this step every initial-balance key also exists in the current-account map, so
            // the loop below compares every key of both sources. A balance with no current-account
            // rows is compared against zero.
            Value value = reciMap.putIfAbsent(initKey, new Value(BigDecimal.ZERO, BigDecimal.ZERO));
        });

        // Keys whose amounts disagree, capped at 20: after the 20th key is added, the loop breaks.
        List<InitKey> errorList = new ArrayList<>();
        for (Map.Entry<InitKey, Value> entry : reciMap.entrySet()) {
            InitKey reciKey = entry.getKey();
            Value reciValue = entry.getValue();

            Value balValue = initBalMap.get(reciKey);
            // A null here means the key exists only in the current-account data. It is an error
            // only if either amount is non-zero.
            if (balValue == null) {
                if (reciValue.amtFor.compareTo(BigDecimal.ZERO) == 0
                        && reciValue.amtLocal.compareTo(BigDecimal.ZERO) == 0) {
                    continue; // 值为0的忽略，因为初始化目前是允许不输入值的
                }
                errorList.add(reciKey);
                if (errorList.size() < 20) {
                    continue;
                }
                break;
            }
            // `compareTo` is used instead of `equals` so that amounts like 1.0 and 1.00 count as
            // equal.
            if (reciValue.amtFor.compareTo(balValue.amtFor) != 0
                    || reciValue.amtLocal.compareTo(balValue.amtLocal) != 0) {
                errorList.add(reciKey);
                if (errorList.size() < 20) {
                    continue;
                }
                break;
            }
        }

        List<String> msgList = new ArrayList<>();
        if (!errorList.isEmpty()) {
            // 获取币别名称
            Map<Long, String> curToNameMap = getCurrentNameMap();

            //  获取核算项目名称
            Map<String, Set<Long>> flexMap = new HashMap<>();
            // Gathers every (flex field, value id) pair used by the failing keys, grouped by flex
            // field, so names are fetched once per field instead of once per key.
            List<Map.Entry<String, Long>> collect = errorList.stream().flatMap(x ->	x.ffValue.ffMap.entrySet().stream()).collect(Collectors.toList());
            for (Map.Entry<String, Long> entry : collect) {
                flexMap.computeIfAbsent(entry.getKey(), k -> new HashSet<>()).add(entry.getValue());
            }
            Map<TupleK2<String, Long>, TupleK2<String, String>> assgrpIdToNameMap = flexToName(flexMap);

            // Messages are ordered by the account's "number name" text, so lines for the same
            // account sit together.
            List<InitKey> sortedErrList = errorList.stream()
                    .sorted(Comparator.comparing(x -> masterIdNameMap.get(x.account))).collect(Collectors.toList());
            // 与往来余额初始数据不一致异常；

            for (InitKey key : sortedErrList) {
                StringBuilder sb = new StringBuilder();
                String accName = masterIdNameMap.get(key.account);
                String printableFlex = getPrintableFlex(key.ffValue, assgrpIdToNameMap);
                // Each line reads: localised prefix, account text, currency name and assist text,
                // separated by "-" and ending with a newline.
                msgList.add(sb.append(ResManager.loadKDString("与往来余额初始化数据不一致：","CloseInitBalanceValidator_2","fi-gl-opplugin", new Object[0])).append(accName).append("-")
                        .append(curToNameMap.get(key.currency)).append("-").append(printableFlex).append("\n").toString());
            }
        }
        return msgList;
    }

    /**
     * Loads the whole currency table into an id-to-name map; the `DataSet` is closed by
     * try-with-resources.
     */
    private Map<Long, String> getCurrentNameMap() {
        Map<Long, String> result = new HashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_currency", "id,name", null, null)) {
            for (Row d : ds) {
                result.put(d.getLong("id"), d.getString("name"));
            }
        }
        return result;
    }

    /**
     * Resolves display names for assist values in three steps. It reads every assist type to map a
     * flex field to its type name and source entity. It then queries each source entity once for
     * the ids needed, reading that entity's own name property. Finally it joins the two so that
     * (flex field, value id) maps to (type name, value name).
     */
    private Map<TupleK2<String, Long>, TupleK2<String, String>> flexToName(Map<String, Set<Long>> flexMap) {
        Map<String, String> flexToEntityNameMap = new HashMap<>();
        Map<String, String> flexToNameMap = new HashMap<>();
        try (DataSet asstypeDs = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_asstacttype", "flexfield,name,valuesource",
                null,null)) {
            for (Row asstypeD : asstypeDs) {
                String flexfield = asstypeD.getString("flexfield");
                String name = asstypeD.getString("name");
                String entityName = asstypeD.getString("valuesource");
                flexToNameMap.put(flexfield, name);
                // Assist types that source from the assistant-data group entity are looked up in
                // the assistant-data detail entity, where the value ids are resolved.
                if ("bos_assistantdatagroup".equals(entityName)) {
                    flexToEntityNameMap.put(flexfield, "bos_assistantdata_detail");
                } else {
                    flexToEntityNameMap.put(flexfield, entityName);
                }
            }
        }

        Map<Long, String> valueToNameMap = new HashMap<>();
        // Several flex fields can share one source entity. This merge unions their id sets so each
        // entity is queried once; for example, ids {1,2} and {2,3} become {1,2,3}.
        BinaryOperator<Set<Long>> op = (u,v)-> { Set<Long> result = new HashSet<>(u); result.addAll(v); return result; };
        Map<String, Set<Long>> entityNameToValueMap = flexMap.entrySet().stream().collect(Collectors.toMap(
                x -> flexToEntityNameMap.get(x.getKey()), Map.Entry::getValue, op));

        for (Map.Entry<String, Set<Long>> entry : entityNameToValueMap.entrySet()) {
            QFilter idFilter = new QFilter("id", "in", entry.getValue());
            // The entity's metadata names its name property, so the query selects the right column
            // for each entity.
            BasedataEntityType entityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(entry.getKey());
            String name = entityType.getNameProperty();
            try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), entry.getKey(), "id," + name,
                    new QFilter[] {idFilter}, null)) {
                for (Row d : ds) {
                    valueToNameMap.put(d.getLong("id"), d.getString(name));
                }
            }
        }

        // Value names are looked up by id alone, across all entities queried above.
        Map<TupleK2<String, Long>, TupleK2<String, String>> result = new HashMap<>();
        for (Map.Entry<String, Set<Long>> entry : flexMap.entrySet()) {
            String key = entry.getKey();
            Set<Long> values = entry.getValue();
            for (Long value : values) {
                String flexName = flexToNameMap.get(key);
                String valName = valueToNameMap.get(value);
                result.put(new TupleK2<>(key, value), new TupleK2<>(flexName, valName));
            }
        }

        return result;
    }

    /**
     * Immutable pair used as a hash-map key and value; two tuples are equal when both parts are
     * equal.
     */
    private static class TupleK2<T1, T2> {
        protected final T1 t1;
        protected final T2 t2;

        TupleK2(T1 t1, T2 t2) {
            this.t1 = t1;
            this.t2 = t2;
        }

        /**
         * Same 31-multiplier combination as the other key classes, consistent with `equals` on
         * both parts.
         */
        @Override
        public int hashCode() {
            return 31 * Objects.hashCode(t1) + Objects.hashCode(t2);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj instanceof TupleK2) {
                TupleK2 e = (TupleK2)obj;
                return e.t1.equals(this.t1) && e.t2.equals(this.t2);
            }
            return false;
        }

        @Override
        public String toString() {
            return "{" + this.t1 + ":" + this.t2 + "}";
        }
    }

    /**
     * Builds "{type:value,...}" for one assist combination, sorted by flex field name so the same
     * combination always prints the same way. The names come from the map `flexToName` built.
     */
    private String getPrintableFlex(FFValue ffValue, Map<TupleK2<String, Long>, TupleK2<String, String>> assgrpIdToNameMap) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        List<Map.Entry<String, Long>> collect = ffValue.ffMap.entrySet().stream()
                .sorted(Comparator.comparing(Map.Entry::getKey))
                .collect(Collectors.toList());
        for (Map.Entry<String, Long> entry : collect) {
            String key = entry.getKey();
            Long value = entry.getValue();
            TupleK2<String, String> nameTuple = assgrpIdToNameMap.get(new TupleK2<>(key, value));

            sb.append(nameTuple.t1).append(":").append(nameTuple.t2).append(",");
        }
        String s = sb.toString();
        // Drops the trailing comma left by the loop and closes the brace.
        s = s.substring(0, sb.length() - 1) + "}";
        return s;
    }

    /**
     * Comparison key for `checkReci`: account master id, currency id and assist values. All three
     * must match for two amounts to be summed or compared.
     */
    private static class InitKey {
        long account;
        long currency;
        FFValue ffValue; // 辅助核算

        InitKey(long account, long currency, FFValue assgrp) {
            this.account = account;
            this.currency = currency;
            this.ffValue = assgrp;
        }

        /**
         * Combines all three parts consistent with `equals`, so keys with the same assist map in a
         * different insertion order still collide, because map hashing is order-independent.
         */
        @Override
        public int hashCode() {
            int result = Long.hashCode(this.account);
            result = 31 * result + Long.hashCode(this.currency);
            return 31 * result + this.ffValue.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj instanceof InitKey) {
                InitKey e = (InitKey)obj;
                return e.account == this.account && e.currency == this.currency && e.ffValue.equals(this.ffValue);
            }
            return false;
        }
    }

    /**
     * Mutable pair of foreign-currency and local-currency amounts. `checkReci` replaces whole
     * instances instead of changing the fields.
     */
    private static class Value {
       BigDecimal amtFor;
       BigDecimal amtLocal;

        public Value(BigDecimal amtFor, BigDecimal amtLocal) {
            this.amtFor = amtFor;
            this.amtLocal = amtLocal;
        }
    }

    /**
     * Assist values of one balance row, as flex field to value id. Equality and hash come from the
     * map, so insertion order does not matter.
     */
    private static class FFValue {
        Map<String, Long> ffMap = new HashMap<>();

        FFValue() {
        }

        public void add(String flexField, long value) {
            this.ffMap.put(flexField, value);
        }

        /**
         * Returns a new `FFValue` holding only the entries whose flex field is in the given list;
         * the receiver is left unchanged.
         */
        public FFValue filter(List<String> flexField) {
            FFValue result = new FFValue();
            for (Map.Entry<String, Long> entry : this.ffMap.entrySet()) {
                if (flexField.contains(entry.getKey())) {
                    result.add(entry.getKey(), entry.getValue());
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            return this.ffMap.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj instanceof FFValue) {
                FFValue e = (FFValue)obj;
                return this.ffMap.equals(e.ffMap);
            }
            return false;
        }

        @Override
        public String toString() {
            // Renders "{field:value;...}" in map order, with the last semicolon replaced by the
            // closing brace.
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            for (Map.Entry<String, Long> entry : ffMap.entrySet()) {
                sb.append(entry.getKey()).append(":").append(entry.getValue()).append(";");
            }
            String s = sb.toString();
            s = s.substring(0, sb.length() - 1) + "}";
            return s;
        }
    }

    /**
     * Lazy cache of the initial-balance dimension rows per (org, book type), filled once by
     * `getAllBalanceDimensionTable` for every book in the batch.
     */
    private Table<Long/*org*/, Long/*bookType*/, List<CommonDimensionValue>> dimensionTable = null;

    //维度值缓存
    private Table<String/*valueSource*/, Long/*维度值*/, String/*名称*/> nameCache;

    /** 根据当前账簿，获取当前账簿的所有维度值 */
    private Table<Long/*org*/, Long/*bookType*/, List<CommonDimensionValue>> getAllBalanceDimensionTable() {
        // Built once per validator instance; later calls return the same table even if the data
        // changed.
        if (this.dimensionTable == null) {
            Set<Long> orgs = new HashSet<>();
            Set<Long> bookTypes = new HashSet<>();
            // Collects the orgs and book types of all books being validated, so a single query
            // covers the batch.
            Arrays.stream(this.getDataEntities()).map(ExtendedDataEntity::getDataEntity).forEach(book -> {
                orgs.add(book.getLong(GLField.id_("org")));
                bookTypes.add(book.getLong(GLField.id_("bookstype")));
            });
            List<String> commonAssistKeys = ComAssistTable.getMaxCommonAssistKeys();

            this.dimensionTable = HashBasedTable.create();
            // Selects org, book type and every common-assist column, in the order of
            // `getMaxCommonAssistKeys`. Each row becomes one dimension value appended to its (org,
            // book type) cell.
            QueryServiceHelper.queryDataSet(getClass().getSimpleName() + "#getAllBalanceDimensions", "gl_initbalance",
                    "org, booktype, " + String.join(", ", commonAssistKeys), new QFilter[] {new QFilter("org", "in", orgs),
                            new QFilter("booktype", "in", bookTypes)}, null).forEachRemaining(row -> {
                        Long org = row.getLong("org");
                        Long bookType = row.getLong("booktype");
                        List<CommonDimensionValue> dimensions = this.dimensionTable.get(org, bookType);
                        // The put below is what stores a newly created list; for an existing list
                        // it writes back the same reference.
                        if (dimensions == null) {
                            dimensions = new LinkedList<>();
                        }
                        dimensions.add(CommonDimensionValue.createOnlyBalanced(org, bookType, row));
                        this.dimensionTable.put(org, bookType, dimensions);
                    });
        }
        return this.dimensionTable;
    }

    /** 获取余额表维度值缓存 */
    private Table<String/*valueSource*/, Long/*维度值*/, String/*名称*/> getBalanceDimensionNameCache() {
        // Built once: ids are gathered for every balanced common assist across all cached
        // dimension rows. Names are then loaded per source entity, giving a (source entity, id) to
        // name table.
        if (this.nameCache == null) {
            this.nameCache = HashBasedTable.create();
            Table<Long, Long, List<CommonDimensionValue>> allCommonDimensionTable = getAllBalanceDimensionTable();
            Map<String, Set<Long>> entityName2IdMap = new HashMap<>();
            allCommonDimensionTable.cellSet()
                    .forEach(cell -> ComAssistTable.get(cell.getRowKey(), cell.getColumnKey()).ifPresent(commonAssistTable -> commonAssistTable
                            .getCommonAssists().forEach(commonAssist -> {
                                // Only balanced assists are collected, matching the dimension rows
                                // built by `createOnlyBalanced`.
                                if (commonAssist.isBalanced) {
                                    Set<Long> ids = entityName2IdMap.getOrDefault(commonAssist.valueSource, new HashSet<>());
                                    // A dimension value's `commonAssists` array is indexed by the
                                    // key's position in `maxCommonAssistKeys`. For example, if the
                                    // key is third in that list, index 2 holds its value id.
                                    Objects.requireNonNull(cell.getValue()).forEach(commonDimensionValue -> ids.add(
                                            commonDimensionValue.commonAssists[this.maxCommonAssistKeys.indexOf(commonAssist.key)]));
                                    entityName2IdMap.put(commonAssist.valueSource, ids);
                                }
                            })));
            // One cached load per source entity, using the union of ids gathered for it.
            entityName2IdMap.forEach((entity, ids) -> {
                // 查询维度值名称
                BusinessDataServiceHelper.loadFromCache(entity, "name", new QFilter("id", "in", ids).toArray())
                        .forEach(
                                (id, dyo) -> this.nameCache.put(entity, (Long)id, dyo.getLocaleString("name").getLocaleValue()));
            });
        }
        return this.nameCache;
    }

    /**
     * 借贷是否平衡校验
     */
    private void equalsDebitCredit(ExtendedDataEntity entity, boolean enableBudget, boolean isBudget) {
        // Sums local-currency opening figures per dimension and reports each imbalance. The
        // year-to-date and opening pairs are always checked for regular accounts.
        // Off-balance-sheet pairs are checked only when the org parameter requires those accounts
        // to balance.
        DynamicObject book = entity.getDataEntity();
        // Decimal places of the book's base currency, used only to format the amounts in messages.
        int precision = book.getInt("basecurrency.amtprecision");
        long orgId = book.getLong(GLField.id_("org"));
        long bookTypeId = book.getLong(GLField.id_("bookstype"));
        // The same parameter drives `getInitBalanceSum`. When it is off, off-balance rows are not
        // summed and their totals stay zero.
        boolean checkbwaccount = SystemParamHelper.getBooleanParam("checkbwaccount", orgId,false);
        // Label that tells budget and financial-account messages apart; it is empty when the book
        // has no budgeting, so single-pass messages carry no label.
        String budgetMsg = !enableBudget ? "" : (isBudget ? ResManager.loadKDString("预算会计科目","CloseInitBalanceValidator_100", GLApp.instance.oppluginModule(), new Object[0]) : ResManager.loadKDString("财务会计科目","CloseInitBalanceValidator_101", GLApp.instance.oppluginModule(), new Object[0]));
        // One 4x2 sum array per dimension; see `getInitBalanceSum` for the layout.
        Map<CommonDimensionValue, BigDecimal[][]> initBalanceSum = getInitBalanceSum(orgId, bookTypeId, isBudget);
        initBalanceSum.forEach((dimensionValue, sumArray) -> {
            // Prefix naming the dimension's assist values; it is empty when the dimension has no
            // non-zero assist.
            final String commonAssistPreMsg = getCommonAssistPreMsg(dimensionValue);
            // 下标0、1为表外科目的本年累计、期初余额，2、3为其他科目的本年累计、期初余额
            BigDecimal yearDebit = sumArray[2][0];
            BigDecimal yearCredit = sumArray[2][1];
            BigDecimal beginDebit = sumArray[3][0];
            BigDecimal beginCredit = sumArray[3][1];
            BigDecimal bwYearDebit = sumArray[0][0];
            BigDecimal bwYearCredit = sumArray[0][1];
            BigDecimal bwBeginDebit = sumArray[1][0];
            BigDecimal bwBeginCredit = sumArray[1][1];
            // 本年累计本位币借贷差异校验
            if (yearDebit.compareTo(yearCredit) != 0) {
                addErrorMessage(entity, String.format(
                        ResManager.loadKDString("%1$s%5$s本年累计本位币借：%2$s，贷：%3$s，差异金额：%4$s，借贷不平请检查并修改。","CloseInitBalanceValidator_3", "fi-gl-opplugin", new Object[0]),
                        commonAssistPreMsg, formatBigDeciml(yearDebit, precision), formatBigDeciml(yearCredit, precision),
                        formatBigDeciml(yearDebit.subtract(yearCredit), precision), budgetMsg));
            }
            // 期初余额本位币借贷差异校验
            if (beginDebit.compareTo(beginCredit) != 0) {
                addErrorMessage(entity, String.format(
                        ResManager.loadKDString("%1$s%5$s期初余额本位币借：%2$s，贷：%3$s，差异金额：%4$s，借贷不平请检查并修改。","CloseInitBalanceValidator_4", "fi-gl-opplugin", new Object[0]),
                        commonAssistPreMsg, formatBigDeciml(beginDebit, precision), formatBigDeciml(beginCredit, precision),
                        formatBigDeciml(beginDebit.subtract(beginCredit), precision), budgetMsg));
            }
            // 表外科目借贷差异校验
            if (checkbwaccount) {
                // 表外科目本年累计本位币借贷差异校验
                if (bwYearDebit.compareTo(bwYearCredit) != 0) {
                    addErrorMessage(entity, String.format(
                            ResManager.loadKDString("%1$s%5$s表外科目本年累计本位币借：%2$s，贷：%3$s，差异金额：%4$s，借贷不平请检查并修改。","CloseInitBalanceValidator_5", "fi-gl-opplugin", new Object[0]),
                            commonAssistPreMsg, formatBigDeciml(bwYearDebit, precision),
                            formatBigDeciml(bwYearCredit, precision),
                            formatBigDeciml(bwYearDebit.subtract(bwYearCredit), precision), budgetMsg));
                }
                // 表外科目期初余额本位币借贷差异校验
                if (bwBeginDebit.compareTo(bwBeginCredit) != 0) {
                    addErrorMessage(entity,
                            String.format(ResManager.loadKDString("%1$s%5$s表外科目期初余额本位币借：%2$s，贷：%3$s，差异金额：%4$s，借贷不平请检查并修改。","CloseInitBalanceValidator_6", "fi-gl-opplugin", new Object[0]), commonAssistPreMsg,
                                    formatBigDeciml(bwBeginDebit, precision), formatBigDeciml(bwBeginCredit, precision),
                                    formatBigDeciml(bwBeginDebit.subtract(bwBeginCredit), precision),
                                    budgetMsg));
                }
            }
        });
    }

    /**
     * Builds "TypeName ValueName、TypeName ValueName: " for the non-zero assist values of a
     * dimension. The value names come from the balance dimension name cache. It returns an empty
     * string when the book has no common-assist table or every value is zero.
     */
    private String getCommonAssistPreMsg(CommonDimensionValue dimensionValue) {
        StringBuilder sb = new StringBuilder();
        ComAssistTable.get(dimensionValue.org, dimensionValue.bookType).ifPresent(commonAssistTable -> {
            for (int i = 0; i < dimensionValue.commonAssists.length; i++) {
                long commonAssistValue = dimensionValue.commonAssists[i];
                // A zero value marks an assist that is not set for this dimension, so it is left
                // out of the prefix.
                if (commonAssistValue == 0L) {
                    continue;
                }
                // Position i in the values array matches position i in `maxCommonAssistKeys`,
                // which gives the assist key to look up.
                CommonAssist commonAssist = commonAssistTable.getCommonAssist(this.maxCommonAssistKeys.get(i)).get();
                sb.append(String.format("%s %s", commonAssist.getLocaleName().getLocaleValue(),
                        getBalanceDimensionNameCache().get(commonAssist.valueSource, commonAssistValue))).append("、");
            }
            if (sb.length() > 0) {
                // Replaces the last "、" separator with ": ". For example, "Dept A、Project X、"
                // becomes "Dept A、Project X: ".
                sb.delete(sb.length() - 1, sb.length()).append(": ");
            }
        });
        return sb.toString();
    }

   /**
    * 按维度汇总余额初始化的本位币借贷金额
    * @param isBudget 是否包含预算会计科目
    * @return 借贷合计
    */
    private Map<CommonDimensionValue, BigDecimal[][]> getInitBalanceSum(Long org, Long bookType, boolean isBudget) {
        // Reads non-deleted initial balances of one book, limited to budget-type or non-budget
        // accounts by `isBudget`. It groups rows by balanced dimension and adds local debit/credit
        // figures into a 4x2 array. Rows 0/1 hold off-balance-sheet year and opening totals; rows
        // 2/3 hold the same for all other accounts.
        QFilter orgF = new QFilter("org", "=", org);
        QFilter bookTypeF = new QFilter("booktype", "=", bookType);
        QFilter deletedF = new QFilter("isdeleted", "=", false);
        // "in" keeps only budget account types and "not in" excludes them, so the two passes of
        // `equalsDebitCredit` split accounts without overlap.
        QFilter budgetF = new QFilter("account.accounttype.accounttype", (isBudget ? "in" : "not in"), GLUtil.getBudgetTypes());
        boolean checkbwaccount = SystemParamHelper.getBooleanParam("checkbwaccount", org, false);
        QFilter accountF = null;
        QFilter[] filters = null;
        // Without the parameter, off-balance-sheet accounts are filtered out here, so their sum
        // rows stay zero.
        if (!checkbwaccount) {
            // 启用参数-》勾选上；勾选上，参与统计，借贷要相等
            // 否则，表外核算项目余额不参与计算，借贷不用相等
            accountF = new QFilter("account.bw", "!=", true);
            filters = new QFilter[]{budgetF, orgF, bookTypeF, deletedF, accountF};
        }else{
            filters = new QFilter[]{budgetF, orgF, bookTypeF, deletedF};
        }

        // The common-assist columns are added so that `createOnlyBalanced` can read the dimension
        // from each row.
        String sel = String.join(",", "begindebitlocal", "begincreditlocal", "yeardebitlocal", "yearcreditlocal","account.bw");
        sel = addAllCommonAssistFields(sel);
        Map<CommonDimensionValue, BigDecimal[][]> allSum = new HashMap<>();
        try (DataSet balance = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_initbalance", sel, filters, null)) {
            for (Row row : balance) {
                // Rows with equal dimension values map to the same key, so their amounts are added
                // into one array.
                CommonDimensionValue balanceDimension = CommonDimensionValue.createOnlyBalanced(org, bookType, row);
                BigDecimal[][] sumArray = allSum.get(balanceDimension);
                if (sumArray == null) {
                    sumArray = getDefaultSumArray();
                }
                // An off-balance-sheet row is added at rows 0/1, and any other row at rows 2/3.
                // For example, a regular row with year debit 100 and opening credit 30 adds 100 to
                // [2][0] and 30 to [3][1].
                int startAt = row.getBoolean("account.bw") ? 0 : 2;
                sum(startAt, sumArray, row.getBigDecimal("yeardebitlocal"), row.getBigDecimal("yearcreditlocal"),
                        row.getBigDecimal("begindebitlocal"), row.getBigDecimal("begincreditlocal"));
                allSum.put(balanceDimension, sumArray);
            }
        }
        return allSum;
    }

    /**
     * Appends the common-assist keys to the select list in list order. For example, "a,b" with
     * keys k1,k2 gives "a,b, k1, k2"; the text is unchanged when there are no keys.
     */
    private String addAllCommonAssistFields(String selectField) {
      return (this.maxCommonAssistKeys.size() > 0)
          ? (String.join(", ", new CharSequence[] {selectField, String.join(", ", this.maxCommonAssistKeys.toArray(new String[0]))}))
          : selectField;
    }

    /**
     * Adds amounts in the order year debit, year credit, opening debit, opening credit into rows
     * `startAt` and `startAt + 1`. The caller must pass exactly these four, in this order.
     */
    private void sum(int startAt, BigDecimal[][] sum, BigDecimal... amounts) {
        //{yearDebit, yearCredit, beginDebit, beginCredit}
        sum[startAt][0] = sum[startAt][0].add(amounts[0]);
        sum[startAt][1] = sum[startAt][1].add(amounts[1]);
        sum[startAt + 1][0] = sum[startAt + 1][0].add(amounts[2]);
        sum[startAt + 1][1] = sum[startAt + 1][1].add(amounts[3]);
    }

    /**
     * A fresh 4x2 array of zeros, so each new dimension starts its sums at zero instead of null.
     */
    private BigDecimal[][] getDefaultSumArray() {
        BigDecimal[][] sum = new BigDecimal[4][2];
        for (int i = 0; i < sum.length; i++) {
            sum[i][0] = BigDecimal.ZERO;
            sum[i][1] = BigDecimal.ZERO;
        }
        return sum;
    }

    private String formatBigDeciml(BigDecimal amount, int precision) {
        // Sets the minimum fraction digits on the shared format before each use, so every amount
        // is printed with the precision passed for that call.
        fobj.getCurrencyFormat().setMinimumFractionDigits(precision);
        return FormatFactory.get(FormatTypes.Currency).getFormat(fobj).format(amount);
    }

}
