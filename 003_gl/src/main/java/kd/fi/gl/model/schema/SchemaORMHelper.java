/*
 * Runs a query on a schema's entity for the selected fields and filters.
 */
package kd.fi.gl.model.schema;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.model.schema.AbstractFormSchema;
import kd.fi.bd.model.schema.property.Prop;

public class SchemaORMHelper {

    public static DataSet queryDS(AbstractFormSchema schema, Prop[] propsSelected, QFilter... filters){
        // The query name joins this class name and the entity, for example
        // "kd.fi.gl.model.schema.SchemaORMHelper#gl_voucher".
        return QueryServiceHelper.queryDataSet(SchemaORMHelper.class.getName() + "#" + schema.entity ,
                schema.entity,
                Prop.toSelectFieldStr(propsSelected),
                filters,null,-1);
    }
}
