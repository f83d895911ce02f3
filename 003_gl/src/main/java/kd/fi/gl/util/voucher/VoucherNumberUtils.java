/*
 * Detects duplicate voucher numbers (billno) and resolves and validates the voucher code rule for
 * an organisation. checkRepeatNos groups a batch by a JSON key built from the rule's business sort
 * fields plus org, book type and period ids. For each group, getExistsNumberVouchers flags numbers
 * that repeat inside the batch or already exist in the database with status B or C. Code rules are
 * looked up for status B first, then A. Rule lookups, condition parsing and legality checks are
 * cached per thread through ThreadCache.
 */
package kd.fi.gl.util.voucher;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ConditionEntryInfo;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.coderule.opplugin.pagecache.BillNoChangeCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.BDUtil;
import kd.fi.gl.cache.ThreadCacheKey;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.QFBuilder;

/**
 * 凭证编码规则工具类
 *
 */
public class VoucherNumberUtils {
    /**
     * maybeRepeat asks this cache whether a voucher's number changed under the current operation
     * option.
     */
    private static final BillNoChangeCache changeCache = new BillNoChangeCache("AbstractCodeRule");
    /**
     * These are always added as grouping keys, so a voucher is only compared with others of the
     * same org, book type and period.
     */
    private static final Set<String> FIXED_SORT_ITEMS = ImmutableSet.of("org.id", "booktype.id", "period.id");

    /**
     * 查询批量凭证中已存在的重号凭证id列表
     *
     * @param vouchers 凭证数据包
     * @return 重号凭证的fid集合
     */
    public static Set<Long> checkRepeatNos(Collection<DynamicObject> vouchers) {
        // Vouchers whose key JSON objects hold equal field values share a group. The result is the
        // ids of batch vouchers, not of stored rows. For example, two vouchers with the same org,
        // book type and period that both carry number 0001 both return their ids.
        return vouchers.stream()
                .collect(Collectors.groupingBy(voucherDyn -> {
                    // With no rule the sort items are empty, so grouping falls back to the three
                    // fixed fields.
                    CodeRuleInfo codeRuleInfo = getCodeRuleInfoWithPriority(voucherDyn.getLong("org.id"));
                    Set<String> enhancedSortItems = getEnhancedSortItems(codeRuleInfo);
                    return getGroupByInfos(voucherDyn, enhancedSortItems);
                })).entrySet().stream()
                .flatMap(entry -> getExistsNumberVouchers(entry.getKey(), entry.getValue()).stream())
                .map(v -> v.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 获取可用编码规则
     *
     * @param orgId 核算组织id
     * @return kd.bos.coderule.api.CodeRuleInfo 编码规则对象
     */
    public static CodeRuleInfo getCodeRuleInfoWithPriority(Long orgId) {
        CodeRuleInfo resultBuf;
        // 提交存编码规则
        if ((resultBuf = getCodeRuleInfo(orgId, "B")) != null) {
            return resultBuf;
        }

        // 暂存下的编码规则
        if ((resultBuf = getCodeRuleInfo(orgId, "A")) != null) {
            return resultBuf;
        }

        // Null means no rule exists for either status; maybeRepeat then returns false and the sort
        // items reduce to the fixed ones.
        return null;
    }

    /**
     * 获取编码规则中排序字段，并进行增强
     * @param codeRuleInfo 编码规则
     * @return 用于增强后的排序字段
     */
    public static Set<String> getEnhancedSortItems(CodeRuleInfo codeRuleInfo) {
        Set<String> sortItems = extractSortItemsFromCodeRuleInfo(codeRuleInfo);

        return enhanceSortItems(sortItems);
    }

    /**
     * 从编码规则对象中提取排序字段
     *
     * @param codeRuleInfo 编码规则对象
     * @return 排序字段集合
     */
    private static Set<String> extractSortItemsFromCodeRuleInfo(CodeRuleInfo codeRuleInfo) {
        // A null rule gives an empty set, and enhanceSortItems still adds the three fixed fields.
        if (codeRuleInfo == null) {
            return Collections.emptySet();
        }
        // Only entries flagged as sort items and typed as date or item fields count. Their value
        // attribute is a property path that getGroupByInfos later reads from each voucher.
        return codeRuleInfo.getRuleEntry().stream()
                .filter(entry -> entry.getIsSortItem() && isBizField(entry))
                .map(CodeRuleEntryInfo::getValueAtribute)
                .collect(Collectors.toSet());
    }

    /**
     * 增强排序字段
     * 默认以核算组织、账簿类型、期间为隐藏分组字段
     *
     * @param originSortItems 原始排序字段
     * @return 增强后的排序字段
     */
    private static Set<String> enhanceSortItems(Set<String> originSortItems) {
        // The input is copied because it may be the immutable Collections.emptySet().
        Set<String> result = new HashSet<>(originSortItems);
        // Any org, booktype or period path is dropped in favour of the id paths. For example,
        // {org.number, bizdate} becomes {bizdate, org.id, booktype.id, period.id}.
        result.removeIf(n -> n.startsWith("org.") || n.startsWith("booktype.") || n.startsWith("period."));

        result.addAll(FIXED_SORT_ITEMS);
        return result;
    }

    /**
     * 凭证是否可能重号
     * 1. 没有可用编码规则，则一定不重号；
     * 2. 编码缓存中记录了编号变化，则可能重号；
     * 3. 已提交状态的凭证，则一定不重号；
     * 4. 未手动修改过单据编号，则可能重号；
     * @param voucherDyn 凭证实体
     * @param option 操作参数
     * @return 是否可能重号
     */
    public static boolean maybeRepeat(DynamicObject voucherDyn, OperateOption option) {
        // The order of checks matters: a recorded number change returns true before the status
        // test, so a submitted voucher whose number changed is still checked.
        CodeRuleInfo codeRuleInfo = getCodeRuleInfoWithPriority(voucherDyn.getLong("org.id"));
        if (null == codeRuleInfo) {
            return false;
        }
        if (changeCache.isChange(option, voucherDyn.getPkValue())) {
            return true;
        }
        if ("B".equals(voucherDyn.getString("billstatus"))) {
            return false;
        }
        // 用户未手动修改过单据编号时，可能重号
        return StreamSupport.stream(voucherDyn.getDataEntityState().getBizChangedProperties().spliterator(), false)
                .noneMatch(prop -> "billno".equals(prop.getName()));
    }

    /**
     * groupBy分组条件，一组校验待选凭证的重号情况
     * @param voucher 待选凭证
     * @param sortItems 字段排序
     * @return groupByInfos JSON
     */
    public static JSONObject getGroupByInfos(DynamicObject voucher, Set<String> sortItems) {
        // Each sort item path becomes a JSON key holding the voucher's value at that path.
        // Localized values are reduced to their current-locale text so that keys compare on plain
        // values. The combiner only runs for parallel streams, and this stream is sequential.
        return sortItems.stream().collect(Collector.of(
                JSONObject::new,
                (jsonObj, item) -> {
                    Object value = voucher.get(item);
                    if (value instanceof OrmLocaleValue) {
                        value = ((OrmLocaleValue) value).getLocaleValue();
                    }
                    jsonObj.put(item, value);
                },
                (jsonObj1, jsonObj2) -> {
                    jsonObj1.putAll(jsonObj2);
                    return jsonObj1;
                },
                Collector.Characteristics.CONCURRENT));
    }

    /**
     * Only date-field and item-field entries qualify as business fields for grouping.
     */
    private static boolean isBizField(CodeRuleEntryInfo info) {
        return CodeRuleEntryTypeEnum.getEnums(info.getAttributeType()) == CodeRuleEntryTypeEnum.TYPE_DATE_FIELD
                || CodeRuleEntryTypeEnum.getEnums(info.getAttributeType()) == CodeRuleEntryTypeEnum.TYPE_ITEM_FIELD;
    }

    /**
     * 去数据库查询已存在的重号
     * @param groupByJson 一组条件
     * @param vouchers 一组集合
     * @return 重号凭证列表
     */
    public static List<DynamicObject> getExistsNumberVouchers(JSONObject groupByJson, Collection<DynamicObject> vouchers) {
        // The set starts with numbers duplicated within the batch, and database hits are added to
        // it.
        Set<String> repeatNos = preCheckRepeatNumbers(vouchers);
        QFBuilder qfBuilder = transJsonToQFBuilder(groupByJson);
        // The query matches rows equal on every group field, with status B or C and a billno among
        // the batch's numbers.
        qfBuilder.add("billstatus", "in", new String[]{"B", "C"})
                .add("billno", "in", BDUtil.extractToSet(vouchers, v -> v.getString("billno")));
        // 与待保存凭证数据包比对，不要返回数据包中的已有凭证
        Set<Long> curBatchIds = BDUtil.extractToSet(vouchers, v -> v.getLong("id"));
        // try-with-resources closes the DataSet after iteration.
        try (DataSet dataSet = VoucherQueryUtils.queryDataSet(SELECT_FIELDS, qfBuilder.toArray(), "", -1)) {
            for (Row row : dataSet) {
                if (!curBatchIds.contains(row.getLong("id"))) {
                    repeatNos.add(row.getString("billno"));
                }
            }
        }
        // Every batch voucher carrying a flagged number is returned, so both members of an
        // in-batch pair appear.
        return vouchers.stream()
                .filter(v -> repeatNos.contains(v.getString("billno")))
                .collect(Collectors.toList());
    }

    /**
     * These are the two columns read from each returned row.
     */
    private static final String SELECT_FIELDS = String.join(",", "billno", "id");

    /**
     * 初步校验重号问题
     * 数据包内部存在相同编码的，与数据库无关，认为是重号
     * @param vouchers 数据包
     * @return 致使凭证编码重复的编码集合
     */
    private static Set<String> preCheckRepeatNumbers(Collection<DynamicObject> vouchers) {
        // Each voucher needs a non-null billno, because groupingBy rejects null keys. Numbers
        // counted more than once are returned.
        return vouchers.stream()
                .collect(Collectors.groupingBy(
                        voucherDyn -> voucherDyn.getString("billno"),
                        Collectors.counting())
                )
                .entrySet().stream()
                .filter(e -> e.getValue() > 1L).map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    /**
     * 将json转换为过滤条件
     *
     * @param groupByJson json结构的分组条件
     * @return 对应的过滤条件
     */
    public static QFBuilder transJsonToQFBuilder(JSONObject groupByJson) {
        // Each entry becomes one "=" condition. For example, {org.id:1, period.id:5} yields org.id
        // = 1 and period.id = 5.
        return groupByJson.entrySet().stream().collect(Collector.of(
                QFBuilder::new,
                (qf, e) -> qf.add(e.getKey(), "=", e.getValue()),
                (qf1, qf2) -> {
                    qf1.add(qf2.toList());
                    return qf1;
                },
                Collector.Characteristics.CONCURRENT));
    }

    /**
     * 从编码规则服务获取编码规则信息,核算组织+单据状态决定一条记录
     *
     * @param orgId        核算组织id
     * @param voucherStatus 单据状态值
     * @return CodeRuleInfo
     */
    public static CodeRuleInfo getCodeRuleInfo(Long orgId, String voucherStatus) {
        // The rule service call runs once per thread for each org and status pair. It receives a
        // template voucher carrying only that status and org, plus the org id as a string.
        CodeRuleInfo result = ThreadCache.get(ThreadCacheKey.buildVoucherCodeRuleFindKey(orgId, voucherStatus),
                () -> CodeRuleServiceHelper.getCodeRule("gl_voucher",
                        createInterimVoucherDyn(orgId, voucherStatus), orgId.toString()));

        if (result != null) {
            // This may throw KDBizException when the rule's enable condition is not allowed.
            checkCodeRule(result);
        }

        return result;
    }

    private static DynamicObject createInterimVoucherDyn(Long orgId, String voucherStatus) {
        // One thread-cached template object is mutated on each call, so its fields reflect only
        // the latest org and status.
        DynamicObject tempVchDyn = ThreadCache.get("TempVoucherDynForCodeRule", () -> BusinessDataServiceHelper.newDynamicObject("gl_voucher"));
        tempVchDyn.set("billstatus", voucherStatus);
        tempVchDyn.set("org", orgId);

        return tempVchDyn;
    }

    /**
     * 检查编码规则启动条件是否合法
     *
     * @param codeRuleInfo 编码规则对象
     */
    public static void checkCodeRule(CodeRuleInfo codeRuleInfo) {
        // Legality is cached per rule id. A rule is legal with no parsed condition, or with a
        // single billstatus = A or B filter that has no nested filters. A billstatus = C condition
        // fails and throws.
        boolean legalRule = ThreadCache.get(ThreadCacheKey.buildVoucherCodeRuleLegalityKey(codeRuleInfo.getId()), () -> {
            Optional<QFilter> filter = parseQFilterFromCondition(codeRuleInfo);
            QFilter qFilter = filter.orElse(null);
            return qFilter == null
                    // 单条记录、单据状态等于、暂存或提交状态
                    || (Objects.equals(qFilter.getProperty(), "billstatus")
                    && Objects.equals(qFilter.getCP(), "=")
                    && (Objects.equals(qFilter.getValue(), "A")
                    || Objects.equals(qFilter.getValue(), "B"))
                    && qFilter.getNests(false).isEmpty());
        });
        if (!legalRule) {
            throw new KDBizException(ResManager.loadKDString("凭证编码规则的启动条件仅支持一行的状态等于暂存或状态等于已提交，请重新配置编码规则后再试。", "VoucherNumberUtils_0", GLApp.instance.commonModule()));
        }
    }

    /**
     * 是否是仅提交才使用编码规则
     * 无条件时该规则适用于所有状态凭证
     *
     * @param codeRuleInfo 编码规则对象
     * @return 是否是仅提交才使用编码规则
     */
    public static boolean isOnlyForSubmit(CodeRuleInfo codeRuleInfo) {
        // The result is cached per rule id. The rule does not count as submit-only when it applies
        // to all statuses. When a parsed filter exists, it must be exactly billstatus = B.
        // Otherwise isForAllStatus being false guarantees at least one condition entry, so get(0)
        // is reached only on a non-empty list.
        return ThreadCache.get(ThreadCacheKey.buildVoucherCodeRuleOnlyForSubmitKey(codeRuleInfo.getId()), () -> {
            String enableCondition = codeRuleInfo.getEnableCondition();
            List<ConditionEntryInfo> conditionEntry = codeRuleInfo.getConditionEntry();
            if (isForAllStatus(codeRuleInfo)) {
                return false;
            }

            QFilter filter = parseQFilterFromCondition(codeRuleInfo.getId(), enableCondition).orElse(null);
            if (filter != null) {
                return Objects.equals(filter.getProperty(), "billstatus")
                        && Objects.equals(filter.getCP(), "=")
                        && Objects.equals(filter.getValue(), "B");
            }
            return Objects.equals(conditionEntry.get(0).getPropertyValue(), "B");
        });
    }

    /**
     * 该规则是否适用于所有状态凭证
     *
     * @param codeRuleInfo 编码规则对象
     * @return 是否适用于所有状态凭证
     */
    public static boolean isForAllStatus(CodeRuleInfo codeRuleInfo) {
        // requireNonNull throws NullPointerException for a null rule.
        return !parseQFilterFromCondition(Objects.requireNonNull(codeRuleInfo)).isPresent()
                && codeRuleInfo.getConditionEntry().isEmpty();
    }

    private static Optional<QFilter> parseQFilterFromCondition(String codeRuleId, String enableCondition) {
        // The parse is cached by rule id alone, so the first condition parsed for an id is reused
        // within the thread. A blank condition yields an empty Optional.
        return Optional.ofNullable(ThreadCache.get(ThreadCacheKey.buildVoucherCodeRuleConditionParseKey(codeRuleId), () -> {
            if (StringUtils.isBlank(enableCondition)) {
                return null;
            }
            FilterCondition filterCondition = SerializationUtils.fromJsonString(enableCondition, FilterCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType("gl_voucher"), filterCondition);
            filterBuilder.buildFilter();
            return filterBuilder.getQFilter();
        }));
    }

    private static Optional<QFilter> parseQFilterFromCondition(CodeRuleInfo codeRuleInfo) {
        // A null rule yields empty without touching the cache.
        return codeRuleInfo == null ? Optional.empty() : parseQFilterFromCondition(codeRuleInfo.getId(), codeRuleInfo.getEnableCondition());
    }
}
