/*
 * Resolves a "standard#group" code pair for any other entity into a DataSet of master ids, and
 * uses only the group part. GroupPropFind locates the entity's group property, and that property's
 * base entity holds the group records. Members of the matched groups are then queried and cached
 * per entity and group code in the inherited groupMap.
 */
package kd.fi.gl.util.assistgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.GroupProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.acct.handle.MakeBaseDateDetailHelper;
import kd.fi.gl.util.assistgroup.assistgroupids.AssistGroupIdsProcesserFactory;
import kd.fi.gl.util.findprop.GroupPropFind;
import kd.fi.gl.util.findprop.IPropFind;

public class ExtAssistGroupImpl extends AbstractAssistGroup {

    @Override
    public DataSet queryAssistValByGroup(String categoryNumber, String entityId) {
        String[] categoryList = categoryNumber.split("#");
        // A code that does not split on # into exactly two parts yields null.
        if (categoryList.length != 2) {
            return null;
        }

        String groupNumber = categoryList[1];
        //根据核算项确定核算项分组字段
        IPropFind propFind = new GroupPropFind(entityId, groupNumber);
        IDataEntityProperty groupProperty = propFind.findDefaultProperty();
        // If no group property is found, the method returns null and caches nothing.
        if (null == groupProperty) {
            return null;
        }
        // The cast assumes that the property found is a GroupProp.
        String groupEntity = ((GroupProp) groupProperty).getBaseEntityId();

        DataSet assistSet = groupMap.get(entityId + "*" + groupNumber);
        if(assistSet == null){
            Set<Long> allGroupIds = this.queryLeafCategory(groupNumber, groupEntity);
            // When no group matches, no member query runs and the method returns null.
            if(null != allGroupIds && allGroupIds.size() != 0){
                QFilter fgid = new QFilter(groupProperty.getName(), "in", allGroupIds);
                assistSet = this.queryDataSet(this.getClass().getName(), entityId, "masterid", new QFilter[] {fgid});
                groupMap.put(entityId + "*" + groupNumber, assistSet);
            } else {
                groupMap.put(entityId + "*" + groupNumber, null);
            }
        }

        return assistSet;
    }

    //查询分组编码对应的分组，并取得其全部分组id；分组无上级字段时只查询id
    private Set<Long> queryLeafCategory(String categoryNumber, String entityId) {
        String[] assisttContinueNumbers = null;
        // Group entities without a parent field select only id, and the processer is told this
        // below.
        boolean hasParent = new MakeBaseDateDetailHelper().hasParent(entityId);
        String sel = "id";
        if(hasParent){
            sel = "parent pid, id, isleaf";
        }

        DataSet dataSet = null;
        // As in the default handler, "[a,b]" is an inclusive range, a comma list selects several
        // codes, and anything else selects one code.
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
        Set<Long> allIds = AssistGroupIdsProcesserFactory.getProcesser(hasParent).init(dataSet, entityId).getAllIds();
        return allIds;
    }
}
