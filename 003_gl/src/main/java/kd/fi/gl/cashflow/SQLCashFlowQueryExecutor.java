/*
 * Reads gl_cashflow rows into a DataSet for the given orgs, one book type and a period id range,
 * plus any extra filters the caller passes. getCashFlow queries through QueryServiceHelper.
 * getCashFlowEntity queries through an ORM instance bound to the caller's entity type. Both use
 * the same filter list from buildFilters.
 */
package kd.fi.gl.cashflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cash flow rows (gl_cashflow) of the orgs and book type whose period lies from the start to the end
 * period, i.e. the cash flow amounts booked in those periods, narrowed by the given filters.
 */
public class SQLCashFlowQueryExecutor extends CashFlowQueryExecutor {

	private static final String ENTITY = "gl_cashflow";

	@Override
	public DataSet getCashFlow(String tableName, String selectFields, long[] orgIds, long bookTypeId,
			long startPeriodId, long endPeriodId, QFilter[] filters) {
		// The first argument is the DataSet's algo key; no order by is given, so row order is not
		// fixed.
		return QueryServiceHelper.queryDataSet(tableName, ENTITY, selectFields,
				buildFilters(orgIds, bookTypeId, startPeriodId, endPeriodId, filters), null);
	}

	@Override
	public DataSet getCashFlowEntity(String tableName, String selectFields, long[] orgIds, long bookTypeId,
			long startPeriodId, long endPeriodId, QFilter[] filters, MainEntityType mainEntity) {
		ORM orm = ORM.create();
		// Binds gl_cashflow to the caller's entity type for this ORM instance, so the select
		// fields and filters are resolved against mainEntity.
		orm.setDataEntityType(ENTITY, mainEntity);
		return orm.queryDataSet(tableName, ENTITY, selectFields,
				buildFilters(orgIds, bookTypeId, startPeriodId, endPeriodId, filters), null);
	}

	private static QFilter[] buildFilters(long[] orgIds, long bookTypeId, long startPeriodId, long endPeriodId,
			QFilter[] filters) {
		List<QFilter> all = new ArrayList<>(8);
		// orgIds must not be null; the primitive array is boxed into a list because the in filter
		// takes the values as a list.
		List<Long> orgs = new ArrayList<>(orgIds.length);
		Arrays.stream(orgIds).forEach(orgs::add);
		all.add(new QFilter("org", "in", orgs));
		all.add(new QFilter("booktype", "=", bookTypeId));
		// Both bounds are inclusive on the period id: start 5 and end 7 keep ids 5, 6 and 7, and a
		// start above the end keeps no rows.
		all.add(new QFilter("period", ">=", startPeriodId));
		all.add(new QFilter("period", "<=", endPeriodId));
		// A null array of extra filters is allowed and adds nothing; given filters are appended
		// after the four fixed ones.
		if (filters != null) {
			all.addAll(Arrays.asList(filters));
		}
		return all.toArray(new QFilter[0]);
	}
}
