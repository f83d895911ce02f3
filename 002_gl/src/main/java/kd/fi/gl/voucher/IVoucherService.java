/*
 * One-method callback that takes a voucher and the operation's options and returns nothing; the
 * status plug-ins implement it with lambdas.
 */
package kd.fi.gl.voucher;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 凭证操作服务：对一张凭证执行操作（提交、审核、过账...）对单头字段的改变
 */
public interface IVoucherService {

    void execute(DynamicObject voucher, OperateOption option);
}
