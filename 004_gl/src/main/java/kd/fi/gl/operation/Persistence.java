/*
 * Saves the bill objects passed to an entity operation. It first checks that the bill entity has a
 * table alias, then assigns primary keys from a sequence on the objects' database route, then
 * saves every object through the data manager for their type.
 */
package kd.fi.gl.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.service.operation.EntityOperateService;

@SuppressWarnings("all")
public class Persistence extends EntityOperateService {

    @Override
    protected void executeOperate(DynamicObject[] objs) {
        BillEntityType et = (BillEntityType) getBillEntityType();

        if (checkOperation(et)) {
            // objs must be non-empty and all of one type, because the first object alone supplies
            // the type, the route and the data manager.
            DynamicObjectType dt = objs[0].getDynamicObjectType();
            DBRoute rt = new DBRoute(dt.getDBRouteKey());
            SequenceReader seqReader = new SequenceReader(rt);
            // Keys are assigned before the save so that every row is written with its id already
            // set.
            seqReader.autoSetPrimaryKey(objs, dt);
            IDataManager dataManager = DataManagerUtils.getDataManager(dt);

            dataManager.save(objs);
        }
    }

    /**
     * 校验单据头是否定义了对应的表，未定义时抛出异常
     *
     * @param et
     *            EntityType
     * @return boolean
     */
    private boolean checkOperation(BillEntityType et) {
        // A blank alias raises KDException with a localized message naming the form. The method
        // never returns false, so the check works only through the exception.
        String tableName = et.getAlias();
        if (StringUtils.isBlank(tableName)) {
            throw new KDException(BosErrorCode.variableNotValid, "tableName",
                    String.format(ResManager.loadKDString("表单%s未定义单据头对应的表，不能状态转换。请尝试在BOS设计器中定义表名称。", "Persistence_0", "fi-gl-mservice"), et.getName()));
        }
        return true;
    }
}
