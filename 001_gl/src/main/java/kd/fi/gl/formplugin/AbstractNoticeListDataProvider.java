/*
 * Fills the two voucher-number display columns of a notice list page. Before the query runs, it
 * adds the voucher entry, voucher and check status columns to the list fields and swaps the
 * default id ordering for organization and booked date. getData then takes the loaded page and
 * registers string properties for the display keys. It resolves counterpart entries of checked
 * notices through the subclass's log entity, loads the matching gl_voucher rows in one query, and
 * writes joined voucher type names and bill numbers into each row. The mapping fields are built
 * lazily and must be assigned, as getData does, before the private helpers that read them run.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.common.NoticeData;
import kd.fi.gl.util.QFBuilder;

/**
 * 提示列表数据提供者：为每行提示补充本方凭证号和对方凭证号的展示字段。
 */
public abstract class AbstractNoticeListDataProvider extends ListDataProvider {
    /**
     * initContext replaces this ordering with INDEX_ORDER only when the builder's order text
     * equals it, ignoring case; any other ordering is left as chosen.
     */
    private static final String DEFAULT_ORDER = "id desc";
    private static final String INDEX_ORDER = "org desc, bookeddate desc";
    /**
     * Built once by getNoticeQueryFields and shared with setListFields; the getter hands out this
     * cached instance itself.
     */
    private List<String> noticeFields;

    /**
     * 本方凭证：key是提示的展示字段，value是拼接该字段所用的凭证字段
     */
    private Map<String, List<String>> noticeVoucherFieldMapping;
    /**
     * 反向方案
     */
    private Map<String, List<String>> opNoticeVoucherFieldMapping;

    /**
     * Lazily creates and caches the columns getData reads from every row, so an override must
     * still supply voucherentry, voucher and checkstatus.
     */
    public List<String> getNoticeQueryFields() {
        if (noticeFields == null) {
            noticeFields = new ArrayList<>(10);
            // 凭证分录标识
            noticeFields.add("voucherentry");
            // 凭证id
            noticeFields.add("voucher");
            // 勾稽状态
            noticeFields.add("checkstatus");
        }

        return noticeFields;
    }

    /**
     * 凭证合并展示的字段
     * key：凭证提示的新display字段
     * list：小字段
     *
     * @return &lt;展示字段,关联凭证分录字段&gt;
     */
    public Map<String, List<String>> getNoticeVoucherFieldMapping() {
        // Built on first call and then returned as the same cached map, so changes a caller makes
        // persist for later pages.
        if (noticeVoucherFieldMapping == null) {
            noticeVoucherFieldMapping = new HashMap<>(16);
            // 凭证字分类和单据编号
            List<String> voucherNoFields = new ArrayList<>(2);
            voucherNoFields.add("vouchertype.name");
            voucherNoFields.add("billno");
            noticeVoucherFieldMapping.put("voucherbillno", voucherNoFields);
        }
        return noticeVoucherFieldMapping;
    }

    /**
     * 凭证合并展示的字段
     * key：凭证提示的新display字段
     * list：小字段
     *
     * @return &lt;展示字段,关联凭证分录字段&gt;
     */
    public Map<String, List<String>> getOpNoticeVoucherFieldMapping() {
        // Same shape as the own-side mapping, but the key peervoucherno receives the counterpart
        // vouchers' numbers.
        if (opNoticeVoucherFieldMapping == null) {
            opNoticeVoucherFieldMapping = new HashMap<>(16);
            // 凭证字分类和单据编号
            List<String> voucherNoFields = new ArrayList<>(2);
            voucherNoFields.add("vouchertype.name");
            voucherNoFields.add("billno");
            opNoticeVoucherFieldMapping.put("peervoucherno", voucherNoFields);
        }
        return opNoticeVoucherFieldMapping;
    }

    /**
     * Adds a String property for each display key missing from the row type, so that notice.set
     * later finds the name; propertyNames is updated as it goes, so a key present in both mappings
     * is added once. Both mapping fields must be non-null here.
     */
    private void registerStringProperties(DynamicObjectType dynamicObjectType) {
        Set<String> noticeFields = noticeVoucherFieldMapping.keySet();
        Set<String> opNoticeFields = opNoticeVoucherFieldMapping.keySet();

        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        List<String> propertyNames = properties.stream().map(IMetadata::getName).collect(Collectors.toList());

        for (String field : noticeFields) {
            if (!propertyNames.contains(field)) {
                properties.add(new DynamicSimpleProperty(field, String.class, null));
                propertyNames.add(field);
            }
        }
        for (String field : opNoticeFields) {
            if (!propertyNames.contains(field)) {
                properties.add(new DynamicSimpleProperty(field, String.class, null));
                propertyNames.add(field);
            }
        }
    }

    /**
     * Resolves to "entries.id"; it is both a select column and the key of the entry-to-voucher map
     * built in getData.
     */
    private static final String VOUCHER_ENTRY_ID_FIELD = String.join(".", "entries", "id");

    /**
     * Collecting into a set removes fields shared by the two mappings, so with the defaults the
     * result holds vouchertype.name, billno and entries.id once each, in no fixed order.
     */
    private String getVoucherSelectFields() {
        // 新增的凭证关联字段
        Set<String> voucherSelectFields = noticeVoucherFieldMapping.values().stream()
                .flatMap(Collection::stream).collect(Collectors.toSet());
        Set<String> opVoucherSelectFields = opNoticeVoucherFieldMapping.values().stream()
                .flatMap(Collection::stream).collect(Collectors.toSet());

        voucherSelectFields.addAll(opVoucherSelectFields);
        voucherSelectFields.add(VOUCHER_ENTRY_ID_FIELD);

        // 返回凭证字段
        return String.join(",", voucherSelectFields);
    }

    /**
     * @param voucherIdList 出参数，反向方案
     */
    private Map<Long, Set<Long>> getEntryIdOpEntryIdMapping(List<Long> entryIds, List<Long> voucherIdList) {
        // Maps each checked entry to its counterpart entries and appends counterpart voucher ids
        // to voucherIdList, while also consuming entryIds. An empty input returns an immutable
        // empty map without querying.
        if (entryIds.isEmpty()) {
            return Collections.emptyMap();
        }

        String logEntityName = getLogEntityName();
        Map<Long, Set<Long>> entryIdOpEntryIdMapping = new HashMap<>(entryIds.size());
        // The first pass finds log rows where the notice entry is the own side; e.g. entry 11
        // logged with opposite entry 22 in voucher 2 gives {11=[22]} and adds 2 to voucherIdList.
        QFilter entryIdFilter = new QFilter(NoticeData.ENTRY_ID_FIELD, "in", entryIds);
        try (DataSet entryDataSet = QueryServiceHelper.queryDataSet(AbstractNoticeListDataProvider.class.getName(),
                logEntityName,
                String.join(",", NoticeData.ENTRY_ID_FIELD, NoticeData.OP_ENTRY_ID_FIELD, NoticeData.OP_VOUCHER_ID_FIELD),
                entryIdFilter.toArray(),
                null)) {
            // Each matched entry is removed from entryIds so the second pass searches only the
            // rest; one entry may collect several opposite entries, hence the set.
            for (Row row : entryDataSet) {
                // 已经确定有反向分录标识了，不用再关联反向查询
                entryIds.remove(row.getLong(NoticeData.ENTRY_ID_FIELD));
                entryIdOpEntryIdMapping.compute(row.getLong(NoticeData.ENTRY_ID_FIELD), (k, v) -> {
                    if (null == v) {
                        v = new HashSet<>();
                    }
                    v.add(row.getLong(NoticeData.OP_ENTRY_ID_FIELD));
                    // Added inside compute, so each log row contributes its counterpart voucher
                    // once; repeats in the list only feed an in filter.
                    voucherIdList.add(row.getLong(NoticeData.OP_VOUCHER_ID_FIELD));
                    return v;
                });
            }
        }

        // When every entry was found as the own side, the reverse query is skipped.
        if (entryIds.isEmpty()) {
            return entryIdOpEntryIdMapping;
        }
        // The second pass covers entries that appear only as the opposite side of a log row: the
        // key is then the opposite entry id, its values are the own-side entries, and their
        // voucher ids go into voucherIdList.
        QFilter opEntryIdFilter = new QFilter(NoticeData.OP_ENTRY_ID_FIELD, "in", entryIds);
        try (DataSet opEntryDataSet = QueryServiceHelper.queryDataSet(AbstractNoticeListDataProvider.class.getName(),
                logEntityName,
                String.join(",", NoticeData.ENTRY_ID_FIELD, NoticeData.VOUCHER_ID_FIELD, NoticeData.OP_ENTRY_ID_FIELD),
                opEntryIdFilter.toArray(),
                null)) {
            for (Row row : opEntryDataSet) {
                entryIdOpEntryIdMapping.compute(row.getLong(NoticeData.OP_ENTRY_ID_FIELD), (k, v) -> {
                    if (null == v) {
                        v = new HashSet<>();
                    }
                    v.add(row.getLong(NoticeData.ENTRY_ID_FIELD));
                    voucherIdList.add(row.getLong(NoticeData.VOUCHER_ID_FIELD));
                    return v;
                });
            }
        }

        // Entries found in neither pass have no key, which setCustomVoucherInfoToNotice treats as
        // having no counterpart.
        return entryIdOpEntryIdMapping;
    }



    /**
     * Names the entity holding the check log read by getEntryIdOpEntryIdMapping; it must carry the
     * entry, opposite entry and both voucher id fields named in NoticeData.
     */
    protected abstract String getLogEntityName();

    @Override
    public void setListFields(List<ListField> listFields) {
        // Names already configured are collected first, so fields.add returns false for them and
        // no column is added twice.
        Set<String> fields = new HashSet<>(listFields.size());
        for (ListField listField : listFields) {
            fields.add(listField.getFieldName());
        }

        noticeFields = getNoticeQueryFields();
        for (String sfield : noticeFields) {
            if (fields.add(sfield)) {
                // Appended to the caller's list itself before super receives it, so the query
                // loads these columns even when the layout does not show them.
                ListField listField = new ListField(sfield);
                listField.setFieldName(sfield);
                listFields.add(listField);
            }
        }

        super.setListFields(listFields);
    }

    @Override
    protected void initContext(int start, int limit) {
        // super runs first so the query builder exists when its ordering is read.
        super.initContext(start, limit);
        QueryBuilder queryBuilder = getQueryBuilder();
        String orderBys = queryBuilder.getOrderBys();
        if (DEFAULT_ORDER.equalsIgnoreCase(orderBys)) {
            queryBuilder.setOrderBys(INDEX_ORDER);
        }
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection notices = super.getData(start, limit);
        // An empty page returns before the mappings are built or any property is registered.
        if (notices.isEmpty()) {
            return notices;
        }

        // Assigning through the getters makes the fields non-null before registerStringProperties
        // and the setter helpers read them.
        noticeVoucherFieldMapping = getNoticeVoucherFieldMapping();
        opNoticeVoucherFieldMapping = getOpNoticeVoucherFieldMapping();

        // 上面增加的那些字段的注册
        registerStringProperties(notices.getDynamicObjectType());

        // 取分录，取反向分录
        List<Long> entryIds = notices.stream()
                .map(x -> x.getLong("voucherentry"))
                .collect(Collectors.toList());
        // Starts with the notices' own voucher ids; getEntryIdOpEntryIdMapping appends counterpart
        // voucher ids to this same list.
        List<Long> voucherIdList = notices.stream()
                .map(x -> x.getLong("voucher"))
                .collect(Collectors.toList());
        // Only notices whose check status is "1" are looked up for counterparts, so the others
        // keep an empty peer column.
        List<Long> checkedEntryIds = notices.stream()
                .filter(x -> "1".equals(x.getString("checkstatus")))
                .map(x -> x.getLong("voucherentry"))
                .collect(Collectors.toList());
        Map<Long, Set<Long>> entryIdOpEntryIdMapping = getEntryIdOpEntryIdMapping(checkedEntryIds, voucherIdList);
        Set<Long> opEntryIds = entryIdOpEntryIdMapping.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        // Counterpart entries join the own entries so one gl_voucher query returns rows for both
        // sides.
        entryIds.addAll(opEntryIds);

        // 根据主分录和反向分录 取数
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", voucherIdList);
        qfBuilder.add(VOUCHER_ENTRY_ID_FIELD, "in", entryIds);
        DynamicObjectCollection voucherCollection = QueryServiceHelper.query("gl_voucher", getVoucherSelectFields(), qfBuilder.toArray());
        // Collectors.toMap throws on a repeated key, so each entries.id must occur at most once in
        // the query result.
        Map<Long, DynamicObject> entryIdVoucherMapping = voucherCollection.stream()
                .collect(Collectors.toMap(x -> x.getLong(VOUCHER_ENTRY_ID_FIELD), x -> x));

        // 取得2种凭证，设置需要显示的字段
        for (DynamicObject notice : notices) {
            // Runs after the single voucher query, so filling rows issues no further queries.
            setCustomVoucherInfoToNotice(notice, entryIdVoucherMapping, entryIdOpEntryIdMapping);
        }

        return notices;
    }

    private void setCustomVoucherInfoToNotice(DynamicObject notice, Map<Long, DynamicObject> entryIdVoucherMapping, Map<Long, Set<Long>> entryIdOpEntryIdMapping) {
        // 原方案设置方案1字段为指向信息
        long entryId = notice.getLong("voucherentry");
        // When the own entry has no voucher row, the lone null argument becomes a one-element
        // array holding null, which the inner check skips, leaving the field unset.
        setVoucherInfoToNotice(notice, noticeVoucherFieldMapping, entryIdVoucherMapping.get(entryId));
        // 多源头，多分录
        Set<Long> opEntryIds = entryIdOpEntryIdMapping.get(entryId);
        // Unchecked entries, and checked ones without a log row, have no key here.
        if (opEntryIds == null || opEntryIds.isEmpty()) {
            // 未勾稽，那么反向方案为空
            return;
        }
        // Counterpart entries with no returned voucher row are dropped before formatting.
        DynamicObject[] vouchers = opEntryIds.stream()
                .map(entryIdVoucherMapping::get)
                .filter(Objects::nonNull)
                .toArray(DynamicObject[]::new);
        setVoucherInfoToNotice(notice, opNoticeVoucherFieldMapping, vouchers);
    }

    /**
     * @param voucherNoticeFieldMapping 展示字段与凭证字段的映射
     * @param vouchers 凭证，多个凭证之间用分号分隔
     */
    private void setVoucherInfoToNotice(DynamicObject notice,
                                        Map<String, List<String>> voucherNoticeFieldMapping,
                                        DynamicObject... vouchers) {
        // Both a null array and an empty one leave the notice unchanged.
        if (vouchers == null || vouchers.length == 0) {
            // 缺少凭证，那么不翻译内容
            return;
        }

        // Each display key is filled independently from its own list of voucher fields.
        voucherNoticeFieldMapping.forEach((noticeField, voucherFields) -> {
            StringBuilder stringBuilder = new StringBuilder();
            for (DynamicObject voucher : vouchers) {
                if (voucher == null) {
                    // 凭证是缺失的
                    continue;
                }
                for (String voucherField : voucherFields) {
                    // Fields of one voucher are joined with no separator, and a null value is
                    // appended as the text null.
                    stringBuilder.append(voucher.get(voucherField));
                }
                // 凭证之间的分割
                stringBuilder.append("；");
            }

            // Each voucher writes a full-width semicolon after its text, so a non-empty buffer
            // ends with one and the substring drops only that trailing separator; two vouchers
            // with type name A and bill numbers 001 and 002 give A001；A002. A buffer left empty
            // because every voucher was null leaves the field unset.
            if (stringBuilder.length() > 0) {
                notice.set(noticeField, stringBuilder.substring(0, stringBuilder.length() - 1));
            }
        });
    }
}
