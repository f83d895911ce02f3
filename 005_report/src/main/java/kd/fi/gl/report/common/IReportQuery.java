package kd.fi.gl.report.common;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.QueryParamRpt;

/**
 * The model of one report query: parameters, output layout and indexes, sum schemas and the
 * account trees by id, master id and number.
 */
public interface IReportQuery {

	QueryParamRpt getQueryParam();

	RowMeta getRowMeta();

	OutPutIndex getOutPutIndex();

	SumSchema getSumSchema();

	/** Accounts in force, by id. */
	Map<Object, TreeNode> getIdMap();

	/** Accounts in force, by master id. */
	Map<Object, TreeNode> getMasterIdMap();

	/** Every version of the queried accounts, by master id (node id = master id). */
	Map<Object, TreeNode> getAllMasterIdMap();

	/** Accounts in force, by number. */
	Map<Object, TreeNode> getAccNumIdMap();
}
