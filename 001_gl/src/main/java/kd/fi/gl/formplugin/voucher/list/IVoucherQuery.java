/*
 * List IQuery variant that additionally exposes an IPkQuery through getPkQuery.
 */
package kd.fi.gl.formplugin.voucher.list;

import kd.bos.entity.list.IQuery;

public interface IVoucherQuery extends IQuery {
    public IPkQuery getPkQuery();
}
