/*
 * Marks a synchronized voucher record as generated. For an INSERT action it sets fissyn to '1' on
 * the t_gl_syn_voucher row whose fid equals source_id.
 */
package kd.fi.gl.synvoucher;

import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.gl.service.GLVoucherRewriteService;

/**
 * 凭证生成状态接口的实现类
 * 
 *
 */
public class GLVoucherRewriteStatusImpl implements GLVoucherRewriteService {

	@Override
	public void rewriteStatusForVoucher(Map<String, Object> data) {
        // 回写凭证生成状态
        
		if(data.isEmpty()){
			return;
		}
		
		Object action = data.get("action");
		Object source_id = data.get("source_id");
		
		// Any other action, or a missing one, leaves the table untouched.
		if ("INSERT".equals(action)) {
			Object[] params = { '1', Long.parseLong(source_id.toString()) };
			String sql = "update t_gl_syn_voucher set fissyn = ? where fid = ?";
			DB.execute(DBRoute.of("gl"), sql, params);  // 操作会计数据
		}

	}

}
