/*
 * Works out an entry row's quantity from its quantity-source type. A fixed-value row returns its
 * stored quantity. A formula row looks up a precomputed result in the context. Each other listed
 * type gives zero, and any unlisted type throws. getUUID builds the lookup keys used for those
 * formula results.
 */
package kd.fi.gl.finalprocess.info.scheme.inittask.tasklibrary.autotrans;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.enums.AutoTransQtyTypeEnum;
import kd.fi.gl.finalprocess.constant.AutoTransConstant;
import kd.fi.gl.finalprocess.info.scheme.inittask.IEntryRowInitTask;

/**
 * 初始化数量信息
 */
public class QtyInitTask implements IEntryRowInitTask {
    @Override
    public Object init(DynamicObject entryRowDyo, Map<String, Object> taskContext) {
        AutoTransQtyTypeEnum qtyFrom = AutoTransQtyTypeEnum.valueOfHash(entryRowDyo.getString(AutoTransConstant.Entry_QTY_FROM.toString()));
        // If valueOfHash returns null, the switch throws NullPointerException before any case.
        switch (qtyFrom){
            case fixValue:{
                return entryRowDyo.getBigDecimal(AutoTransConstant.Entry_QTY.toString());
            }
            case formula:{
                // The context must hold a map under "row2bcmFormulaCalculateInfo"; a row missing
                // from that map gets null.
                return getQtyFromBcmFormula(entryRowDyo, (Map<String, BigDecimal>) taskContext.get("row2bcmFormulaCalculateInfo"));
            }
            case account:
            case excel: {
                return new BigDecimal(0);
            }
            case report:{
                return new BigDecimal(0);
            }
            case noneValue:{
                return new BigDecimal(0);
            }
            default:
                throw new IllegalStateException("Unexpected QTY From: " + qtyFrom);
        }
    }

    private BigDecimal getQtyFromBcmFormula(DynamicObject entryRowDyo,Map<String, BigDecimal> formulaCalRes){
        return formulaCalRes.get(getUUID(entryRowDyo,false));
    }

    public static String getUUID(DynamicObject entryRow,boolean isAmount){
        if (!isAmount){
            // Example: row id 1001 gives "1001_QTY". With isAmount set, the key is "1001_IN" when
            // the amount-source value is "13", otherwise "1001_OUT".
            return entryRow.get(AutoTransConstant.Entry_RowID.toString()) + "_QTY";
        }
        return entryRow.get(AutoTransConstant.Entry_RowID.toString()) + "_" + ("13".equals(entryRow.getString(AutoTransConstant.Entry_AMT_FROM.toString())) ? "IN" : "OUT");
    }
}
