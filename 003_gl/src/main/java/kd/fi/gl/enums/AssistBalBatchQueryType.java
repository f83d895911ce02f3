/*
 * Chooses whether batch balance queries return group-level or per-org local-currency balances.
 */
package kd.fi.gl.enums;

public enum AssistBalBatchQueryType {
	/**
	 * 合并账簿的各个组织各自的本位币余额
	 */
	GROUP,

	/**
	 * 各个账簿的各个组织各自的本位币汇率算出的余额
	 */
	ORG;

}
