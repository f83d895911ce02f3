/*
 * Loads an account table's common-assist definitions from the cached bd_accounttable record. It
 * exposes them as ordered lists, key lookups and balanced-only selections. get caches instances
 * per thread by table id, and get(org, bookType) first resolves the table through the book's
 * account system. getMaxCommonAssistKeys works out the widest assist layout across all account
 * tables, which gives the fixed key list that other classes use to size their value arrays.
 */
package kd.fi.gl.comassist.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.model.schema.basedata.AccountTableSchema;
import kd.fi.bd.model.schema.property.Prop;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;

public class ComAssistTable {
    private final Long acctTableID;

    private final List<CommonAssist> commonAssists;

    /**
     * Key-to-definition index built once in the constructor for getCommonAssist lookups.
     */
    private final Map<String, CommonAssist> comAssistIndexer;

    private static final AccountTableSchema schema = AccountTableSchema.instance;

    private ComAssistTable(Long acctTableID) {
        this.acctTableID = acctTableID;
        DynamicObject acctTableDyn = BusinessDataServiceHelper.loadSingleFromCache(acctTableID,
                "bd_accounttable", Prop.toSelectFieldStr(schema.comAssistNumber, schema.comAssistName,
                        schema.valueSourceType, schema.valueSource, schema.assistantValueSource, schema.isRequired,
                        schema.isBalanced));
        // A missing account table record becomes a localized KDBizException rather than an empty
        // table.
        if (Objects.isNull(acctTableDyn)) {
            throw new KDBizException(ResManager.loadKDString("当前账簿不存在，请重新打开页面查询。", "ComAssistTable_0",
                    "fi-gl-common", new Object[0]));
        }
        DynamicObjectCollection commonAssistEntry = acctTableDyn.getDynamicObjectCollection("comassistentry");
        this.commonAssists = CommonAssist.createComAssist(commonAssistEntry);
        // Collectors.toMap throws IllegalStateException if two assists share a key.
        this.comAssistIndexer = getCommonAssists().stream()
                .collect(Collectors.toMap(commonAssist -> commonAssist.key, commonAssist -> commonAssist));
    }

    public Optional<CommonAssist> getCommonAssist(String comAssistKey) {
        return Optional.ofNullable(this.comAssistIndexer.get(comAssistKey));
    }

    public List<String> getAllCommonAssistKeys() {
        return commonAssists.stream()
                .map(commonAssist -> commonAssist.key)
                .collect(Collectors.toList());
    }

    public List<CommonAssist> getComAssistForGroup(boolean sumComAssist){
        if (!sumComAssist) {
            return Collections.emptyList();
        }
        // Grouping by every assist is the default. Only when the system property
        // fi.gl.balance.sumallcomasist holds something other than "true" (any case) does grouping
        // narrow to balanced assists.
        if (Boolean.parseBoolean(System.getProperty("fi.gl.balance.sumallcomasist", Boolean.TRUE.toString()))) {
            return getCommonAssists();
        }

        return commonAssists.stream()
                .filter(commonAssist -> commonAssist.isBalanced)
                .collect(Collectors.toList());
    }

    public List<String> getBalancedCommonAssistKeys() {
        return commonAssists.stream()
                .filter(commonAssist -> commonAssist.isBalanced)
                .map(commonAssist -> commonAssist.key)
                .collect(Collectors.toList());
    }

    public static ComAssistTable get(Long acctTableID) {
        // Calls on the same thread with the same id reuse the cached instance, so the database
        // load in the constructor does not repeat for that key.
        return ThreadCache.get("CommonAssistTable#" + acctTableID, () -> new ComAssistTable(acctTableID), true);
    }

    public static Optional<ComAssistTable> get(Long org, Long bookType) {
        AccountBookInfo bookFromAccSys = AccSysUtil.getBookFromAccSys(org, bookType);
        // A book that is not found, or is found with id 0, yields empty instead of a table.
        if (bookFromAccSys == null || bookFromAccSys.getId() == 0) {
            return Optional.empty();
        }

        return Optional.ofNullable(get(bookFromAccSys.getAccountTableId()));
    }

    public static List<String> getMaxCommonAssistKeys() {
        List<String> keys = ThreadCache.get("CommonAssistTable#maxKeys", () -> {
            AccountTableSchema schema = AccountTableSchema.instance;
            // Counts the assist entries on every cached account table and keeps the largest. With
            // no tables the count is 0 and the key list is empty.
            int maxSize = BusinessDataServiceHelper
                    .loadFromCache(schema.entity, schema.isBalanced.toFullName(), new QFilter[]{})
                    .values()
                    .stream()
                    .mapToInt(dyo -> dyo.getDynamicObjectCollection(schema.comAssistEntry.toFullName()).size())
                    .max()
                    .orElse(0);

            // Example: if the widest table has 3 assists, the keys are comassist1, comassist2 and
            // comassist3.
            return IntStream.range(1, maxSize + 1)
                    .mapToObj(i -> "comassist" + i)
                    .collect(Collectors.toList());
        }, true);
        // Returns a copy, so callers may change their list without touching the cached one.
        return new ArrayList<>(keys);
    }

    public Long getAcctTableID() {
        return this.acctTableID;
    }

    public final List<CommonAssist> getCommonAssists() {
        // Hands out a new list each call, so callers cannot reorder or alter the stored
        // definitions.
        return new LinkedList<>(commonAssists);
    }

    public boolean existCommonAssists() {
        return !commonAssists.isEmpty();
    }

    public List<CommonAssist> getBalancedCommonAssists(){
        return commonAssists.stream()
                .filter(commonAssist -> commonAssist.isBalanced)
                .collect(Collectors.toList());
    }
}
