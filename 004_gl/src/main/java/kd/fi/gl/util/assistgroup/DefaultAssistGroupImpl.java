/*
 * Resolves a "standard#group" code pair for supplier, customer or material into a DataSet of
 * master ids. The standard and group entities are named by appending suffixes to the entity id.
 * Members of the matched groups under that standard are queried from the group detail entity. Both
 * lookups are cached in the maps inherited from AbstractAssistGroup.
 */
package kd.fi.gl.util.assistgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.assistgroup.assistgroupids.AssistGroupIdsProcesserFactory;

/**
 * @Description 核算项是供应商、客户、物料时的核算项分组处理
 **/
public class DefaultAssistGroupImpl extends AbstractAssistGroup {
    @Override
    public DataSet queryAssistValByGroup(String categoryNumber, String entityId) {
        // Drops the first three characters of the entity id to get the detail field name; for
        // example, bd_supplier gives supplier, which is then selected as masterid.
        String groupKey = entityId.substring(3);
        String[] categoryList = categoryNumber.split("#");
        // Anything that does not split into exactly two parts yields null.
        if (categoryList.length != 2) {
            return null;
        }

        //标准编码
        String standardNumber = categoryList[0];
        long standardId = 0L;

        if(standardMap.get(entityId + "*" + standardNumber) == null){
            DataSet standardSet = this.queryDataSet(this.getClass().getName(),
                entityId + "groupstandard", "id",
                new QFilter[] {new QFilter("number", "=", standardNumber)});
            // If several standards share the code, the last row read wins; if none match, the id
            // stays 0 and that 0 is cached.
            for (Row row : standardSet) {
                standardId = row.getLong("id");
            }
            standardMap.put(entityId + "*" + standardNumber, standardId);
        } else {
            standardId = standardMap.get(entityId + "*" + standardNumber);
        }

        String groupNumber = categoryList[1];
        DataSet assistSet = null;
        if(groupMap.get(entityId + "*" + groupNumber) == null){
            Set<Long> allGroupIds = queryLeafCategory(groupNumber, entityId);
            QFilter fgid = new QFilter("group", "in", allGroupIds);
            QFilter fstandard = new QFilter("standard", "=", standardId);
            String sel = groupKey + " masterid";
            assistSet = this.queryDataSet(this.getClass().getName(),
                entityId + "groupdetail", sel, new QFilter[] {fgid, fstandard});
            groupMap.put(entityId + "*" + groupNumber, assistSet);
        } else {
            assistSet = groupMap.get(entityId + "*" + groupNumber);
        }
        return assistSet;
    }

    //查询分组编码对应的分组，并取得其全部分组id
    private Set<Long> queryLeafCategory(String categoryNumber, String entityId) {

        // Group records are read from the entity id plus "group", for example bd_suppliergroup.
        entityId = entityId + "group";
        String[] assisttContinueNumbers = null;
        String sel = "parent pid, id, isleaf";
        DataSet dataSet = null;
        // Three forms are accepted: "[a,b]" is an inclusive code range, "a,b,c" is a list of
        // codes, and anything else is a single code.
        if (categoryNumber.startsWith("[")) {
            categoryNumber = categoryNumber.substring(1, categoryNumber.length() - 1);
            assisttContinueNumbers = categoryNumber.split(",");
            dataSet = this.queryContinueNumber(Arrays.asList(assisttContinueNumbers), new ArrayList<>(), sel, entityId);
        } else if (categoryNumber.contains(",")) {
            String[] categroyList = categoryNumber.split(",");
            QFilter fid = new QFilter("number", "in", categroyList);
            dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),entityId, sel, new QFilter[] {fid}, null);
        } else {
            QFilter fid = new QFilter("number", "=", categoryNumber);
            dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityId, sel, new QFilter[] {fid}, null);
        }
        // The processer is asked for parent-aware handling, since the selection here always
        // includes parent and isleaf.
        Set<Long> allIds = AssistGroupIdsProcesserFactory.getProcesser(true).init(dataSet, entityId).getAllIds();
        return allIds;
    }
}
