/*
 * Finds the records linked to a general-ledger voucher, then loads display data for them.
 * getVoucherRelationIds reads the voucher's source type and reverse flags and picks one of three
 * lookups: gl_voucherrelation rows, ai_daptracker rows, or gl_voucher_relation references. When
 * either reverse flag is set it also appends the vouchers of the reverse chain. Every lookup ends
 * in VchRelationId objects built by the build helpers. For tracker-linked vouchers,
 * getDapRelations widens the directly linked bills with their upstream and downstream bills and
 * attaches the vouchers of the widened bills; fillRelationBillInfo then batch-loads bill numbers,
 * creators and voucher numbers into VchRelation objects.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.gl.enums.VoucherRelationTypeEnum;

public class VoucherRelationHelper {

    private static final String NUMBER = "number";
    /**
     * 单据编号字段
     */
    private static final String BILLNO = "billno";
    private static final String CREATOR = "creator";
    /**
     * 业务和凭证关联记录
     */
    private static final String AI_DAPTRACKER = "ai_daptracker";
    /**
     * 凭证id
     */
    private static final String VOUCHERID = "voucherid";
    /**
     * 来源表单类型（联查单据类型）
     */
    private static final String BILLTYPE = "billtype";
    /**
     * 联查单据id
     */
    private static final String SOURCEBILLID = "sourcebillid";

    private VoucherRelationHelper() {
        // HIDE 默认构造器
    }

    /**
     * Returns the related records of voucher vchId, or an empty list when the voucher is not found
     * or nothing matches. Source types 6, 2, 1 and 5 read gl_voucherrelation, 4 reads tracker
     * rows, and a and b read gl_voucher_relation references. Any other type yields only
     * reverse-chain links, if a reverse flag is set.
     */
    public static List<VchRelationId> getVoucherRelationIds(long vchId) {
        DynamicObject vchDyn = BusinessDataServiceHelper.loadSingleFromCache(vchId, "gl_voucher",
                String.join(",", "sourcetype",
                        "isreverse", "hasreverse"));
        if (vchDyn == null) {
            return Collections.emptyList();
        }
        String srcType = vchDyn.getString("sourcetype");
        List<VchRelationId> vchRelations = null;
        switch (srcType) {
            case "6":
            case "2":
            case "1":
            case "5":
                vchRelations = getEndingProcessRelation(vchId);
                break;
            case "4":
                vchRelations = getDapRelations(vchId);
                break;
            case "a":
            case "b":
                vchRelations = getVoucherRefRelation(vchId);
                break;
            default:
                break;
        }
        // A voucher that reverses another, or has been reversed, also lists the other vouchers of
        // its reverse chain, added after the source-type results.
        if (vchDyn.getBoolean("hasreverse") || vchDyn.getBoolean("isreverse")) {
            if (vchRelations == null) {
                vchRelations = getVoucherReverseRelation(vchId);
            } else {
                // The list is copied first because the branch result may be an immutable
                // Collections.emptyList(), which would throw on addAll.
                vchRelations = new ArrayList<>(vchRelations);
                vchRelations.addAll(getVoucherReverseRelation(vchId));
            }
        }

        // Null here means the source type matched no branch and neither reverse flag was set.
        if (vchRelations == null) {
            return Collections.emptyList();
        }
        return vchRelations;
    }

    /**
     * Reads the gl_voucherrelation rows whose target is this voucher. The type of the first row
     * alone picks the entity for every row's source id, and an unknown type yields an empty list.
     * The results carry no voucher sets.
     */
    private static List<VchRelationId> getEndingProcessRelation(long vchId) {
        QFilter qFilter = new QFilter("targentity", "=", vchId);
        Collection<DynamicObject> relationDyns = BusinessDataServiceHelper
                .loadFromCache("gl_voucherrelation", qFilter.toArray()).values();
        if (relationDyns.isEmpty()) {
            return Collections.emptyList();
        }
        DynamicObject relationDyn = relationDyns.iterator().next();
        String relationType = relationDyn.getString("type");
        VoucherRelationTypeEnum typeEnum = VoucherRelationTypeEnum.getTypeByValue(relationType);
        if (typeEnum == null) {
            return Collections.emptyList();
        }
        List<Long> srcIdList = relationDyns.stream().map(x -> x.getLong("srcentity"))
                .collect(Collectors.toList());
        return buildVchRelationIdNoVoucher(typeEnum.getEntityId(), srcIdList);
    }

    /**
     * Collects the other vouchers of a reverse chain. If vchId is a reversal target, its source is
     * found first; then every target of that source plus the source itself is taken, and vchId is
     * dropped. Example: source 10 has targets 11 and 12. Called with 11, the source is 10, the
     * targets are [11, 12], 10 is added and 11 removed, giving [12, 10]. Called with 10, the
     * result is [11, 12].
     */
    private static List<VchRelationId> getVoucherReverseRelation(long vchId) {
        long srcVchId = vchId;
        QFilter tarVchFilter = new QFilter("targentity", "=", vchId);
        DynamicObject relationDyn = BusinessDataServiceHelper
                .loadSingleFromCache("gl_reverserelation", tarVchFilter.toArray());
        if (relationDyn != null) {
            srcVchId = relationDyn.getLong("srcentity");
        }
        QFilter srcVchFilter = new QFilter("srcentity", "=", srcVchId);
        DynamicObjectCollection relationDynColl = QueryServiceHelper.query("gl_reverserelation",
                "targentity", srcVchFilter.toArray());
        List<Long> relationVchIdList = relationDynColl.stream().map(x -> x.getLong("targentity"))
                .collect(Collectors.toList());
        relationVchIdList.add(srcVchId);
        // Long.valueOf makes this remove(Object), deleting the first equal element, rather than
        // remove(int index).
        relationVchIdList.remove(Long.valueOf(vchId));
        return buildVchRelationIdNoVoucher("gl_voucher", relationVchIdList);
    }

    /**
     * For a voucher made from another voucher, returns the first source voucher found in
     * gl_voucher_relation, followed by that source voucher's tracker links from getDapRelations.
     * The bills listed are therefore the source voucher's, not this voucher's.
     */
    private static List<VchRelationId> getVoucherRefRelation(long vchId) {
        QFilter qFilter = new QFilter("destvoucherid", "=", vchId);
        DynamicObjectCollection relationDynColl = QueryServiceHelper.query("gl_voucher_relation",
                "srcvoucherid", qFilter.toArray());
        if (relationDynColl.isEmpty()) {
            return Collections.emptyList();
        }
        DynamicObject relationDyn = relationDynColl.iterator().next();
        if (relationDyn == null) {
            return Collections.emptyList();
        }
        long srcVoucherId = relationDyn.getLong("srcvoucherid");
        List<VchRelationId> vchRelations = buildVchRelationIdNoVoucher("gl_voucher",
                Collections.singletonList(srcVoucherId));
        vchRelations.addAll(getDapRelations(srcVoucherId));

        return vchRelations;
    }

    /**
     * 构造 VchRelationId集合数据，不关联凭证
     *
     * @param entityId 单据类型
     * @param billIds 单据id集合
     * @return List VchRelationId
     */
    private static List<VchRelationId> buildVchRelationIdNoVoucher(String entityId, Collection<Long> billIds) {
        // Every entry gets directRelationBill false and no voucher set.
        return billIds.stream().map(x -> buildVchRelationId(entityId, x, false)).collect(Collectors.toList());
    }

    /**
     * 构造 VchRelationId集合数据
     *
     * @param billIdVchIdMap 单据关联的凭证信息Map
     *                       key为单据id，value为单据对应的凭证ids
     *                       不传则表示无需关联凭证
     * @param directRelationBill 是否直接关联单据
     * @return List VchRelationId
     */
    private static List<VchRelationId> buildVchRelationIdList(String entityId, Collection<Long> billIds,
                                                              Map<Long, Set<Long>> billIdVchIdMap,
                                                              boolean directRelationBill) {
        // When the map is given, a bill id with no key in it gets a null voucher set.
        return billIds.stream().map(x -> {
            VchRelationId vchRelationId = buildVchRelationId(entityId, x, directRelationBill);
            if (billIdVchIdMap != null) {
                vchRelationId.setVchIdSet(billIdVchIdMap.get(x));
            }
            return vchRelationId;
        }).collect(Collectors.toList());
    }

    private static VchRelationId buildVchRelationId(String entityId, long billId, boolean directRelationBill) {
        VchRelationId vchRelationId = new VchRelationId();
        vchRelationId.setEntityId(entityId);
        vchRelationId.setBillId(billId);
        vchRelationId.setDirectRelationBill(directRelationBill);
        return vchRelationId;
    }

    /**
     * 获取数据中心关联关系 VchRelationId 集合
     * @param vchId vchId
     * @return List VchRelationId
     */
    private static List<VchRelationId> getDapRelations(long vchId) {
        // The result groups bills by type in this order: downstream types (reversed), then direct
        // types not yet seen, then upstream types not yet seen. Voucher sets are looked up only
        // for upstream and downstream bills that are not direct bills, so direct bills end up with
        // a null voucher set.
        Map<String, HashSet<Long>> directRelationBillMap = getDirectRelationBill(vchId);
        // Without tracker rows, no upstream or downstream lookup is made.
        if (directRelationBillMap.isEmpty()) {
            return Collections.emptyList();
        }
        Set<String> directRelationBillTypeSet = directRelationBillMap.keySet();
        Map<String, HashSet<Long>> sourceRelationBillMap = getDirectBillSourceRelationBill(directRelationBillMap);
        Map<String, HashSet<Long>> targetRelationBillMap = getDirectBillTargetRelationBill(directRelationBillMap);
        Set<Long> directRelationBillIds = directRelationBillMap
                .values()
                .stream()
                .flatMap(Set::stream)
                .collect(Collectors.toSet());

        Set<Long> sourceRelationBillIdSet = sourceRelationBillMap
                .values()
                .stream()
                .flatMap(Set::stream)
                .collect(Collectors.toSet());

        Set<Long> targetRelationBillIdSet = targetRelationBillMap
                .values()
                .stream()
                .flatMap(Set::stream)
                .collect(Collectors.toSet());
        // Unions the upstream and downstream ids into one set. The set is fresh from the
        // collector, so the maps are not changed.
        sourceRelationBillIdSet.addAll(targetRelationBillIdSet);
        //去除直接查到过的
        sourceRelationBillIdSet.removeAll(directRelationBillIds);
        //关联单据 与 凭证的关联信息
        Map<String, Map<Long, Set<Long>>> billRelationVoucherMap = getBillRelationVoucher(
                sourceRelationBillMap.size() + targetRelationBillMap.size(),
                sourceRelationBillIdSet);
        //获取关联单据的集合
        mergeMap(targetRelationBillMap, directRelationBillMap);
        // Together with the line above, this merges into the downstream map and keeps its key
        // order: compute on an existing key leaves it in place, so direct and upstream types only
        // append new keys or add ids to existing ones. The downstream map is changed in place and
        // becomes the result.
        mergeMap(targetRelationBillMap, sourceRelationBillMap);

        // Only a capacity estimate: an id that appears under several types still yields one entry
        // per type.
        int billCount = directRelationBillIds.size() + sourceRelationBillIdSet.size();
        List<VchRelationId> vchRelationIds = new ArrayList<>(billCount);
        for (Map.Entry<String, HashSet<Long>> entry : targetRelationBillMap.entrySet()) {
            //单据类型
            String entityId = entry.getKey();
            //是否是数据中心直接关联的单据类型
            boolean directRelationBill = directRelationBillTypeSet.contains(entityId);
            // directRelationBill is set per type, so an upstream or downstream bill whose type the
            // tracker also linked directly is flagged too.
            vchRelationIds.addAll(
                    buildVchRelationIdList(
                            entityId,
                            entry.getValue(),
                            billRelationVoucherMap.get(entityId),
                            directRelationBill
                    )
            );
        }
        return vchRelationIds;
    }

    /**
     * 查询凭证在数据中心关联的所有单据
     *
     * @param vchId 凭证id
     * @return Map(billType, Set(BillId))
     */
    private static Map<String, HashSet<Long>> getDirectRelationBill(long vchId) {

        QFilter vchIdFilter = new QFilter(VOUCHERID, "=", vchId);
        DynamicObjectCollection directSrcBillRelationDynColl = QueryServiceHelper.query(
                AI_DAPTRACKER,
                String.join(",", BILLTYPE, SOURCEBILLID),
                vchIdFilter.toArray()
        );
        // Groups tracker rows by bill type in first-seen order; duplicate bill ids within a type
        // collapse into one.
        return directSrcBillRelationDynColl.stream().collect(
                Collectors.groupingBy(
                        val -> val.getString(BILLTYPE),
                        LinkedHashMap::new,
                        Collectors.mapping(
                                val -> val.getLong(SOURCEBILLID),
                                Collectors.toCollection(HashSet::new)
                        )
                )
        );
    }

    /**
     * 获取单据的上游的所有关联
     *
     * @param directSrcRelationBillMap 数据中心直接查询的直接关联关系
     * @return Map 类型：单据id
     */
    private static Map<String, HashSet<Long>> getDirectBillSourceRelationBill(
            Map<String, HashSet<Long>> directSrcRelationBillMap
    ) {
        Map<String, HashSet<Long>> relationBillMap = new LinkedHashMap<>(32);
        for (Map.Entry<String, HashSet<Long>> entry : directSrcRelationBillMap.entrySet()) {
            String entityId = entry.getKey();
            Set<Long> directRelationBillIdSet = entry.getValue();
            // One findSourceBills call is made per bill type, and ids that come back under the
            // same type from different calls are unioned by mergeMap.
            Map<String, HashSet<Long>> sourceTypeBillIdMap = BFTrackerServiceHelper.findSourceBills(
                    entityId,
                    directRelationBillIdSet.toArray(new Long[0])
            );
            mergeMap(relationBillMap, sourceTypeBillIdMap);
        }
        return relationBillMap;
    }

    /**
     * 获取单据的下游的所有关联
     *
     * @param directSrcRelationBillMap 数据中心直接查询的直接关联关系
     * @return Map 类型：单据id
     */
    private static Map<String, HashSet<Long>> getDirectBillTargetRelationBill(
            Map<String, HashSet<Long>> directSrcRelationBillMap
    ) {
        Map<String, HashSet<Long>> relationBillMap = new LinkedHashMap<>(32);
        for (Map.Entry<String, HashSet<Long>> entry : directSrcRelationBillMap.entrySet()) {
            //单据类型
            String entityId = entry.getKey();
            //单据id
            Set<Long> directRelationBillIdSet = entry.getValue();
            Map<String, HashSet<Long>> targetTypeBillIdMap = BFTrackerServiceHelper.findTargetBills(
                    entityId,
                    directRelationBillIdSet.toArray(new Long[0])
            );
            mergeMap(relationBillMap, targetTypeBillIdMap);
        }
        //按逆序重新放入，反转单据类型的顺序
        List<Map.Entry<String, HashSet<Long>>> entryList = new ArrayList<>(relationBillMap.entrySet());
        // The iterator starts past the last entry and walks back. The entries are copied into the
        // list before clear(), so they survive it. Example: keys [A, B, C] come back as [C, B, A].
        ListIterator<Map.Entry<String, HashSet<Long>>> iterator = entryList.listIterator(relationBillMap.size());
        relationBillMap.clear();
        while (iterator.hasPrevious()) {
            Map.Entry<String, HashSet<Long>> previous = iterator.previous();
            relationBillMap.put(previous.getKey(), previous.getValue());
        }
        return relationBillMap;
    }

    /**
     * 获取凭证与关联单据的关联信息
     *
     * @param typeSize             结果Map的初始容量
     * @param relationBillIdSet    关联单据id的集合
     * @return Map map
     */
    private static Map<String, Map<Long, Set<Long>>> getBillRelationVoucher(int typeSize,
                                                                            Set<Long> relationBillIdSet) {
        // Empty ids return an immutable empty map, so the caller's get calls return null for every
        // type.
        if (relationBillIdSet.isEmpty()) {
            return Collections.emptyMap();
        }
        QFilter srcBillFilter = new QFilter(SOURCEBILLID, "in", relationBillIdSet);

        DynamicObjectCollection vchRelationDynColl = QueryServiceHelper.query(
                AI_DAPTRACKER,
                String.join(",", VOUCHERID, SOURCEBILLID, BILLTYPE),
                srcBillFilter.toArray()
        );
        // Builds bill type → bill id → voucher ids. Rows are matched by bill id only, so the type
        // key comes from each tracker row, and a bill linked to several vouchers collects all of
        // them.
        Map<String, Map<Long, Set<Long>>> billTypeBillIdVchIdMap = new HashMap<>(typeSize);
        for (DynamicObject relationDyn : vchRelationDynColl) {
            String billtype = relationDyn.getString(BILLTYPE);
            long billId = relationDyn.getLong(SOURCEBILLID);
            long vchId = relationDyn.getLong(VOUCHERID);
            Map<Long, Set<Long>> billIdVchIdMap = billTypeBillIdVchIdMap
                    .computeIfAbsent(billtype, k -> new HashMap<>(16));
            Set<Long> vchIdSet = billIdVchIdMap.computeIfAbsent(billId, k -> new HashSet<>(2));
            vchIdSet.add(vchId);
        }
        return billTypeBillIdVchIdMap;
    }

    /**
     * 将map里面的value全部存入到resultMap里面
     */
    private static void mergeMap(Map<String, HashSet<Long>> resultMap, Map<String, HashSet<Long>> map) {
        for (Map.Entry<String, HashSet<Long>> entry : map.entrySet()) {
            // A new key gets a copy of the incoming set, so later addAll calls never change the
            // caller's set; an existing key's set is grown in place.
            resultMap.compute(entry.getKey(), (k, v) -> {
                if (v == null) {
                    v = new HashSet<>(entry.getValue());
                } else {
                    v.addAll(entry.getValue());
                }
                return v;
            });
        }
    }

    /**
     * 填充凭证对应的单据信息
     *
     * @param vchRelationIdList List VchRelationId
     * @param entityId          单据实体标识
     * @return List VchRelation
     */
    public static List<VchRelation> fillRelationBillInfo(List<VchRelationId> vchRelationIdList, String entityId) {
        // Null and zero ids count as absent and are never loaded.
        Predicate<Long> idExists = x -> x != null && x != 0L;

        Set<Long> billIdSet = vchRelationIdList.stream()
                .map(VchRelationId::getBillId)
                .filter(idExists)
                .collect(Collectors.toSet());

        Set<Long> allVchIdSet = vchRelationIdList.stream()
                .filter(x -> x.getVchIdSet() != null)
                .flatMap(x -> x.getVchIdSet().stream())
                .filter(idExists)
                .collect(Collectors.toSet());

        // Bills are loaded only from entityId, whatever each VchRelationId's own entity id is.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        String billNoField = getBillNoField(dataEntityType);
        String creatorField = getCreatorField(dataEntityType);
        Map<Object, DynamicObject> billDynMap = batchLoadBillDyn(entityId, billIdSet, billNoField, creatorField);
        Map<Object, DynamicObject> vchDynMap = batchLoadBillDyn("gl_voucher", allVchIdSet, BILLNO,
                null);

        return vchRelationIdList.stream().map(x -> {
            VchRelation vchRelation = new VchRelation();
            vchRelation.setEntityId(x.getEntityId());
            vchRelation.setBillId(x.getBillId());
            vchRelation.setDirectRelationBill(x.getDirectRelationBill());
            Set<Long> vchIdSet = x.getVchIdSet();
            vchRelation.setVchIdSet(vchIdSet);

            // A bill that was not found keeps a null bill number and creator.
            DynamicObject billDyn = billDynMap.get(x.getBillId());
            if (billDyn != null) {
                if (StringUtils.isNotBlank(billNoField)) {
                    vchRelation.setBillNo(billDyn.getString(billNoField));
                }
                if (StringUtils.isNotBlank(creatorField)) {
                    vchRelation.setCreatorId(billDyn.getLong(creatorField + ".id"));
                }
            }

            if (vchIdSet != null && !vchIdSet.isEmpty()) {
                // Voucher numbers are joined with 、 in the set's iteration order, and vouchers
                // that were not loaded are skipped. Example: vouchers 7 and 9 with numbers V1 and
                // V2 give "V1、V2".
                String vchNo = vchIdSet.stream()
                        .map(vchDynMap::get)
                        .filter(Objects::nonNull)
                        .map(y -> y.getString(BILLNO))
                        .collect(Collectors.joining("、"));
                vchRelation.setVchBillNo(vchNo);
            }
            return vchRelation;
        }).collect(Collectors.toList());
    }

    /**
     * 获取单据编号字段
     *
     * @return 字段名，没有时为 null
     */
    private static String getBillNoField(MainEntityType dataEntityType) {
        // Prefers the bill-number field declared by a BillEntityType, then a field named billno,
        // then number, and otherwise returns null.
        String numberField = null;
        if (dataEntityType instanceof BillEntityType) {
            numberField = ((BillEntityType) dataEntityType).getBillNo();
        }
        if (StringUtils.isBlank(numberField)) {
            if (dataEntityType.getAllFields().containsKey(BILLNO)) {
                numberField = BILLNO;
            } else if (dataEntityType.getAllFields().containsKey(NUMBER)) {
                numberField = NUMBER;
            }
        }
        return numberField;
    }

    private static String getCreatorField(MainEntityType dataEntityType) {
        // A null result makes callers skip both loading and reading the creator.
        return dataEntityType.getAllFields().containsKey(CREATOR) ? CREATOR : null;
    }

    private static Map<Object, DynamicObject> batchLoadBillDyn(String entityId,
                                                               Collection<Long> pkValues,
                                                               String numField,
                                                               String creatorField) {
        // Empty ids skip the query.
        if (pkValues.isEmpty()) {
            return Collections.emptyMap();
        }
        // A set keeps a field from being listed twice when the names overlap.
        Set<String> fieldSet = new HashSet<>(3);
        fieldSet.add("id");
        if (StringUtils.isNotBlank(numField)) {
            fieldSet.add(numField);
        }
        if (StringUtils.isNotBlank(creatorField)) {
            // creator是引用字段，取值时用 creatorField + ".id"
            fieldSet.add(creatorField);
        }
        // Loads only the listed fields and returns them as a map keyed by primary key.
        QFilter qFilter = new QFilter("id", "in", pkValues);
        return BusinessDataServiceHelper.loadFromCache(
                entityId,
                String.join(",", fieldSet.toArray(new String[0])),
                qFilter.toArray()
        );
    }
}
