/*
 * Report helper routines for the general ledger. They resolve account ids and master ids from the
 * database, either by assist dimensions, by long-number levels or by walking the parent tree. They
 * rewrite debit/credit amounts and balance directions in report rows, and join assist-dimension
 * values onto balance datasets. joinAssistDataSet is the main pipeline: buildAssistMap classifies
 * each flex filter, filterBalanceData keeps accounts carrying every selected dimension, and
 * getAssistResultSet appends one value column per dimension. Account direction lookups are cached
 * per thread under ACCT_DC_CACHE, keyed by org and account table, while the voucher helpers build
 * an extended voucher entity and matching assist-group filters for ORM queries.
 */
package kd.fi.gl.report;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.util.Tuple2;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.bd.model.Context;
import kd.fi.bd.model.JsonObjectAdapter;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.report.subsidiary.AssistBalanceQuery;
import kd.fi.gl.report.subsidiary.SubsidiaryRow;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.vo.ReportFieldSettingVo;

public class ReportUtils {
    /**
     * Balance column holding the assist group id; joins match it against the assisthg column of
     * assist queries.
     */
    private static final String ASSGRP = "assgrp";
    /**
     * Column list of assist queries: hg comes back as assisthg and assval as val, the names
     * getAssistResultSet joins on and renames.
     */
    private static final String ASSIST_BD_SELECTFIELDS = "hg assisthg,asstype,assval val";
    public static final String CURRENCY_TYPE_ALL = "allcurrency";
    public static final String CURRENCY_TYPE_BASE = "basecurrency";
    public static final String CURRENCY_TYPE_RPT = "reportcurrency";
    /**
     * Marks used by buildAssistMap: a flex field with text values, one backed by an entity whose
     * primary key is a varchar, and one whose key is numeric.
     */
    private static final String TYPE_TXT = "type_txt";
    private static final String TYPE_BASE_STRING = "type_base_str";
    private static final String TYPE_BASE_LONG = "type_base_long";
    /**
     * Entity names for assist values stored as base-data ids and as text; queryAssistSet picks its
     * zero-value filter by which one it is given.
     */
    private static final String ASSIST_DB = "gl_assist_bd";
    private static final String ASSIST_TXT = "gl_assist_txt";
    private static final String ASSIST_TYPE = "bd_asstacttype";
    /**
     * ThreadCache key for the map from "org-accounttable" keys to the master-id/direction maps
     * built by getActAndDCMap.
     */
    private static final String ACCT_DC_CACHE = "reportutil-acctdc";

    /**
     * Returns ids of accounts in the table that carry every given assist type and are valid at the
     * end date of endPeriod, plus every bd_accountview id sharing their master ids. A raw SQL
     * query gets the direct matches and a second query widens them by master id. When orgIDs is
     * empty the use-range condition is dropped, so accounts are not limited by org.
     */
    public static Set<Long> getAccIdsByFlexFields(List<Long> orgIDs, long accountTableId, Set<String> flexFields, long endPeriod) {
        // Maps each flex field name to its assist type id, used as the bind value of its join.
        DynamicObjectCollection acttypeColl = QueryServiceHelper.query("bd_asstacttype", "id,flexfield", (new QFilter("flexfield", "in", flexFields)).toArray());
        Map<String, Long> typeMap = new HashMap();
        Iterator acttypeIterator = acttypeColl.iterator();

        while(acttypeIterator.hasNext()) {
            DynamicObject acttype = (DynamicObject)acttypeIterator.next();
            typeMap.put(acttype.getString("flexfield"), acttype.getLong("id"));
        }

        StringBuffer sql = new StringBuffer();
        sql.append("select a.fid,a.fmasterid from T_BD_Account a ");
        StringBuffer where = new StringBuffer();
        where.append(" WHERE a.faccounttableid = ? ");
        // An account is in range when its control strategy is '5' with status 'C', or one of the
        // orgs is in its use table; the org ids are written into the SQL as text, e.g. [1, 2]
        // gives "in (1, 2)".
        String useRangeF = " and (fctrlstrategy = '5' AND fstatus = 'C' OR (a.fid in (select fdataid from T_BD_Account_U where fuseorgid in (%s)))) ";
        if (!orgIDs.isEmpty()) {
            where.append(String.format(useRangeF, orgIDs.stream().map(Object::toString).collect(Collectors.joining(", "))));
        }

        where.append(" and a.fenddate >= ? ");
        where.append(" and a.fstartdate <= ? ");
        // Bind values must follow placeholder order: the account table, the end date twice for
        // fenddate and fstartdate, then one assist type id per join in flexFields iteration order.
        List<Object> sp = new ArrayList(flexFields.size());
        sp.add(accountTableId);
        DynamicObject endperiod = BusinessDataServiceHelper.loadSingleFromCache(endPeriod, "bd_period");
        // An account is valid when its date span covers the period end date, so both bounds
        // compare against the same date.
        sp.add(endperiod.getDate("enddate"));
        sp.add(endperiod.getDate("enddate"));
        Set<Long> accIds = new HashSet();
        Set<Long> accmasterIds = new HashSet();
        int i = 1;

        // one join per assist type, so only accounts carrying all of them match
        String s;
        // Aliases a1, a2, ... keep each join distinct; e.g. two flex fields give joins a1 and a2
        // with conditions a1.fasstactitemid = ? and a2.fasstactitemid = ?. A flex field with no
        // assist type binds null, and in SQL an equality with null matches no row, so nothing is
        // returned then.
        for(Iterator flexIterator = flexFields.iterator(); flexIterator.hasNext(); ++i) {
            s = (String)flexIterator.next();
            sql.append(" INNER JOIN T_BD_AccountAsstActItem a").append(i).append(" ON a.fid=a").append(i).append(".fid");
            where.append(" and a").append(i).append(".fasstactitemid = ? ");
            sp.add(typeMap.get(s));
        }

        // Joins were appended to sql and conditions to where, so appending where last puts every
        // INNER JOIN before the WHERE clause.
        DataSet dataSet = DB.queryDataSet("queryAccIdsByFlexFields", DBRoute.of("gl"), sql.append(where).toString(), sp.toArray());
        // Holds the error from reading so the finally block can attach a failure of close as
        // suppressed instead of letting it hide the first error; the same pattern closes every
        // dataset in this class.
        Throwable primaryError = null;

        try {
            Iterator rowIterator = dataSet.iterator();

            while(rowIterator.hasNext()) {
                Row row = (Row)rowIterator.next();
                accIds.add(row.getLong("fid"));
                accmasterIds.add(row.getLong("fmasterid"));
            }
        } catch (Throwable t) {
            primaryError = t;
            throw t;
        } finally {
            if (dataSet != null) {
                if (primaryError != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    dataSet.close();
                }
            }

        }

        // Second pass: every bd_accountview row of the same table whose master id was matched, so
        // other versions of the matched accounts are returned too.
        List<QFilter> filters = new ArrayList();
        filters.add(new QFilter("accounttable", "=", accountTableId));
        filters.add(new QFilter("masterid", "in", accmasterIds));
        DataSet accountViewSet = QueryServiceHelper.queryDataSet("queryAccIdsByFlexFields2", "bd_accountview", "id", (QFilter[])filters.toArray(new QFilter[0]), (String)null);
        Throwable accountViewError = null;

        try {
            Iterator rowIterator = accountViewSet.iterator();

            while(rowIterator.hasNext()) {
                Row row = (Row)rowIterator.next();
                accIds.add(row.getLong("id"));
            }
        } catch (Throwable t) {
            accountViewError = t;
            throw t;
        } finally {
            if (accountViewSet != null) {
                if (accountViewError != null) {
                    try {
                        accountViewSet.close();
                    } catch (Throwable closeError) {
                        accountViewError.addSuppressed(closeError);
                    }
                } else {
                    accountViewSet.close();
                }
            }

        }

        return accIds;
    }

    /**
     * Same joins on assist types as the overload above, but with no org use range, no validity
     * dates and no widening by master id: it returns only T_BD_Account ids carrying every flex
     * field's assist type. With an empty flexFields set there are no joins and every account of
     * the table is returned.
     */
    public static Set<Long> getAccIdsByFlexFields(long accountTableId, Set<String> flexFields) {
        DynamicObjectCollection acttypeColl = QueryServiceHelper.query("bd_asstacttype", "id,flexfield", (new QFilter("flexfield", "in", flexFields)).toArray());
        Map<String, Long> typeMap = new HashMap();
        Iterator acttypeIterator = acttypeColl.iterator();

        while(acttypeIterator.hasNext()) {
            DynamicObject acttype = (DynamicObject)acttypeIterator.next();
            typeMap.put(acttype.getString("flexfield"), acttype.getLong("id"));
        }

        StringBuffer sql = new StringBuffer();
        sql.append("select a.fid from T_BD_Account a ");
        StringBuffer where = new StringBuffer();
        where.append(" WHERE a.faccounttableid = ? ");
        // Bind values: the account table first, then one assist type id per join in flexFields
        // order.
        List<Long> sp = new ArrayList(flexFields.size());
        sp.add(accountTableId);
        Set<Long> accIds = new HashSet();
        int i = 1;

        String s;
        for(Iterator flexIterator = flexFields.iterator(); flexIterator.hasNext(); ++i) {
            s = (String)flexIterator.next();
            sql.append(" INNER JOIN T_BD_AccountAsstActItem a").append(i).append(" ON a.fid=a").append(i).append(".fid");
            where.append(" and a").append(i).append(".fasstactitemid = ? ");
            sp.add(typeMap.get(s));
        }

        DataSet dataSet = DB.queryDataSet("queryAccIdsByFlexFields", DBRoute.of("gl"), sql.append(where).toString(), sp.toArray());
        Throwable primaryError = null;

        try {
            while(dataSet.hasNext()) {
                Row row = dataSet.next();
                accIds.add(row.getLong("fid"));
            }
        } catch (Throwable t) {
            primaryError = t;
            throw t;
        } finally {
            if (dataSet != null) {
                if (primaryError != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    dataSet.close();
                }
            }

        }

        return accIds;
    }

    /**
     * Collects master ids of accounts in the table, within orgID's use range, whose long number
     * has any of the given numbers as one of its levels. The extra filter, when not null, is
     * passed to the account-table filter's and. Example: long number "1001_01_02" splits into
     * "1001", "01" and "02", so numbers {"1001"} selects that account.
     */
    public static Set<Long> getAllLeafAcctMIDByNumber(Set<String> numbers, Long acctTableID, Long orgID, QFilter extF) {
        Set<Long> ids = new HashSet(100);
        QFilter acctTableF = new QFilter("accounttable", "=", acctTableID);
        Optional.ofNullable(extF).ifPresent(acctTableF::and);
        // Use-range filter from the base-data service for orgID.
        QFilter useRangeF = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgID);
        DataSet dataSet = QueryServiceHelper.queryDataSet(ReportUtils.class.getSimpleName() + "getAllLeafAcctMIDByNumber", "bd_accountview", "longnumber, masterid", new QFilter[]{acctTableF, useRangeF}, (String)null);
        Iterator rowIterator = dataSet.iterator();

        while(rowIterator.hasNext()) {
            Row row = (Row)rowIterator.next();
            String longnumber = row.getString("longnumber");
            String[] split = longnumber.split("_");

            // an account matches when any level of its long number is one of the given numbers
            for (String s : split) {
                // A master id found at several levels is kept once, since ids is a set.
                if (numbers.contains(s)) {
                    ids.add(row.getLong("masterid"));
                }
            }
        }

        return ids;
    }

    /**
     * Returns the ids and master ids of the given records plus those of all their descendants in
     * bd_accountview. Empty input returns an empty set without querying. The first level reads
     * baseDataEntityId; deeper levels always read bd_accountview by parent.
     */
    public static Set<Object> getAllIdAndMasterid(String baseDataEntityId, Set<Object> idSet) {
        Set<Object> rs = new HashSet();
        if (idSet.isEmpty()) {
            return rs;
        } else {
            Set<Object> pSet = new HashSet();
            DataSet ds = QueryServiceHelper.queryDataSet("gl.report", baseDataEntityId, "id, masterid", (new QFilter("id", "in", idSet)).toArray(), (String)null);
            Throwable primaryError = null;

            try {
                Iterator rowIterator = ds.iterator();

                while(rowIterator.hasNext()) {
                    Row row = (Row)rowIterator.next();
                    pSet.add(row.getLong("id"));
                    // Both id and master id go into the next parent set, so children linked to
                    // either one are found.
                    pSet.add(row.getLong("masterid"));
                    rs.add(row.getLong("id"));
                    rs.add(row.getLong("masterid"));
                }
            } catch (Throwable t) {
                primaryError = t;
                throw t;
            } finally {
                if (ds != null) {
                    if (primaryError != null) {
                        try {
                            ds.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        ds.close();
                    }
                }

            }

            if (!pSet.isEmpty()) {
                // Descends one level per recursive call until a level has no children.
                rs.addAll(getAllLeafIdAndMasteridSet(pSet));
            }

            return rs;
        }
    }

    /**
     * One level of the descent: reads rows whose parent is in idSet, adds their ids and master
     * ids, and recurses with them as the next parent set; it stops when a level returns no rows.
     */
    private static Set<Object> getAllLeafIdAndMasteridSet(Set<Object> idSet) {
        Set<Object> rs = new HashSet();
        Set<Object> pSet = new HashSet();
        DataSet ds = QueryServiceHelper.queryDataSet("gl.report", "bd_accountview", "id, masterid", (new QFilter("parent", "in", idSet)).toArray(), (String)null);
        Throwable primaryError = null;

        try {
            Iterator rowIterator = ds.iterator();

            while(rowIterator.hasNext()) {
                Row row = (Row)rowIterator.next();
                rs.add(row.getLong("id"));
                rs.add(row.getLong("masterid"));
                pSet.add(row.getLong("id"));
                pSet.add(row.getLong("masterid"));
            }
        } catch (Throwable t) {
            primaryError = t;
            throw t;
        } finally {
            if (ds != null) {
                if (primaryError != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

        if (!pSet.isEmpty()) {
            rs.addAll(getAllLeafIdAndMasteridSet(pSet));
        }

        return rs;
    }

    /**
     * Returns master ids of the given records and of every descendant account. Before the descent
     * the given ids are widened to all bd_accountview ids sharing their master ids, so children of
     * any version of the account are reached. Empty input returns an empty set.
     */
    public static Set<Object> getAllMasterIdSet(String baseDataEntityId, Set<Object> idSet) {
        Set<Object> masterIdSet = new HashSet();
        if (idSet.isEmpty()) {
            return masterIdSet;
        } else {
            Set<Object> pSet = new HashSet();
            DataSet ds = QueryServiceHelper.queryDataSet("gl.report", baseDataEntityId, "id, masterid", (new QFilter("id", "in", idSet)).toArray(), (String)null);
            Throwable primaryError = null;

            try {
                Iterator rowIterator = ds.iterator();

                while(rowIterator.hasNext()) {
                    Row row = (Row)rowIterator.next();
                    // The original ids seed the parent set; only master ids are returned.
                    pSet.add(row.getLong("id"));
                    masterIdSet.add(row.getLong("masterid"));
                }
            } catch (Throwable t) {
                primaryError = t;
                throw t;
            } finally {
                if (ds != null) {
                    if (primaryError != null) {
                        try {
                            ds.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        ds.close();
                    }
                }

            }

            // Adds every account id with a matched master id to the parent set.
            DataSet accountDs = QueryServiceHelper.queryDataSet("gl.report.masterid", "bd_accountview", "id", (new QFilter("masterid", "in", masterIdSet)).toArray(), (String)null);
            Throwable accountError = null;

            try {
                Iterator rowIterator = accountDs.iterator();

                while(rowIterator.hasNext()) {
                    Row d = (Row)rowIterator.next();
                    pSet.add(d.getLong("id"));
                }
            } catch (Throwable t) {
                accountError = t;
                throw t;
            } finally {
                if (accountDs != null) {
                    if (accountError != null) {
                        try {
                            accountDs.close();
                        } catch (Throwable closeError) {
                            accountError.addSuppressed(closeError);
                        }
                    } else {
                        accountDs.close();
                    }
                }

            }

            if (!pSet.isEmpty()) {
                masterIdSet.addAll(getAllLeafMasterIdSet(pSet));
            }

            return masterIdSet;
        }
    }

    /**
     * Reads the children of idSet, keeps their master ids and recurses with their ids until a
     * level has no children.
     */
    private static Set<Object> getAllLeafMasterIdSet(Set<Object> idSet) {
        Set<Object> masterIdSet = new HashSet();
        Set<Object> pSet = new HashSet();
        DataSet ds = QueryServiceHelper.queryDataSet("gl.report", "bd_accountview", "id, masterid", (new QFilter("parent", "in", idSet)).toArray(), (String)null);
        Throwable primaryError = null;

        try {
            Iterator rowIterator = ds.iterator();

            while(rowIterator.hasNext()) {
                Row row = (Row)rowIterator.next();
                masterIdSet.add(row.getLong("masterid"));
                pSet.add(row.getLong("id"));
            }
        } catch (Throwable t) {
            primaryError = t;
            throw t;
        } finally {
            if (ds != null) {
                if (primaryError != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

        if (!pSet.isEmpty()) {
            masterIdSet.addAll(getAllLeafMasterIdSet(pSet));
        }

        return masterIdSet;
    }

    /**
     * Returns master ids of the given accounts and their descendants, plus the ids of those that
     * are leaves; non-leaf accounts are not returned by id but expanded to their children. The
     * query reads bd_accountview. Example: a non-leaf account id 10 with master 9 and one leaf
     * child id 11 with master 11 gives {9, 11}.
     */
    public static Set<Object> getAllIdSet(String baseDataEntityId, Set<Object> idSet) {
        Set<Object> accIdSet = new HashSet();
        if (idSet.isEmpty()) {
            return accIdSet;
        } else {
            Set<Object> pSet = new HashSet();
            DataSet ds = QueryServiceHelper.queryDataSet("gl.report", "bd_accountview", "id, masterid, isleaf", (new QFilter("id", "in", idSet)).toArray(), (String)null);
            Throwable primaryError = null;

            try {
                // The descent starts only after every row of the first level has been read, and
                // the loop then ends.
                while(true) {
                    if (!ds.hasNext()) {
                        if (!pSet.isEmpty()) {
                            accIdSet.addAll(getAllLeafIdSet(pSet));
                        }
                        break;
                    }

                    Row row = (Row)ds.next();
                    accIdSet.add(row.getLong("masterid"));
                    // Leaves add their own id; parents are kept for the next level.
                    if (row.getBoolean("isleaf")) {
                        accIdSet.add(row.getLong("id"));
                    } else {
                        pSet.add(row.getLong("id"));
                    }
                }
            } catch (Throwable t) {
                primaryError = t;
                throw t;
            } finally {
                if (ds != null) {
                    if (primaryError != null) {
                        try {
                            ds.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        ds.close();
                    }
                }

            }

            return accIdSet;
        }
    }

    /**
     * One level: children of idSet add their master id, leaves also their id, and non-leaf
     * children feed the next recursive call.
     */
    private static Set<Object> getAllLeafIdSet(Set<Object> idSet) {
        Set<Object> accIdSet = new HashSet();
        Set<Object> pSet = new HashSet();
        DataSet ds = QueryServiceHelper.queryDataSet("gl.report", "bd_accountview", "id, masterid, isleaf", (new QFilter("parent", "in", idSet)).toArray(), (String)null);
        Throwable primaryError = null;

        try {
            while(ds.hasNext()) {
                Row row = (Row)ds.next();
                accIdSet.add(row.getLong("masterid"));
                if (row.getBoolean("isleaf")) {
                    accIdSet.add(row.getLong("id"));
                } else {
                    pSet.add(row.getLong("id"));
                }
            }
        } catch (Throwable t) {
            primaryError = t;
            throw t;
        } finally {
            if (ds != null) {
                if (primaryError != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

        if (!pSet.isEmpty()) {
            accIdSet.addAll(getAllLeafIdSet(pSet));
        }

        return accIdSet;
    }

    /**
     * Projects ds onto the columns of oldFields in their order, matching names in lower case.
     * Columns ds lacks are added as constants: 0L for long, 0 for int, 0.0 for decimal, '' for
     * string and false for boolean. Example: fields account and amount over a dataset with only
     * account select "account" and "0.0 amount". A missing field of any other type is left out of
     * the selection.
     */
    public static DataSet gainSumSetHelper(DataSet ds, Field[] oldFields) {
        List<String> list = new ArrayList();
        List<String> newCols = getDataSetCols(ds);

        for (Field field : oldFields) {
            String name = field.getName().toLowerCase();
            if (newCols.contains(name)) {
                list.add(name);
            } else {
                // missing columns are filled with a zero value of the original type
                DataType dataType = field.getDataType();
                if (dataType instanceof LongType) {
                    list.add("0L " + name);
                } else if (dataType instanceof IntegerType) {
                    list.add("0 " + name);
                } else if (dataType instanceof BigDecimalType) {
                    list.add("0.0 " + name);
                } else if (dataType instanceof StringType) {
                    list.add("'' " + name);
                } else if (dataType instanceof BooleanType) {
                    list.add("false " + name);
                }
            }
        }

        ds = ds.select((String[])list.toArray(new String[0]));
        return ds;
    }

    /**
     * Lower-cased field names of ds, or an empty list for null; gainSumSetHelper relies on the
     * lower case when matching.
     */
    public static List<String> getDataSetCols(DataSet ds) {
        List<String> list = new ArrayList(16);
        if (ds != null) {
            RowMeta rowMeta = ds.getRowMeta();
            Field[] fields = rowMeta.getFields();

            for (Field field : fields) {
                list.add(field.getName().toLowerCase());
            }
        }

        return list;
    }

    /**
     * Field aliases of the dataset in column order with their case unchanged; empty for a null
     * dataset.
     */
    public static List<String> getSetField(DataSet dataSet) {
        List<String> list = new ArrayList(16);
        if (dataSet != null) {
            RowMeta meta = dataSet.getRowMeta();
            int count = meta.getFieldCount();

            for(int i = 0; i < count; ++i) {
                String alias = meta.getFieldAlias(i);
                list.add(alias);
            }
        }

        return list;
    }

    /**
     * Adjusts amount columns of report rows in place. In merged-column mode it acts only when the
     * system parameter is off, turning negative balances positive and flipping their direction.
     * Otherwise each row with an account has its debit and credit columns merged by
     * mergeDebitCreditValue, using the direction from the org map or, if absent, the account
     * object's own dc. Null or empty rowData changes nothing.
     */
    public static void showRowDataByActDC(ShowByAccountDCParam param, DynamicObjectCollection rowData) {
        Boolean bIsShowByAccountDC = getShowByActDCSysParam(param.getOrg());
        Map<Long, String> actAndDCMap = getActAndDCMap(param.getOrg(), param.getAccountTable());
        String accountField = param.getAccountField();
        List<String> amountTypes = param.getAmountTypes();
        List<Tuple<String, String>> debitAndCreditFields = param.getDebitAndCreditFields();
        List<Tuple<String, String>> balAndDCFields = param.getBalAndDCFields();
        if (rowData != null && !rowData.isEmpty()) {
            Iterator fieldIterator;
            Tuple balAndDCField;
            if (param.isMergeDebitAndCreditCol()) {
                if (!bIsShowByAccountDC) {
                    fieldIterator = rowData.iterator();

                    while(fieldIterator.hasNext()) {
                        DynamicObject row = (DynamicObject)fieldIterator.next();
                        Iterator balFieldIterator = balAndDCFields.iterator();

                        while(balFieldIterator.hasNext()) {
                            balAndDCField = (Tuple)balFieldIterator.next();
                            setBalAndDC((String)balAndDCField.item1, (String)balAndDCField.item2, amountTypes, row, param.getQtyField());
                        }
                    }
                }
            } else {
                Iterator rowIterator = rowData.iterator();

                while(true) {
                    while(rowIterator.hasNext()) {
                        DynamicObject row = (DynamicObject)rowIterator.next();
                        // Rows with no account object are left as they are.
                        DynamicObject acct = row.getDynamicObject(accountField);
                        if (acct != null) {
                            Long masterid = acct.getLong("masterid");
                            String accountDC = (String)actAndDCMap.get(masterid);
                            if (accountDC == null) {
                                accountDC = acct.getString("dc");
                            }

                            fieldIterator = debitAndCreditFields.iterator();

                            while(fieldIterator.hasNext()) {
                                Tuple<String, String> debitAndCreditField = (Tuple)fieldIterator.next();
                                mergeDebitCreditValue((String)debitAndCreditField.item1, (String)debitAndCreditField.item2, amountTypes, row, accountDC, bIsShowByAccountDC);
                            }
                        }
                    }

                    // Reached once every row has been processed; the outer loop never repeats.
                    return;
                }
            }
        }
    }

    /**
     * Array-row variant: fieldMap gives the column index of each field name, and accountField is
     * the index of the master id column as text. Each row's direction comes from the org-scoped
     * map, then from the table-wide map; rows with neither are skipped. Debit/credit pairs are
     * merged first, then balances are shown by direction. Null or empty rowData changes nothing,
     * though the direction maps are still loaded.
     */
    public static void showRowDataByActDC(ShowByAccountDCParam param, List<Object[]> rowData, Map<String, Integer> fieldMap) {
        Boolean bIsShowByAccountDC = getShowByActDCSysParam(param.getOrg());
        Map<Long, String> actAndDCMap = getActAndDCMap(param.getOrg(), param.getAccountTable());
        // Table-wide fallback for accounts outside the org's use range.
        Map<Long, String> allActAndDCMap = getAllActAndDCMap(param.getAccountTable());
        String accountField = param.getAccountField();
        List<String> amountTypes = param.getAmountTypes();
        List<Tuple<String, String>> debitAndCreditFields = param.getDebitAndCreditFields();
        List<Tuple<String, String>> balAndDCFields = param.getBalAndDCFields();
        if (rowData != null && !rowData.isEmpty()) {
            Iterator rowIterator = rowData.iterator();

            while(true) {
                while(rowIterator.hasNext()) {
                    Object[] row = (Object[])rowIterator.next();
                    // accountField holds the column index of the account master id
                    Long masterid = (Long)row[Integer.parseInt(accountField)];
                    String accountDC = (String)actAndDCMap.get(masterid);
                    if (accountDC == null) {
                        accountDC = (String)allActAndDCMap.get(masterid);
                        if (accountDC == null) {
                            continue;
                        }
                    }

                    // Debit/credit pairs are merged before the balance pairs are adjusted.
                    Iterator fieldIterator = debitAndCreditFields.iterator();

                    while(fieldIterator.hasNext()) {
                        Tuple<String, String> debitAndCreditField = (Tuple)fieldIterator.next();
                        mergeDebitCreditValue((String)debitAndCreditField.item1, (String)debitAndCreditField.item2, amountTypes, row, fieldMap, accountDC, bIsShowByAccountDC);
                    }

                    fieldIterator = balAndDCFields.iterator();

                    while(fieldIterator.hasNext()) {
                        Tuple<String, String> balAndDCField = (Tuple)fieldIterator.next();
                        showBalValueByDC((String)balAndDCField.item1, (String)balAndDCField.item2, amountTypes, bIsShowByAccountDC, row, fieldMap, accountDC);
                    }
                }

                return;
            }
        }
    }

    /**
     * Makes each negative balance of the amount types positive and, if any was negative, flips the
     * row's direction once. The direction may be the localized debit or credit text or the code
     * "1" or "-1"; for the codes the quantity fields are negated too. Example: balance -50 with
     * direction "1" becomes 50 with "-1", and quantity 3 becomes -3.
     */
    private static void setBalAndDC(String balField, String dcField, List<String> amountTypes, DynamicObject row, List<String> qtyField) {
        boolean directionChange = false;
        Iterator typeIterator = amountTypes.iterator();

        while(typeIterator.hasNext()) {
            String type = (String)typeIterator.next();
            BigDecimal balAmount = row.getBigDecimal(balField + type);
            if (balAmount.compareTo(BigDecimal.ZERO) < 0) {
                row.set(balField + type, balAmount.abs());
                directionChange = true;
            }
        }

        if (directionChange) {
            String balDC = row.getString(dcField);
            // Each check compares the value read before any change, so a swap made by one check is
            // not undone by the next.
            if (ResManager.loadKDString("借", "ReportUtils_0", "fi-gl-common", new Object[0]).equals(balDC)) {
                row.set(dcField, ResManager.loadKDString("贷", "ReportUtils_1", "fi-gl-common", new Object[0]));
            }

            if (ResManager.loadKDString("贷", "ReportUtils_1", "fi-gl-common", new Object[0]).equals(balDC)) {
                row.set(dcField, ResManager.loadKDString("借", "ReportUtils_0", "fi-gl-common", new Object[0]));
            }

            if ("1".equals(balDC)) {
                row.set(dcField, "-1");
                qtyField.forEach((x) -> {
                    row.set(x, row.getBigDecimal(x).negate());
                });
            }

            if ("-1".equals(balDC)) {
                row.set(dcField, "1");
                qtyField.forEach((x) -> {
                    row.set(x, row.getBigDecimal(x).negate());
                });
            }
        }

    }

    /**
     * Acts only when the system parameter is off. Negative balances of the amount types become
     * their absolute value; if any changed, the direction column is set from the account
     * direction, the credit mark for "1" and the debit mark for "-1", stored as a Character.
     * Example: accountDC "1" with balance -80 gives 80 and the credit mark.
     */
    private static void showBalValueByDC(String balField, String dcField, List<String> amountTypes, Boolean bIsShowByAccountDC, Object[] row, Map<String, Integer> fieldMap, String accountDC) {
        if (!bIsShowByAccountDC) {
            boolean directionChange = false;
            Iterator typeIterator = amountTypes.iterator();

            while(typeIterator.hasNext()) {
                String type = (String)typeIterator.next();
                Integer balIndex = (Integer)fieldMap.get(balField + type);
                // A missing cell counts as zero through bigD.
                BigDecimal balAmount = bigD(row[balIndex]);
                if (balAmount.compareTo(BigDecimal.ZERO) < 0) {
                    row[balIndex] = balAmount.abs();
                    directionChange = true;
                }
            }

            if (directionChange) {
                Integer dcIndex = (Integer)fieldMap.get(dcField);
                if ("1".equals(accountDC)) {
                    row[dcIndex] = '贷';
                }

                if ("-1".equals(accountDC)) {
                    row[dcIndex] = '借';
                }
            }
        }

    }

    /**
     * With the system parameter on, amounts stay on the account's own side: for direction "1"
     * credit is subtracted from debit and cleared, otherwise debit is subtracted from credit and
     * cleared, so the result may be negative. Example: debit 100, credit 30 and direction "1" give
     * debit 70, credit 0; another direction gives credit -70, debit 0. With it off, only the net
     * is kept on the larger side: debit 30, credit 100 give credit 70, debit 0, and equal amounts
     * give zero on both.
     */
    private static void mergeDebitCreditValue(String debit, String credit, List<String> amountTypes, DynamicObject obj, String accountDC, Boolean bIsShowByAccountDC) {
        Iterator typeIterator = amountTypes.iterator();

        while(true) {
            while(true) {
                while(typeIterator.hasNext()) {
                    String type = (String)typeIterator.next();
                    if (bIsShowByAccountDC) {
                        if (accountDC.equals("1")) {
                            // Skipped when credit is zero, so the row stays as it was.
                            if (obj.getBigDecimal(credit + type).compareTo(BigDecimal.ZERO) != 0) {
                                obj.set(debit + type, obj.getBigDecimal(debit + type).subtract(obj.getBigDecimal(credit + type)));
                                obj.set(credit + type, BigDecimal.ZERO);
                            }
                        } else if (obj.getBigDecimal(debit + type).compareTo(BigDecimal.ZERO) != 0) {
                            obj.set(credit + type, obj.getBigDecimal(credit + type).subtract(obj.getBigDecimal(debit + type)));
                            obj.set(debit + type, BigDecimal.ZERO);
                        }
                    } else {
                        BigDecimal debitAmt = obj.getBigDecimal(debit + type);
                        BigDecimal creditAmt = obj.getBigDecimal(credit + type);
                        BigDecimal diffAmt = debitAmt.subtract(creditAmt);
                        if (diffAmt.compareTo(BigDecimal.ZERO) > 0) {
                            obj.set(debit + type, diffAmt);
                            obj.set(credit + type, BigDecimal.ZERO);
                        } else {
                            obj.set(credit + type, creditAmt.subtract(debitAmt));
                            obj.set(debit + type, BigDecimal.ZERO);
                        }
                    }
                }

                // Reached after the last amount type; the enclosing loops never repeat.
                return;
            }
        }
    }

    /**
     * Null-tolerant subtraction for cell values: null minus null is null, null minus x is -x, and
     * x minus null is x. When val1 is a BigDecimal or Integer, val2 is cast to that same type;
     * Double, Float and Long go through their text to BigDecimal, e.g. Long 5 minus Long 3 gives
     * BigDecimal 2. Other types raise KDBizException.
     */
    public static Object subtract(Object val1, Object val2) {
        if (val1 == null) {
            if (val2 == null) {
                return null;
            } else if (val2 instanceof BigDecimal) {
                return ((BigDecimal)val2).negate();
            } else if (val2 instanceof Integer) {
                return -(Integer)val2;
            } else if (!(val2 instanceof Double) && !(val2 instanceof Float) && !(val2 instanceof Long)) {
                throw new KDBizException("value type not support2");
            } else {
                return (new BigDecimal(val2.toString())).negate();
            }
        } else if (val2 == null) {
            return val1;
        } else if (val1 instanceof BigDecimal) {
            return ((BigDecimal)val1).subtract((BigDecimal)val2);
        } else if (val1 instanceof Integer) {
            return (Integer)val1 - (Integer)val2;
        } else if (!(val1 instanceof Double) && !(val1 instanceof Float) && !(val1 instanceof Long)) {
            throw new KDBizException("value type not support3");
        } else {
            return (new BigDecimal(val1.toString())).subtract(new BigDecimal(val2.toString()));
        }
    }

    /**
     * Array-row form of the merge above with the same rules, with both columns located through
     * fieldMap and null cells read as zero. With the parameter on, subtract handles null cells:
     * debit null, credit 30 and direction "1" give debit -30 and credit 0.
     */
    private static void mergeDebitCreditValue(String debit, String credit, List<String> amountTypes, Object[] obj, Map<String, Integer> fieldMap, String accountDC, Boolean bIsShowByAccountDC) {
        Iterator typeIterator = amountTypes.iterator();

        while(typeIterator.hasNext()) {
            String type = (String)typeIterator.next();
            Integer creditIndex = (Integer)fieldMap.get(credit + type);
            Integer debitIndex = (Integer)fieldMap.get(debit + type);

            if (bIsShowByAccountDC) {
                if (accountDC.equals("1")) {
                    if (bigD(obj[creditIndex]).compareTo(BigDecimal.ZERO) != 0) {
                        obj[debitIndex] = subtract(obj[debitIndex], obj[creditIndex]);
                        obj[creditIndex] = BigDecimal.ZERO;
                    }
                } else if (bigD(obj[debitIndex]).compareTo(BigDecimal.ZERO) != 0) {
                    obj[creditIndex] = subtract(obj[creditIndex], obj[debitIndex]);
                    obj[debitIndex] = BigDecimal.ZERO;
                }
            } else {
                BigDecimal debitAmt = bigD(obj[debitIndex]);
                BigDecimal creditAmt = bigD(obj[creditIndex]);
                BigDecimal diffAmt = debitAmt.subtract(creditAmt);
                if (diffAmt.compareTo(BigDecimal.ZERO) > 0) {
                    obj[debitIndex] = diffAmt;
                    obj[creditIndex] = BigDecimal.ZERO;
                } else {
                    obj[creditIndex] = creditAmt.subtract(debitAmt);
                    obj[debitIndex] = BigDecimal.ZERO;
                }
            }
        }
    }

    /**
     * Null becomes zero; any other value must already be a BigDecimal, as it is cast.
     */
    private static BigDecimal bigD(Object o) {
        return o == null ? BigDecimal.ZERO : (BigDecimal)o;
    }

    /**
     * Direction by master id for the whole account table with no org filter, reading only rows
     * whose id equals their master id.
     */
    private static Map<Long, String> getAllActAndDCMap(Long accountTable) {
        Map<Long, String> actAndDCMap = new HashMap();
        List<QFilter> filters = new ArrayList();
        filters.add(new QFilter("accounttable", "=", accountTable));
        filters.add(new QFilter("id", "=", "masterid", true));
        DataSet dSet = QueryServiceHelper.queryDataSet("ReportUtils.showRowDataByActDC", "bd_accountview", "masterid,dc", (QFilter[])filters.toArray(new QFilter[0]), (String)null);
        Throwable primaryError = null;

        try {
            Iterator rowIterator = dSet.iterator();

            while(rowIterator.hasNext()) {
                Row row = (Row)rowIterator.next();
                actAndDCMap.put(row.getLong("masterid"), row.getString("dc"));
            }
        } catch (Throwable t) {
            primaryError = t;
            throw t;
        } finally {
            if (dSet != null) {
                if (primaryError != null) {
                    try {
                        dSet.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    dSet.close();
                }
            }

        }

        return actAndDCMap;
    }

    /**
     * Returns the master-id-to-direction map for the org and table, building it once per thread;
     * e.g. org 100 and table 200 use key "100-200". An empty map is cached like any other, since
     * only null counts as missing. Callers receive the cached map object itself, so changing it
     * changes later lookups in the same thread.
     */
    public static Map<Long, String> getActAndDCMap(Long defaultOrg, Long accountTableId) {
        String key;
        Map map;
        Map actAndDCMap;
        if (null != ThreadCache.get("reportutil-acctdc")) {
            key = defaultOrg + "-" + accountTableId;
            map = (Map)ThreadCache.get("reportutil-acctdc");
            if (map.get(key) != null) {
                return (Map)map.get(key);
            } else {
                actAndDCMap = getAcctDc(defaultOrg, accountTableId);
                map.put(key, actAndDCMap);
                return actAndDCMap;
            }
        } else {
            // First use in this thread: creates the cache map holding this entry and stores it.
            key = defaultOrg + "-" + accountTableId;
            map = new HashMap(8);
            actAndDCMap = getAcctDc(defaultOrg, accountTableId);
            map.put(key, actAndDCMap);
            ThreadCache.put("reportutil-acctdc", map);
            return actAndDCMap;
        }
    }

    /**
     * Reads master id and direction of accounts in the table within the org's use range; a later
     * row with the same master id replaces an earlier one.
     */
    private static Map<Long, String> getAcctDc(Long defaultOrg, Long accountTableId) {
        Map<Long, String> actAndDCMap = new HashMap();
        List<QFilter> filters = new ArrayList();
        filters.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", defaultOrg));
        filters.add(new QFilter("accounttable", "=", accountTableId));
        DataSet dSet = QueryServiceHelper.queryDataSet("ReportUtils.showRowDataByActDC", "bd_accountview", "masterid,dc", (QFilter[])filters.toArray(new QFilter[0]), (String)null);
        Throwable primaryError = null;

        try {
            Iterator rowIterator = dSet.iterator();

            while(rowIterator.hasNext()) {
                Row row = (Row)rowIterator.next();
                actAndDCMap.put(row.getLong("masterid"), row.getString("dc"));
            }
        } catch (Throwable t) {
            primaryError = t;
            throw t;
        } finally {
            if (dSet != null) {
                if (primaryError != null) {
                    try {
                        dSet.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    dSet.close();
                }
            }

        }

        return actAndDCMap;
    }

    /**
     * Reads the showbyaccountdc application parameter for the org from the parameter cache; an
     * unset value counts as false.
     */
    public static Boolean getShowByActDCSysParam(Long curOrgId) {
        AppParam param = new AppParam("83bfebc8000017ac", "10", curOrgId, 0L);
        Boolean bIsShowByAccountDC = (Boolean)SystemParamServiceHelper.loadAppParameterFromCache(param, "showbyaccountdc");
        bIsShowByAccountDC = bIsShowByAccountDC == null ? Boolean.FALSE : bIsShowByAccountDC;
        return bIsShowByAccountDC;
    }

    /**
     * Shorthand for the overload below with no master-id restriction.
     */
    public static DataSet getAccountInfos(Long orgId, Long accountTableId, Date endDate) {
        return getAccountInfos(orgId, accountTableId, endDate, null);
    }

    /**
     * Queries accounts of the table valid on endDate and within orgId's use range, returning
     * master id, id as account, direction, name and number, with the name column from
     * GLUtil.getAcctNameBySysParam. A null or empty masterIdSet adds no master-id filter.
     */
    public static DataSet getAccountInfos(Long orgId, Long accountTableId, Date endDate, Set<Long> masterIdSet) {
        String accountNameField = GLUtil.getAcctNameBySysParam(orgId);
        List<QFilter> qFilters = new ArrayList();
        QFilter atF = new QFilter("accounttable", "=", accountTableId);
        qFilters.add(atF);
        QFilter fstartDate = new QFilter("startdate", "<=", endDate);
        QFilter fendDate = new QFilter("enddate", ">=", endDate);
        qFilters.add(fstartDate);
        qFilters.add(fendDate);
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        qFilters.add(baseDataFilter);
        if (!CollectionUtils.isEmpty(masterIdSet)) {
            qFilters.add(new QFilter("masterid", "in", masterIdSet));
        }

        return QueryServiceHelper.queryDataSet("ReportUtil.getAccountInfos", "bd_accountview", String.format("masterid, id account, dc, %s name, number", accountNameField), (QFilter[])qFilters.toArray(new QFilter[0]), (String)null);
    }

    /**
     * Same columns as above, but selected by master ids instead of account table, so accounts of
     * any table can appear.
     */
    public static DataSet getAccountInfos(Long orgId, Set<Long> accountMasterIdSet, Date endDate) {
        String accountNameField = GLUtil.getAcctNameBySysParam(orgId);
        List<QFilter> qFilters = new ArrayList();
        qFilters.add(new QFilter("startdate", "<=", endDate));
        qFilters.add(new QFilter("enddate", ">=", endDate));
        qFilters.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId));
        qFilters.add(new QFilter("masterid", "in", accountMasterIdSet));
        return QueryServiceHelper.queryDataSet("ReportUtil.getAccountInfos", "bd_accountview", String.format("masterid, id account, dc, %s name, number", accountNameField), (QFilter[])qFilters.toArray(new QFilter[0]), (String)null);
    }

    /**
     * Maps master id to master id, number, name and direction of accounts in the table valid on
     * endDate, reading the name from accountNameField. No org use-range filter is applied, and
     * when rows share a master id the last one read wins.
     */
    public static Map<Long, DynamicObject> getAccountInfos(Long orgId, Long accountTableId, String accountNameField, Date endDate) {
        List<QFilter> qFilters = new ArrayList();
        QFilter atF = new QFilter("accounttable", "=", accountTableId);
        qFilters.add(atF);
        Map<Long, DynamicObject> masterIdAndNameMap = new HashMap();
        QFilter fstartDate = new QFilter("startdate", "<=", endDate);
        QFilter fendDate = new QFilter("enddate", ">=", endDate);
        qFilters.add(fstartDate);
        qFilters.add(fendDate);
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_accountview", "masterid,number," + accountNameField + " name,dc", (QFilter[])qFilters.toArray(new QFilter[0]));
        Iterator objIterator = coll.iterator();

        while(objIterator.hasNext()) {
            DynamicObject obj = (DynamicObject)objIterator.next();
            masterIdAndNameMap.put(obj.getLong("masterid"), obj);
        }

        return masterIdAndNameMap;
    }

    /**
     * Keeps balance rows whose account carries every assist type of the flex filters, then adds
     * one value column per assist type. assistFlexMap receives each added column name with its
     * flex field, e.g. "assval" and "assval1" for the first two.
     */
    public static DataSet joinAssistDataSet(DataSet balanceSet, FilterInfo filter, Map<String, String> assistFlexMap) {
        Map<String, Tuple2<String, Set<Object>>> assistMap = buildAssistMap(filter);
        balanceSet = filterBalanceData(balanceSet, filter, assistMap);
        balanceSet = getAssistResultSet(balanceSet, assistFlexMap, assistMap);
        return balanceSet;
    }

    /**
     * Maps each flex filter's field to its value kind and selected values in filter order, which
     * later names the value columns. A field without a value-source entity is text; otherwise the
     * entity's primary key type picks string or long. The filter value is cast to HashSet, so any
     * other value type fails here.
     */
    private static Map<String, Tuple2<String, Set<Object>>> buildAssistMap(FilterInfo filter) {
        Map<String, Tuple2<String, Set<Object>>> assistMap = new LinkedHashMap(32);
        List<FilterItemInfo> items = filter.getFlexFilterItems();
        Iterator itemIterator = items.iterator();

        while(itemIterator.hasNext()) {
            FilterItemInfo filterItemInfo = (FilterItemInfo)itemIterator.next();
            String propName = filterItemInfo.getPropName();
            String entityId = fillAssistTypeName(propName);
            Set<Object> value = (HashSet)filterItemInfo.getValue();
            if (entityId == null) {
                assistMap.put(propName, new Tuple2("type_txt", value));
            } else {
                IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
                if (dataEntityType.getPrimaryKey() instanceof VarcharProp) {
                    assistMap.put(propName, new Tuple2("type_base_str", value));
                } else {
                    assistMap.put(propName, new Tuple2("type_base_long", value));
                }
            }
        }

        return assistMap;
    }

    /**
     * Joins one assist-value dataset per flex field onto the balances on assgrp = assisthg. A
     * field with selected values uses an inner join, dropping rows without a matching value; one
     * with none uses a left join. Each join selects all columns so far plus the new value as
     * assval, assval1, assval2 and so on.
     */
    private static DataSet getAssistResultSet(DataSet balanceSet, Map<String, String> assistFlexMap, Map<String, Tuple2<String, Set<Object>>> assistMap) {
        Set<Long> assgrpIds = new HashSet();
        // Group ids are read from a copy so balanceSet remains available for the joins.
        DataSet balSet = balanceSet.copy();
        Throwable primaryError = null;

        try {
            Iterator rowIterator = balSet.iterator();

            while(rowIterator.hasNext()) {
                Row row = (Row)rowIterator.next();
                assgrpIds.add(row.getLong("assgrp"));
            }
        } catch (Throwable t) {
            primaryError = t;
            throw t;
        } finally {
            if (balSet != null) {
                if (primaryError != null) {
                    try {
                        balSet.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    balSet.close();
                }
            }

        }

        int index = 0;
        List<String> selectFields = GLUtil.getDataSetCols(balanceSet);
        Iterator entryIterator = assistMap.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Entry<String, Tuple2<String, Set<Object>>> entry = (Entry)entryIterator.next();
            String flexfield = (String)entry.getKey();
            Tuple2<String, Set<Object>> tuple2 = (Tuple2)entry.getValue();
            Set<Object> assvalIds = (Set)tuple2.t2;
            DataSet ds;
            // Only long-keyed entities read gl_assist_bd; string-keyed and text values both read
            // gl_assist_txt.
            if (((String)tuple2.t1).equals("type_base_long")) {
                ds = queryAssistSet(flexfield, assvalIds, assgrpIds, "gl_assist_bd");
            } else {
                ds = queryAssistSet(flexfield, assvalIds, assgrpIds, "gl_assist_txt");
            }

            // The first column has no suffix and later ones use their index, e.g. the third field
            // gives "assval2".
            String assvalField = "assval" + (index == 0 ? "" : Integer.valueOf(index));
            if (assvalIds == null) {
                assvalIds = new HashSet();
            }

            // without selected values keep unmatched rows, otherwise keep only matching ones
            JoinType joinType = ((Set)assvalIds).isEmpty() ? JoinType.LEFT : JoinType.INNER;
            balanceSet = balanceSet.join(ds, joinType).on("assgrp", "assisthg").select((String[])selectFields.toArray(new String[0]), new String[]{"val " + assvalField}).finish();
            // The new column joins the selection so later joins keep it.
            selectFields.add(assvalField);
            assistFlexMap.put(assvalField, flexfield);
            ++index;
        }

        return balanceSet;
    }

    /**
     * Restricts balance rows to accounts carrying every flex field's assist type, through a text
     * filter such as "account in (11,12,13)". If no account matches, no filter is applied and all
     * rows stay.
     */
    private static DataSet filterBalanceData(DataSet balanceSet, FilterInfo filter, Map<String, Tuple2<String, Set<Object>>> assistMap) {
        Long accountTableId = filter.getLong("accounttable");
        Set<Long> flexActIds = getAccIdsByFlexFields(accountTableId, assistMap.keySet());
        if (!flexActIds.isEmpty()) {
            StringBuilder acctFilter = new StringBuilder();
            int i = 0;
            Iterator idIterator = flexActIds.iterator();

            while(idIterator.hasNext()) {
                Long flexActId = (Long)idIterator.next();
                acctFilter.append(flexActId);
                // A comma follows every id but the last.
                if (i < flexActIds.size() - 1) {
                    acctFilter.append(",");
                }

                ++i;
            }

            balanceSet = balanceSet.filter(String.format("account in (%s)", acctFilter.toString()));
        }

        return balanceSet;
    }

    /**
     * Returns the entity holding values of the assist type: its value source for value type "1",
     * the assistant-data detail entity for "2", and null for any other, which buildAssistMap
     * treats as text.
     */
    private static String fillAssistTypeName(String propName) {
        QFilter qFilter = new QFilter("flexfield", "=", propName);
        DynamicObject queryOne = QueryServiceHelper.queryOne("bd_asstacttype", "name,valuesource,valuetype", new QFilter[]{qFilter});
        String valType = queryOne.getString("valuetype");
        String entityId = null;
        switch(valType) {
        case "1":
            entityId = queryOne.getString("valuesource");
            break;
        case "2":
            entityId = "bos_assistantdata_detail";
            break;
        default:
            break;
        }

        return entityId;
    }

    /**
     * Queries assist values of one type, excluding zero values. Selected values filter by value;
     * without them, group ids filter by hg only when there are fewer than 1000, otherwise the
     * whole type is read and the later join does the matching.
     */
    private static DataSet queryAssistSet(String ffield, Set<Object> assval, Set<Long> assgrpIds, String entityname) {
        ArrayList<QFilter> qfList = new ArrayList();
        QFilter qFilter = new QFilter("asstype", "=", ffield);
        qfList.add(qFilter);
        if (assval != null && !assval.isEmpty()) {
            qFilter = new QFilter("assval", "in", assval);
            qfList.add(qFilter);
        } else if (assgrpIds.size() < 1000) {
            qfList.add(new QFilter("hg", "in", assgrpIds));
        }

        if (entityname.equals("gl_assist_txt")) {
            // Text entries are compared with the char '0', base-data entries with the number 0.
            qFilter = new QFilter("assval", "!=", '0');
        } else {
            qFilter = new QFilter("assval", "!=", 0);
        }

        qfList.add(qFilter);
        return QueryServiceHelper.queryDataSet("ReportUtils.queryAssistSet", entityname, "hg assisthg,asstype,assval val", (QFilter[])qfList.toArray(new QFilter[0]), (String)null);
    }

    /**
     * Returns the account tables that apply at endDate for the org and book type. Book versions
     * are read newest enable period first, and the period containing endDate is the one with the
     * largest id. A single version gives its new table if the period is after its enable period,
     * both tables if equal, and its old table if before. With no versions the account book's table
     * is used, or an empty list if there is no book.
     */
    public static List<Long> getVerAcctTable(long orgId, long bookTypeId, long periodTypeId, Date endDate) {
        QFilter forg = new QFilter("org", "=", orgId);
        QFilter fbt = new QFilter("booktype", "=", bookTypeId);
        DynamicObjectCollection reCol = QueryServiceHelper.query("gl_book_version", "oldaccttab,accounttable,enableperiod", new QFilter[]{forg, fbt}, "enableperiod desc");
        List<Long> acctTableIds = new ArrayList(2);
        if (!reCol.isEmpty()) {
            QFilter fbegin = new QFilter("begindate", "<=", endDate);
            QFilter fend = new QFilter("enddate", ">=", endDate);
            QFilter ftype = new QFilter("periodtype", "=", periodTypeId);
            DynamicObjectCollection col = QueryServiceHelper.query("bd_period", "id", new QFilter[]{fbegin, fend, ftype}, "id desc", 1);
            long periodId = ((DynamicObject)col.get(0)).getLong("id");
            if (reCol.size() == 1) {
                DynamicObject obj = (DynamicObject)reCol.get(0);
                if (periodId > obj.getLong("enableperiod")) {
                    acctTableIds.add(obj.getLong("accounttable"));
                } else if (periodId == obj.getLong("enableperiod")) {
                    acctTableIds.add(obj.getLong("accounttable"));
                    acctTableIds.add(obj.getLong("oldaccttab"));
                } else {
                    acctTableIds.add(obj.getLong("oldaccttab"));
                }
            } else {
                // Each version enabled before the period adds its new table, one enabled in it
                // adds both, and the oldest version always adds its old table. Example: versions
                // enabled in periods 300 and 200 with period 250 give [new of 200, old of 200];
                // period 350 gives [new of 300, new of 200, old of 200].
                int size = reCol.size();
                int i = 0;

                for(Iterator recIterator = reCol.iterator(); recIterator.hasNext(); ) {
                    DynamicObject rec = (DynamicObject)recIterator.next();
                    ++i;
                    if (periodId > rec.getLong("enableperiod")) {
                        acctTableIds.add(rec.getLong("accounttable"));
                    } else if (periodId == rec.getLong("enableperiod")) {
                        acctTableIds.add(rec.getLong("accounttable"));
                        acctTableIds.add(rec.getLong("oldaccttab"));
                    }

                    if (size == i) {
                        acctTableIds.add(rec.getLong("oldaccttab"));
                    }
                }
            }
        } else {
            // The account book's book type field is named bookstype.
            QFilter fbts = new QFilter("bookstype", "=", bookTypeId);
            DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "accounttable", new QFilter[]{forg, fbts});
            if (book != null) {
                acctTableIds.add(book.getLong("accounttable"));
            }
        }

        return acctTableIds;
    }

    /**
     * Returns the enable period name of the latest book version whose enable period lies in the
     * range of the begin and end periods, but only when the two periods fall in different years;
     * otherwise null. A date with no period raises KDBizException. When both dates are in one
     * period the bounds become strict, which no version can meet, so null is returned.
     */
    public static String isOverAcctVer(Date begin, Date end, long periodTypeId, long orgId, long bookTypeId) {
        QFilter fbegin = new QFilter("begindate", "<=", begin);
        QFilter fend = new QFilter("enddate", ">=", begin);
        QFilter ftype = new QFilter("periodtype", "=", periodTypeId);
        DynamicObject startP = QueryServiceHelper.queryOne("bd_period", "id,periodyear", new QFilter[]{fbegin, fend, ftype});
        if (startP == null) {
            throw new KDBizException(ResManager.loadKDString("开始日期对应的会计期间不存在，请重新选择", "ReportUtils_3", "fi-gl-common", new Object[0]));
        } else {
            fbegin = new QFilter("begindate", "<=", end);
            fend = new QFilter("enddate", ">=", end);
            // For the end date the period with the largest id is taken.
            DynamicObjectCollection pCol = QueryServiceHelper.query("bd_period", "id,periodyear", new QFilter[]{fbegin, fend, ftype}, "id desc", 1);
            DynamicObject endP = null;
            if (pCol.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("结束日期对应的会计期间不存在，请重新选择", "ReportUtils_4", "fi-gl-common", new Object[0]));
            } else {
                endP = (DynamicObject)pCol.get(0);
                long endPId = endP.getLong("id");
                QFilter forg = new QFilter("org", "=", orgId);
                QFilter fbt = new QFilter("booktype", "=", bookTypeId);
                QFilter fs = null;
                QFilter fe = null;
                long startPId = startP.getLong("id");
                if (startPId == endPId) {
                    fs = new QFilter("enableperiod", ">", startPId);
                    fe = new QFilter("enableperiod", "<", endPId);
                } else {
                    fs = new QFilter("enableperiod", ">=", startPId);
                    fe = new QFilter("enableperiod", "<=", endPId);
                }

                DynamicObjectCollection col = QueryServiceHelper.query("gl_book_version", "enableperiod.name", new QFilter[]{fs, fe, forg, fbt}, "enableperiod desc", 1);
                if (col != null && !col.isEmpty()) {
                    Long beginPeriodYear = startP.getLong("periodyear");
                    Long endPeriodYear = endP.getLong("periodyear");
                    return beginPeriodYear.equals(endPeriodYear) ? null : ((DynamicObject)col.get(0)).getString("enableperiod.name");
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Converts table-header filter items into QFilters for props listed in map, which gives each
     * prop's source field and value class; other props are skipped. An empty map returns an
     * immutable empty list. Supported classes are String, Integer, Long and BigDecimal; any other
     * raises KDBizException.
     */
    public static List<QFilter> tableHeadFilter2QFilters(List<FilterItemInfo> tableHeadFilters, Map<String, Tuple<String, Class<?>>> map) {
        List<QFilter> resultFilter = new ArrayList(tableHeadFilters.size());
        if (map.isEmpty()) {
            return Collections.emptyList();
        } else {
            tableHeadFilters.forEach((filterItemInfo) -> {
                String propName = filterItemInfo.getPropName();
                if (map.containsKey(propName)) {
                    String comparator = filterItemInfo.getCompareType();
                    String sourceName = (String)((Tuple)map.get(propName)).item1;
                    Class<?> type = (Class)((Tuple)map.get(propName)).item2;
                    Object value = null;

                    switch(type.getSimpleName()) {
                        case "String":
                            // A list value is passed with its comparator unchanged.
                            if (filterItemInfo.getValue() instanceof List) {
                                value = filterItemInfo.getValue();
                            } else {
                                value = filterItemInfo.getString();
                                // the case of "like" selects contains, starts-with or ends-with matching
                                if (comparator.equalsIgnoreCase("in")) {
                                    comparator = "=";
                                } else if (comparator.equals("LIKE")) {
                                    value = String.format("%%%s%%", value);
                                } else if (comparator.equals("lIKE")) {
                                    value = String.format("%s%%", value);
                                } else if (comparator.equals("like")) {
                                    value = String.format("%%%s", value);
                                } else if (comparator.equalsIgnoreCase("isnull")) {
                                    comparator = "=";
                                } else if (comparator.equalsIgnoreCase("notisnull")) {
                                    comparator = "!=";
                                }
                            }
                            break;
                        case "Integer":
                            value = filterItemInfo.getInt();
                            break;
                        case "Long":
                            value = filterItemInfo.getLong();
                            break;
                        case "BigDecimal":
                            value = filterItemInfo.getBigDecimal();
                            break;
                        default:
                            throw new KDBizException(String.format(ResManager.loadKDString("不支持解析该类型:%s", "ReportUtils_2", "fi-gl-common", new Object[0]), type.getSimpleName()));
                    }

                    resultFilter.add(new QFilter(sourceName, comparator, value));
                }
            });
            return resultFilter;
        }
    }

    /**
     * Forward selection selects rows 1 to total minus offset and returns their numbers; e.g. 10
     * records with offset 2 select rows 1 to 8, and an offset at least the total gives an empty
     * range. Otherwise row 0 is selected and an empty list returned.
     */
    public static List<Integer> selectAll(ReportList reportList, boolean isForward, int offset) {
        if (isForward) {
            int counts = reportList.getTotalRecords();
            int[] newRowsArray = IntStream.rangeClosed(1, counts - offset).toArray();
            reportList.selectRows(newRowsArray, 0);
            return Arrays.stream(newRowsArray).boxed().collect(Collectors.toList());
        } else {
            reportList.selectRows(0);
            return Collections.emptyList();
        }
    }

    /**
     * Queries vouchers through an ORM bound to a voucher entity extended with one property per
     * assist dimension, so the assist-group filters and value fields from buildVoucherAssGrpFilter
     * can be resolved. The select list is the assist value fields followed by selectedFields,
     * joined with commas.
     */
    public static DataSet queryVoucherByAssistGrp(FilterInfo filterInfo, QFilter[] additionalFilters, String selectedFields, String orderBys, int limit) {
        ORM orm = ORM.create();
        orm.setDataEntityType("gl_voucher", buildEnhanceAssistgrpEntity(filterInfo, "gl_voucher"));
        List<QFilter> filters = new ArrayList(16);
        filters.addAll(Arrays.asList(additionalFilters));
        Tuple<List<QFilter>, List<String>> assgrpTuple = buildVoucherAssGrpFilter(filterInfo, "gl_voucher");
        filters.addAll((Collection)assgrpTuple.item1);
        List<String> fieldsList = new ArrayList(16);
        fieldsList.addAll((Collection)assgrpTuple.item2);
        fieldsList.add(selectedFields);
        return orm.queryDataSet(ReportUtils.class.getName() + "/", "gl_voucher", Joiner.on(",").join(fieldsList), (QFilter[])filters.toArray(new QFilter[0]), orderBys, limit);
    }

    /**
     * Returns a clone of the entity's metadata with a base-data property per flex field, each
     * mapped on column fassgrpid, typed as a clone of gl_assist_txt for manual-text values or
     * gl_assist_bd otherwise, with its id aliased to fid. For gl_voucher the properties go on the
     * entries entity, otherwise on the main entity. Collectors.toMap throws if two flex filter
     * items share a prop name.
     */
    public static MainEntityType buildEnhanceAssistgrpEntity(FilterInfo filterInfo, String entity) {
        Map<String, Set<Object>> flexField2SelectedValues = (Map)filterInfo.getFlexFilterItems().stream().collect(Collectors.toMap(FilterItemInfo::getPropName, (filterItemInfo) -> {
            return (Set)filterItemInfo.getValue();
        }));
        Map<String, AssistBalanceQuery.CustomFlexProperty> flexField2Property = FlexUtils.batchGetFlexProperty(flexField2SelectedValues.keySet().toArray(new String[0])).entrySet().stream().collect(Collectors.toMap(Entry::getKey, (entry) -> {
            return new AssistBalanceQuery.CustomFlexProperty(entry.getValue());
        }));

        try {
            // Properties are added to a clone, not to the entity type returned by the cache.
            MainEntityType mainEntity = (MainEntityType)EntityMetadataCache.getDataEntityType(entity).clone();
            EntityType entriesType = null;
            if ("gl_voucher".equals(entity)) {
                entriesType = (EntityType)mainEntity.getAllEntities().get("entries");
            }

            Iterator propertyIterator = flexField2Property.values().iterator();

            while(propertyIterator.hasNext()) {
                AssistBalanceQuery.CustomFlexProperty flexProperty = (AssistBalanceQuery.CustomFlexProperty)propertyIterator.next();
                // each assist dimension becomes its own property over the assist group column
                BasedataProp flexProp = new BasedataProp();
                flexProp.setAlias("fassgrpid");
                flexProp.setName(flexProperty.getCustomPropKey());
                String flexPropEntity = AssistValueType.isManualTxt(flexProperty.property.getValueType()) ? "gl_assist_txt" : "gl_assist_bd";
                DynamicObjectType clonedFlexType = (DynamicObjectType)EntityMetadataCache.getDataEntityType(flexPropEntity).clone();
                ((LongProp)clonedFlexType.getProperties().get("id")).setAlias("fid");
                flexProp.setComplexType(clonedFlexType);
                if (null != entriesType) {
                    entriesType.addProperty(flexProp);
                } else {
                    mainEntity.addProperty(flexProp);
                }
            }

            return mainEntity;
        } catch (CloneNotSupportedException e) {
            LogFactory.getLog(ReportUtils.class).error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Builds assist-group filters and select fields for each flex field, prefixed with
     * "entries.assgrp_" for vouchers and "assgrp_" otherwise. With selected values it filters the
     * field's assist type and values; without, it adds a left-join filter on hg restricted to the
     * type, so rows lacking a value stay. Each field selects its value under its own name, e.g.
     * "entries.assgrp_X.assval X".
     */
    public static Tuple<List<QFilter>, List<String>> buildVoucherAssGrpFilter(FilterInfo filterInfo, String entity) {
        List<QFilter> assistGrpFilters = new ArrayList(8);
        List<String> selectedFields = new ArrayList(8);
        Map<String, Tuple2<String, Set<Object>>> assistMap = buildAssistMap(filterInfo);
        int index = 0;
        String assgrp_ = "assgrp_";
        if ("gl_voucher".equals(entity)) {
            assgrp_ = "entries.assgrp_";
        }

        for(Iterator entryIterator = assistMap.entrySet().iterator(); entryIterator.hasNext(); ++index) {
            Entry<String, Tuple2<String, Set<Object>>> entry = (Entry)entryIterator.next();
            String flexfield = (String)entry.getKey();
            Tuple2<String, Set<Object>> tuple2 = (Tuple2)entry.getValue();
            Set<Object> objSet = (Set)tuple2.t2;
            QFilter fflex;
            QFilter fvalue;
            if (objSet != null && objSet.size() > 0) {
                fflex = new QFilter(assgrp_ + flexfield + ".asstype", "=", flexfield);
                fvalue = new QFilter(assgrp_ + flexfield + ".assval", "in", objSet);
                assistGrpFilters.add(fflex);
                assistGrpFilters.add(fvalue);
            } else {
                assistGrpFilters.add(QFilter.join(assgrp_ + flexfield, assgrp_ + flexfield + ".hg", new QFilter(assgrp_ + flexfield + ".asstype", "=", flexfield), ORMHint.JoinHint.LEFT, false));
            }

            selectedFields.add(String.format("%s%s.assval %s", assgrp_, flexfield, flexfield));
        }

        return Tuple.create(assistGrpFilters, selectedFields);
    }

    /**
     * Reads the report context stored in the distributed cache under the batch dataset's cache id
     * plus "#queryID" and returns the negation of its isTotalCalculateWithDetailDS flag. A missing
     * entry or flag counts as true, so the result is false. Without a batch dataset, or on any
     * exception, which is only logged, it returns false.
     */
    public static Boolean checkIfDetailOutOfLimit(ReportQueryParam queryParam) {
        try {
            CachedDataSet batchByDS = queryParam.byBatchInfo().getBatchBy();
            if (batchByDS != null) {
                String queryID = batchByDS.getCacheId() + "#queryID";
                DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.report);
                Boolean isDetailOutOfLimit = !(Boolean) Optional.ofNullable(distributeCache.get(queryID)).map((contextJson) -> {
                    return new Context(JsonObjectAdapter.fromJson(contextJson).getSource());
                }).map((context) -> {
                    return (Boolean) Optional.ofNullable(context.query("TotalCalculateReportPlugin.isTotalCalculateWithDetailDS")).orElse(Boolean.TRUE);
                }).orElse(Boolean.TRUE);
                return isDetailOutOfLimit;
            }
        } catch (Exception e) {
            LogFactory.getLog(ReportUtils.class).warn(e);
        }

        return false;
    }

    /**
     * Collects voucher and entry ids from rows whose voucherid is not 0 and returns voucher data
     * for the display fields, keyed by entry id. No display fields returns an empty map without
     * querying.
     */
    public static Map<Long, DynamicObject> getVoucherInfo(List<ReportFieldSettingVo> displayFields, DynamicObjectCollection rowData) {
        Map<Long, DynamicObject> vchMap = new HashMap(rowData.size());
        if (displayFields.isEmpty()) {
            return vchMap;
        } else {
            List<Long> vchIds = new ArrayList(200);
            List<Long> vchEntryIds = new ArrayList(200);
            Iterator rowIterator = rowData.iterator();

            while(rowIterator.hasNext()) {
                DynamicObject row = (DynamicObject)rowIterator.next();
                if (row.getLong("voucherid") != 0L) {
                    vchIds.add(row.getLong("voucherid"));
                    vchEntryIds.add(row.getLong("fentryid"));
                }
            }

            return getVoucherInfo(displayFields, vchIds, vchEntryIds);
        }
    }

    /**
     * Same lookup for subsidiary rows; empty rows or fields return an empty map.
     */
    public static Map<Long, DynamicObject> getVoucherInfoMap(List<ReportFieldSettingVo> cusVoucherFields, List<SubsidiaryRow> dataList) {
        Map<Long, DynamicObject> voucherInfoMap = new HashMap(dataList.size());
        if (!CollectionUtils.isEmpty(dataList) && !CollectionUtils.isEmpty(cusVoucherFields)) {
            List<Long> vchIds = new ArrayList(dataList.size());
            List<Long> vchEntryIds = new ArrayList(dataList.size());
            dataList.stream().forEach((x) -> {
                vchIds.add(x.getVoucherId());
                vchEntryIds.add(x.getVoucherEntryId());
            });
            voucherInfoMap = getVoucherInfo(cusVoucherFields, vchIds, vchEntryIds);
        }

        return voucherInfoMap;
    }

    /**
     * Selects each display field's mark plus id and entries.id from vouchers whose id and entry id
     * are both listed, keyed by entry id. Collectors.toMap throws on a duplicate entry id. No
     * display fields or no voucher ids give an empty map.
     */
    public static Map<Long, DynamicObject> getVoucherInfo(List<ReportFieldSettingVo> displayFields, List<Long> vchIds, List<Long> vchEntryIds) {
        Map<Long, DynamicObject> vchMap = new HashMap(vchEntryIds.size());
        if (displayFields.isEmpty()) {
            return vchMap;
        } else {
            StringBuilder selectFieldBuilder = new StringBuilder();
            Iterator voIterator = displayFields.iterator();

            while(voIterator.hasNext()) {
                ReportFieldSettingVo vo = (ReportFieldSettingVo)voIterator.next();
                selectFieldBuilder.append(vo.getFieldMark()).append(",");
            }

            // With any display field the builder holds at least a comma, so the query runs
            // whenever there are voucher ids.
            if (selectFieldBuilder.length() > 1 && !vchIds.isEmpty()) {
                selectFieldBuilder.append("id,entries.id");
                String selectFields = selectFieldBuilder.toString();
                QFilter filter = (new QFilter("id", "in", vchIds)).and(new QFilter("entries.id", "in", vchEntryIds));
                DynamicObjectCollection voucherObj = QueryServiceHelper.query("gl_voucher", selectFields, filter.toArray());
                vchMap = (Map)voucherObj.stream().collect(Collectors.toMap((x) -> {
                    return x.getLong("entries.id");
                }, (x) -> {
                    return x;
                }));
            }

            return vchMap;
        }
    }
}
