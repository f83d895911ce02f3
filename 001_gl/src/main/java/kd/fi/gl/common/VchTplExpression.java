/*
 * Voucher-template condition that adds an expression type, Formula by default, and a test for
 * whether it is blank.
 */
package kd.fi.gl.common;

import java.io.Serializable;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;

public class VchTplExpression extends CRCondition implements Serializable {

	private static final long serialVersionUID = 1L;

	private ExpressionType exprType=ExpressionType.Formula;

	@SimplePropertyAttribute
	public ExpressionType getExprType() {
		return exprType;
	}

	public void setExprType(ExpressionType exprType) {
		this.exprType=exprType;
	}
	
	public boolean isBlank() {
		// Blank means the expression text is blank and there is either no filter condition or one
		// with zero filter rows.
		return StringUtils.isBlank(getExpression()) && 
				(getFilterCondition() == null || getFilterCondition().getFilterRow().size() == 0);
	}
	
}
