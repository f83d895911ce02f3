/*
 * Checks a batch of initial cash-flow rows before saving, and prepares data for the save operation
 * that owns this validator. validate runs three passes in a fixed order. First, per-row book
 * checks, which also overwrite the currency with the book's base currency. Second, initCache
 * builds a key for each row and fills the shared sets and key map on the InitCashflowSaveOp given
 * to the constructor. Third, checkData flags repeated keys and checks the cash-flow item, the
 * common dimensions and the assistant dimensions. The save operation later uses those sets and the
 * key map to find stored rows to replace.
 */
package kd.fi.gl.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.balcal.InitCashFlowKey;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.constant.InitCashFlow;
import kd.fi.gl.util.GLApp;

/**
 * 现金流量初始化录入-保存 校验
 *
 */
public class InitCashFlowSaveValidator extends AbstractValidator {//InitCashFlowSaveValidator

    /**
     * Caches, per period id, whether that period is period number 1, so rows whose books share a
     * cash start period query bd_period only once.
     */
    private final Map<Long, Boolean> beginPeriodMap = new HashMap<>();

    // 是否第一期
    private boolean isBeginPeriod(long curPeriodId) {
        // If no period row is found, the result is false, and that false is cached as well.
        return beginPeriodMap.computeIfAbsent(curPeriodId, (k) -> {
            try (DataSet rows = QueryServiceHelper.queryDataSet(getClass().getName() + ".period",
                    "bd_period", "periodnumber",
                    new QFilter[]{new QFilter("id", "in", k)}, null)) {
                if (rows.hasNext()) {
                    Row next = rows.next();
                    // Only period number 1 counts as a first period; for example, periodnumber 1
                    // gives true and periodnumber 2 gives false.
                    return next.getInteger("periodnumber").intValue() == 1;
                }
                return false;
            }
        });
    }

    /**
     * The order of passes matters: the currency written by the first pass becomes part of each
     * row's key in initCache. initCache must also run before checkData, which reads both its key
     * map and its item cache.
     */
    @Override
    public void validate() {
        checkBookAndFillBaseCurrency();
        Map<InitCashFlowKey, Long> filteredEntity = initCache(dataEntities);
        checkData(filteredEntity);
    }

    /**
     * 校验重复数据、账簿现金流量启用、现金流量项目明细、公共维度及核算维度
     */
    private void checkData(Map<InitCashFlowKey, Long> filteredEntity) {
        // The map values hold, for each distinct key, the id of the last row with that key. An id
        // missing from them marks a row whose key occurs again later in the batch. For example, if
        // rows 11 and 12 share a key, the map keeps 12, so row 11 gets the duplicate error.
        Collection<Long> cfIds = filteredEntity.values();
        //获取核算维度为基础资料的所有核算项基本数据
        getAsstactTypes();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject initCashFlow = dataEntity.getDataEntity();
            long cfId = initCashFlow.getLong("id");
            //导入数据中存在重复
            if (!cfIds.contains(cfId)) {
                addMessage(dataEntity, ResManager.loadKDString("导入的数据中存在相同的数据", "InitCashFlowSaveValidator_0",
                        "fi-gl-opplugin"), ErrorLevel.Error);
            } else {
                // A cash init period id of 0 means cash flow was never enabled on that book.
                AccountBookInfo book = AccSysUtil.getBookFromAccSys(
                        initCashFlow.getLong(GLField.id_("org")), initCashFlow.getLong(GLField.id_("booktype")));
                if (book.getCashinitPeriodId() == 0) {//未启用现金流量
                    addErrorMessage(dataEntity, ResManager.loadKDString(
                            "账簿未启用现金流量，不允许录入初始化数据，请先到会计账簿上录入现金流量启用期间后再试。", "InitCashFlowSaveValidator_12", "fi-gl-opplugin"));
                } else {
                    // The item is looked up by its primary key in initFormPluginCache, which
                    // initCache loaded only for the item ids in this batch.
                    DynamicObject cfItem = initFormPluginCache.get(initCashFlow.get(InitCashFlow.id_("cfitem")));
                    // 校验现金流量项目必须是明细
                    if (!cfItem.getBoolean("isleaf")) {
                        addMessage(dataEntity,
                                ResManager.loadKDString("只支持导入明细现金流量项目", "InitCashFlowSaveValidator_8", "fi-gl-opplugin"),
                                ErrorLevel.Error);
                    } else {
                        // The common dimensions come from the book's account table, and each one
                        // has a key that names a field on the row.
                        long accountTableId = book.getAccountTableId();
                        // Each required common dimension left empty adds its own message through
                        // peek. The array length then counts them, and any non-zero count stops
                        // the remaining checks for this row.
                        List<CommonAssist> commonAssists = ComAssistTable.get(accountTableId).getCommonAssists();
                        //公共维度必录校验
                        Object[] commonAssistCheckSize = commonAssists.stream().filter(commonAssist -> commonAssist.isRequired)
                                .filter(comAssist -> initCashFlow.getDynamicObject(comAssist.key) == null)//获取没值的
                                .map(commonAssist -> commonAssist.getLocaleName().getLocaleValue())
                                .peek(comAssistName -> addMessage(dataEntity, ResManager.loadKDString(
                                        String.format("公共维度：%s为必录项", comAssistName),
                                        "InitCashFlowSaveValidator_10",
                                        GLApp.instance.oppluginModule())))
                                .toArray();
                        //公共维度为非明细校验
                        if (commonAssistCheckSize.length <= 0) {//必录都满足了再判断是否为明细
                            // Runs only when every required dimension is filled. Dimensions whose
                            // value has no isleaf property are skipped; each one whose isleaf is
                            // false adds a message.
                            commonAssistCheckSize = commonAssists.stream()
                                    .filter(comAssist -> initCashFlow.getDynamicObject(comAssist.key) != null && initCashFlow.getDynamicObject(comAssist.key).containsProperty("isleaf"))//某些公共维度不一定有isleaf值
                                    .filter(comAssist -> !initCashFlow.getDynamicObject(comAssist.key).getBoolean("isleaf"))//过滤非明细
                                    .map(commonAssist -> commonAssist.getLocaleName().getLocaleValue())
                                    .peek(comAssistName -> addMessage(dataEntity, ResManager.loadKDString(
                                            String.format("公共维度：%s为非明细", comAssistName),
                                            "InitCashFlowSaveValidator_11",
                                            GLApp.instance.oppluginModule())))
                                    .toArray();
                            // Only when no common dimension was rejected does the item itself
                            // decide. An item whose type is not "3" and whose direction is "b" is
                            // refused; every other item goes on to the assistant-dimension check.
                            if (commonAssistCheckSize.length <= 0) {//公共维度都是明细再继续校验
                                // 流入流出，不支持录入
                                if (!"3".equals(cfItem.getString("type"))
                                        && "b".equals(cfItem.getString("direction"))) {
                                    //现金流向为流入流出的现金流量项目不支持录入初始化数据。
                                    addMessage(dataEntity, ResManager.loadKDString(
                                            "现金流向为流入流出的现金流量项目不支持录入初始化数据。",
                                            "InitCashFlowItemFormRpt_12",
                                            "fi-gl-formplugin"));
                                } else {
                                    //核算维度为必录校验
                                    validate(dataEntity, cfItem);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 账簿信息，自动填充目标金额币
     */
    private void checkBookAndFillBaseCurrency() {
        // Each row stops at its first failing check, in this order: org, book type, cash-flow
        // item, book lookup, the book's business-unit flag, the first-period test, and the
        // ended-initialization flag.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject cashFlow = dataEntity.getDataEntity();
            if (cashFlow.get("org") == null) {
                addMessage(dataEntity, ResManager.loadKDString("无法获得对应核算组织", "InitCashFlowSaveValidator_1",
                        "fi-gl-opplugin"), ErrorLevel.Error);
            } else if (cashFlow.get("booktype") == null) {
                addMessage(dataEntity, ResManager.loadKDString("无法获得对应账簿类型", "InitCashFlowSaveValidator_2",
                        "fi-gl-opplugin"), ErrorLevel.Error);
            } else if (cashFlow.get("cfitem") == null) {
                addMessage(dataEntity, ResManager.loadKDString("无法获得对应现金流量项目", "InitCashFlowSaveValidator_3",
                        "fi-gl-opplugin"), ErrorLevel.Error);
            } else {
                // Only rows that pass every check below get their currency replaced by the book's
                // base currency; rows rejected earlier keep the currency they came with.
                long orgId = cashFlow.getLong(InitCashFlow.id_("org"));
                long bookTypeId = cashFlow.getLong(InitCashFlow.id_("booktype"));
                AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
                if (book == null) {
                    addMessage(dataEntity,
                            ResManager.loadKDString("未建立该组织对应账簿", "InitCashFlowSaveValidator_4",
                                    "fi-gl-opplugin"),
                            ErrorLevel.Error);
                } else if (!book.isIsbizunit()) {
                    addMessage(dataEntity,
                            ResManager.loadKDString("不能引入虚体账簿", "InitCashFlowSaveValidator_5",
                                    "fi-gl-opplugin"), ErrorLevel.Error);
                } else {
                    // A book whose cash flow starts in period number 1 takes no initial values.
                    long cashInitPeriod = book.getCashinitPeriodId();
                    if (isBeginPeriod(cashInitPeriod)) {
                        addMessage(dataEntity,
                                ResManager.loadKDString("当前期间为1期，不能引入初始化余额", "InitCashFlowSaveValidator_6",
                                        "fi-gl-opplugin"),
                                ErrorLevel.Error);
                    } else if (book.isIsendinitcashflow()) {
                        addMessage(dataEntity,
                                ResManager.loadKDString("已结束初始化，无法新增初始余额", "InitCashFlowSaveValidator_7",
                                        "fi-gl-opplugin"),
                                ErrorLevel.Error);
                    } else {
                        // 账簿本位币
                        cashFlow.set(InitCashFlow.id_("currency"), book.getBaseCurrencyId());
                    }
                }
            }
        }
    }

    /**
     * 核算维度校验：必录及只允许明细，配置取自现金流量项目
     */
    private boolean validate(ExtendedDataEntity dataEntity, DynamicObject cfItem) {
        //获取核算维度明细
        DynamicObjectCollection assistentry = cfItem.getDynamicObjectCollection("assistentry");
        // The rules come from the item's assist entries, keyed by flexfield: t1 says the dimension
        // must be filled, and t2 says only leaf values are allowed.
        long maincfId = cfItem.getLong("id");
        Map<String, Tuple2<Boolean, Boolean>> mustInputAssgrpMap = getMustInput_Maincf(maincfId);
        // An empty rule map means the item has no assist entries, so nothing is checked.
        if (!CollectionUtils.isEmpty(mustInputAssgrpMap)) {
            for (DynamicObject assgrpObj : assistentry) {
                // flexfield 前缀
                String flexfield = ((DynamicObject) assgrpObj.get("asstypeid")).getString("flexfield");
                // 根据flexfield 去获取 该核算维度对应的明细是否必录
                Tuple2<Boolean, Boolean> mustInputAssgrp = mustInputAssgrpMap.get(flexfield);
                // 核算维度 value
                DynamicObject assgrpValueDyn = dataEntity.getDataEntity().getDynamicObject("assgrp");
                // The row's assgrp holds its assistant values as JSON text in its value field, and
                // the text is empty when there is no assgrp. A dimension counts as filled when its
                // flexfield name occurs anywhere in that text.
                String assgrpValueJson = Objects.nonNull(assgrpValueDyn) ? assgrpValueDyn.getString("value") : "";
                // 是否必录
                if (mustInputAssgrp.t1 && (Objects.isNull(assgrpValueDyn) || !assgrpValueJson.contains(flexfield))) {
                    // A required dimension that is absent gets a message naming its assist type.
                    String name = ((DynamicObject) assgrpObj.get("asstypeid")).getString("name");
                    addMessage(dataEntity,
                            String.format(ResManager.loadKDString("核算维度：%s为必录项。", "InitCashFlowSaveValidator_9",
                                    "fi-gl-opplugin"), name),
                            ErrorLevel.Error);
                } else if (mustInputAssgrp.t2 && (!Objects.isNull(assgrpValueDyn)) && assgrpValueJson.contains(flexfield)) {
                    //是否只允许选择明细
                    JSONObject valueJson = JSONObject.parseObject(assgrpValueJson);//动态核算维度上的值
                    // For a leaf-only dimension, the chosen value is read back from the parsed
                    // JSON under its flexfield.
                    Object assgrpValue = valueJson.get(flexfield);
                    DynamicObject asstactType = flexfieldMap.get(flexfield);
                    // flexfieldMap holds only types with value type 1 or 2 under flex number 002;
                    // any other type is skipped without a leaf check.
                    if (asstactType == null) {
                        continue;
                    }
                    String formId = "";
                    // Value type 1 takes the form id from the type's value source, while type 2
                    // always uses the assistant-data detail form. For example, valuetype "2" gives
                    // bos_assistantdata_detail.
                    if ("1".equals(asstactType.getString("valuetype"))) {
                        formId = asstactType.getString("valuesource.id");
                    } else if ("2".equals(asstactType.getString("valuetype"))) {
                        formId = "bos_assistantdata_detail";//辅助资料
                    }
                    if (StringUtils.isNotEmpty(formId)) {
                        //获取form实体
                        MainEntityType mainType = EntityMetadataCache.getDataEntityType(formId);
                        // Stays null when no query applies or no record matches, and in that case
                        // nothing is reported.
                        DynamicObject dynamicObject = null;
                        // Organization values are checked in bos_org_structure by org id, not in
                        // the org form itself.
                        if (formId.equals("bos_org") || formId.equals("bos_adminorg")) {
                            //如果核算维度是组织或者管理组织
                            dynamicObject = QueryServiceHelper.queryOne("bos_org_structure", "isleaf",
                                    new QFilter[]{new QFilter("org", "=", assgrpValue)});
                        } else if (!formId.equals("bd_admindivision") && mainType.getFields().containsKey("parent")
                                && mainType.getFields().containsKey("isleaf") && StringUtils.isNotEmpty(((IDataEntityProperty) mainType.getFields().get("isleaf")).getAlias())) {
                            // Other forms are queried only if they are not bd_admindivision and
                            // have both parent and isleaf fields, with isleaf mapped to a column
                            // alias.
                            dynamicObject = QueryServiceHelper.queryOne(formId, "isleaf",
                                    new QFilter[]{new QFilter("id", "=", assgrpValue)});
                        }
                        if (dynamicObject != null) {
                            if (!dynamicObject.getBoolean("isleaf")) {
                                String name = ((DynamicObject) assgrpObj.get("asstypeid")).getString("name");
                                addMessage(dataEntity,
                                        String.format(ResManager.loadKDString("核算维度：%s为非明细。", "InitCashFlowSaveValidator_13",
                                                "fi-gl-opplugin"), name),
                                        ErrorLevel.Error);
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 现金流量项目的核算维度
     *
     * @param maincfId 现金流量项目ID
     * @return key : assistentry.asstypeid.flexfield,value : ()------ 是否必录<--->是否只允许选择明细
     */
    private Map<String, Tuple2<Boolean, Boolean>> getMustInput_Maincf(long maincfId) {
        // Reads the item from the cache filled in initCache. If a flexfield appears twice among
        // the entries, its last entry's flags are kept.
        DynamicObject maincf = this.initFormPluginCache.get(maincfId);
        DynamicObjectCollection assistenty = maincf.getDynamicObjectCollection("assistentry");
        Map<String, Tuple2<Boolean, Boolean>> assMap = new HashMap<>();
        for (DynamicObject obj : assistenty) {
            // flexfield 前缀
            String flexField = obj.getString("asstypeid.flexfield");
            assMap.put(flexField, new Tuple2<>(obj.getBoolean("isrequire"), obj.getBoolean("isdetail")));
        }
        return assMap;
    }

    /**
     * The save operation that created this validator; initCache writes the collected filter values
     * and the key map into its fields.
     */
    private final InitCashflowSaveOp superSaveOp;

    public InitCashFlowSaveValidator(InitCashflowSaveOp superSaveOp) {
        this.superSaveOp = superSaveOp;
    }

    /**
     * Filled in initCache and read by checkData and getMustInput_Maincf, so it must be loaded
     * before either of them runs.
     */
    private Map<Object, DynamicObject> initFormPluginCache; // id,现金流量项目

    // 已存在的key
    private Map<InitCashFlowKey, Long> initCache(ExtendedDataEntity[] dataEntities) {
        // The assgrp set is recreated on every validation and sized to the batch.
        superSaveOp.assgrps = new HashSet<>(dataEntities.length);
        Set<Long> cfItemIDs = new HashSet<>(dataEntities.length);
        // Each row maps to a key made of org, book type, item master id, assgrp, currency and
        // common-dimension values. When keys clash, the later row's id wins, which is how
        // checkData detects duplicates.
        Map<InitCashFlowKey, Long> existedKeyMap = Arrays.stream(dataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .peek(initCashDyo -> {
                    Long orgId = initCashDyo.getLong(InitCashFlow.id_("org"));
                    Long bookTypeId = initCashDyo.getLong(InitCashFlow.id_("booktype"));
                    superSaveOp.orgs.add(orgId);
                    superSaveOp.booktypes.add(bookTypeId);
                    superSaveOp.cfItemMids.add(initCashDyo.getLong("cfitem.masterid"));
                    // Once 1000 assgrp ids have been gathered, the set is replaced by null and
                    // stays null for the remaining rows, because the null test comes first.
                    if (superSaveOp.assgrps == null || superSaveOp.assgrps.size() >= 1000) {
                        superSaveOp.assgrps = null;
                    } else {
                        superSaveOp.assgrps.add(initCashDyo.getLong(InitCashFlow.id_("assgrp")));
                    }
                    superSaveOp.currencys.add(initCashDyo.getLong(InitCashFlow.id_("currency")));
                    cfItemIDs.add(initCashDyo.getLong(InitCashFlow.id_("cfitem")));
                    // For books with a common-dimension table, each dimension's value is added to
                    // one set per dimension key, shared across all books in the batch.
                    ComAssistTable.get(orgId, bookTypeId)
                            .ifPresent(commonAssistTable ->
                                    commonAssistTable.getCommonAssists().forEach(commonAssist -> {
                                        Set<Long> values = superSaveOp.comAssistMap.get(commonAssist.key);
                                        if (values == null) {
                                            values = new HashSet<>(2);
                                        }
                                        values.add(initCashDyo.getLong(InitCashFlow.id_(commonAssist.key)));
                                        superSaveOp.comAssistMap.put(commonAssist.key, values);
                                    })
                            );
                })
                .collect(Collectors.toMap(initCashDyo -> new InitCashFlowKey(initCashDyo.getLong(InitCashFlow.id_("org")),
                                initCashDyo.getLong(InitCashFlow.id_("booktype")),
                                initCashDyo.getLong("cfitem.masterid"),
                                initCashDyo.getLong(InitCashFlow.id_("assgrp")),
                                initCashDyo.getLong(InitCashFlow.id_("currency")),
                                getComassist(initCashDyo.getLong(InitCashFlow.id_("org")), initCashDyo.getLong(InitCashFlow.id_("booktype")), initCashDyo)
                        ),
                        initCashDyo -> initCashDyo.getLong("id"), (value1, value2) -> value2));
        // Hands the key map to the save operation, which matches stored rows against it.
        superSaveOp.existedKeyMap = existedKeyMap;
        // Loads only the items referenced in the batch, with the fields the checks read, keyed by
        // primary key.
        initFormPluginCache = Arrays.stream(BusinessDataServiceHelper.load("gl_cashflowitem", "assistentry.asstypeid.flexfield, assistentry.isrequire,assistentry.isdetail, isleaf, assistentry.asstypeid.name, assistentry.asstypeid,direction,type", new QFilter("id", "in", cfItemIDs).toArray())).collect(Collectors.toMap(DataEntityBase::getPkValue, dyo -> dyo));
        return existedKeyMap;
    }

    /**
     * Builds the common-dimension part of a row key in the order the table lists its dimensions; a
     * book without a table gives an empty list.
     */
    private List<Long> getComassist(long org, long booktype, DynamicObject dyn) {
        List<Long> comassists = new ArrayList<>(2);
        Optional<ComAssistTable> comAssistTable = ComAssistTable.get(org, booktype);
        comAssistTable.ifPresent(commonAssistTable ->
                commonAssistTable.getCommonAssists().forEach(commonAssist -> comassists.add(dyn.getLong(InitCashFlow.id_(commonAssist.key)))));
        return comassists;
    }

    /**
     * Filled by getAsstactTypes and read in validate to find how a flexfield's values are stored.
     */
    private Map<String, DynamicObject> flexfieldMap = new HashMap<>(16);//字段名:value

    /**
     * Loads assist types with value type 1 or 2 under flex number 002, keyed by flexfield; a later
     * type with the same flexfield replaces an earlier one.
     */
    private void getAsstactTypes() {
        QFilter qFilter = new QFilter("valuetype", "in", new String[]{"1", "2"});
        QFilter qFilter1 = new QFilter("flexid.number", "=", "002");
        DynamicObjectCollection asstactTypes = QueryServiceHelper.query("bd_asstacttype", "flexfield,valuetype,valuesource.id", new QFilter[]{qFilter, qFilter1});
        for (DynamicObject dyn : asstactTypes) {
            flexfieldMap.put(dyn.getString("flexfield"), dyn);
        }
    }
}//InitCashFlowSaveValidator
