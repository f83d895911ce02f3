/*
 * Exposes the list QueryBuilder that voucher query selection reads from.
 */
package kd.fi.gl.formplugin.voucher.list;

import kd.bos.entity.list.QueryBuilder;

public interface IListContext
{
    QueryBuilder getQueryBuilder();
}
