/*
 * Contract for turning a list QueryBuilder into a DataSet of results.
 */
package kd.fi.gl.formplugin.voucher.list;

import kd.bos.algo.DataSet;
import kd.bos.entity.list.QueryBuilder;

public interface IPkQuery {
    public DataSet query(QueryBuilder queryBuilder);
}
