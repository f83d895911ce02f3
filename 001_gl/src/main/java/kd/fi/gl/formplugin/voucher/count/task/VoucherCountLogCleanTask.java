/*
 * Scheduled task that deletes every voucher count log row whose FCALCULATED flag is '1', the flag
 * VoucherCountTask sets once a row is added into the totals.
 */
package kd.fi.gl.formplugin.voucher.count.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public class VoucherCountLogCleanTask extends AbstractTask {
        @Override
        public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
         DB.execute(DBRoute.of("gl"),"delete from T_GL_VOUCHERCOUNT_LOG where FCALCULATED = '1'");
        }

}
