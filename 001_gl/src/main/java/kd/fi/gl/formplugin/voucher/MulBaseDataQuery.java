/*
 * Reads the link rows of one multi-select basedata table for a list of owner keys and returns them
 * as MulBaseData. The table, key column, route and key type all come from a MulBaseDataQueryInfo.
 */
package kd.fi.gl.formplugin.voucher;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 多基础资料查询类
 */
class MulBaseDataQuery {
	private MulBaseDataQuery() {

	}

	static List<MulBaseData> getMulBaseData(MulBaseDataQueryInfo mulBaseDataQueryInfo) {
		// One placeholder per key, so three keys with key column FENTRYID give "... where FENTRYID
		// IN(?,?,?)"; an empty key list returns an empty list without any query.
		int size = mulBaseDataQueryInfo.getPkList().size();
		List<String> questionMarkList = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			questionMarkList.add("?");
		}
		if (questionMarkList.isEmpty()) {
			return new ArrayList<>();
		}
		// The handler reads columns by position, so the order FPKID, key column, FBASEDATAID must
		// stay as it is.
		String sql = "SELECT FPKID, " + mulBaseDataQueryInfo.getFieldName() + " , FBASEDATAID FROM "
				+ mulBaseDataQueryInfo.getTableName() + "  where " + mulBaseDataQueryInfo.getFieldName() + " IN("
				+ String.join(",", questionMarkList) + ") ";
		try {
			return DB.query(new DBRoute(mulBaseDataQueryInfo.getDbRouteKey()), sql, mulBaseDataQueryInfo.getPkList().toArray(new Object[0]), new ResultSetHandler<List<MulBaseData>>() {

				@Override
				public List<MulBaseData> handle(ResultSet rs) throws Exception {
					List<MulBaseData> mulBaseDatas = new ArrayList<>();
					MulBaseData mulBaseData = null;
					try {
						while (rs.next()) {
							Object pkId;
							Object fid;
							Object fBaseDataId;
							// Numeric keys are read as BigDecimal and narrowed with longValue, and
							// the others as strings, so the values compare with equals against
							// DataSetMapper's row keys.
							if (mulBaseDataQueryInfo.isPkLongType()) {
								pkId = rs.getBigDecimal(1).longValue();
								fid = rs.getBigDecimal(2).longValue();
								fBaseDataId = rs.getBigDecimal(3).longValue();
							} else {
								pkId = rs.getString(1);
								fid = rs.getString(2);
								fBaseDataId = rs.getString(3);
							}
							mulBaseData = new MulBaseData(pkId, fid, fBaseDataId);
							mulBaseDatas.add(mulBaseData);
						}
					} catch (SQLException e) {
						throw new KDException(e, BosErrorCode.sQL, String.format("Error:%s", e.getMessage()));
					}
					return mulBaseDatas;
				}
			});
		} catch (Exception e) {
			String msg = String.format("error:%s;  sql:%s", e.getMessage(),sql);
			throw new KDException(e, BosErrorCode.sQL, msg);
		}
	}
}
