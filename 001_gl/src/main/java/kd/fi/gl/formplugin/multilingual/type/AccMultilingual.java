/*
 * Exports and re-imports the per-locale names and long names of accounts. getOutputData reads each
 * account with its language rows and groups them by account ID, number, account table name and
 * creating organization. It returns headers with two columns per locale found. On import,
 * isFiledIndex and isFiledNumIndex recognize the ID and number header cells, and setInfo turns a
 * sheet row and locale into an AccountLInfo. insertInfoToDB then replaces the stored language rows
 * of those accounts in one new transaction.
 */
package kd.fi.gl.formplugin.multilingual.type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.formplugin.multilingual.MultilingualImportPlugin;
import kd.fi.gl.formplugin.multilingual.MultilingualRepairPlugin;
import kd.fi.gl.formplugin.multilingual.MultilingualResultBean;

/**
 * 会计科目多语
 *
 */
public class AccMultilingual extends MultilingualImportPlugin {
    private static Log log = LogFactory.getLog(AccMultilingual.class);

    @Override
    public MultilingualResultBean getOutputData(String filter) {
        // Keyed by the four-value head list, and LinkedHashMap keeps the query's order by account
        // number. Each value maps a locale id to its [name, long name] pair.
        Map<List<String>, Map<String, List<String>>> map = new LinkedHashMap<>(16);
        List<String> datas = null;
        String sql =
                "select tbau.fdataid ,tbau.fuseorgid forg,tba.faccounttableid faccounttable,tba.fnumber ,tbal.flocaleid ,tbal.fname ,tbal.ffullname,tba.fcreateorgid,tbac.fname acctablename from (select distinct fdataid,fuseorgid from t_bd_account_u) tbau inner join t_bd_account tba on tbau.fdataid = tba.fid inner join t_bd_account_l tbal on tbau.fdataid = tbal.fid  inner join T_BD_Accounttable tbac on tba.faccounttableid = tbac.fid  order by tba.fnumber  ";
        // Maps organization id to name so the creating organization shows by name; an id with no
        // organization gives a null head value.
        Map<Long, String> orgMap = new HashMap<>();
        DataSet orgDataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org", "id,name", null, null);
        for (Row row : orgDataSet) {
            orgMap.put(row.getLong("id"), row.getString("name"));
        }

        List<String> localeList = new ArrayList<>();
        // The distinct subquery gives one row per account and use organization, so one account and
        // locale can arrive several times; the use organization is not in the key, so those
        // repeats merge.
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("gl"), sql, null)) {
            DataSet ds = dataSet;
            // 过滤
            if (!StringUtils.isEmpty(filter)) {
                ds = dataSet.filter(filter);
            }

            for (Row row : ds) {
                // A fresh list and locale map per row, because either may be stored in the result
                // map.
                datas = new ArrayList<>(4);
                Map<String, List<String>> localMap = new HashMap<>();
                List<String> headList = new ArrayList<>();
                headList.add(row.getString("fdataid"));
                headList.add(row.getString("fnumber"));
                headList.add(row.getString("acctablename"));
                headList.add(orgMap.get(row.getLong("fcreateorgid")));

                String localeid = row.getString("flocaleid");

                // Collects each non-blank locale once, in first-seen order, which fixes the locale
                // columns of the header. A blank locale is still stored below under its own key
                // but gets no column.
                if (StringUtils.isBlank(localeid) || localeList.contains(localeid)) {
                } else {
                    localeList.add(localeid);
                }

                // List keys compare by content, so rows of the same account join one entry; for a
                // locale already present, the first row's names are kept.
                if (map.containsKey(headList)) {
                    if (!map.get(headList).containsKey(localeid)) {
                        datas.add(row.getString("fname"));
                        datas.add(row.getString("ffullname"));
                        map.get(headList).put(localeid, datas);
                    }
                } else {
                    datas.add(row.getString("fname"));
                    datas.add(row.getString("ffullname"));
                    localMap.put(localeid, datas);
                    map.put(headList, localMap);
                }
            }
        }

        List<String> headList = new ArrayList<>(10);

        headList.add(ResManager.loadKDString("科目ID", "AccMultilingualPlugin_0", "fi-gl-formplugin"));
        headList.add(ResManager.loadKDString("科目编码", "AccMultilingualPlugin_1", "fi-gl-formplugin"));
        headList.add(ResManager.loadKDString("科目表", "AccMultilingualPlugin_2", "fi-gl-formplugin"));
        headList.add(ResManager.loadKDString("创建组织", "AccMultilingualPlugin_3", "fi-gl-formplugin"));

        // Two columns per locale, name then long name; locales zh_CN and en_US give 4 + 2 × 2 = 8
        // headers.
        for (String localId : localeList) {
            headList.add(String.format(ResManager.loadKDString("科目名称&%s", "AccMultilingualPlugin_4", "fi-gl-formplugin"), localId));
            headList.add(String.format(ResManager.loadKDString("科目长名称&%s", "AccMultilingualPlugin_5", "fi-gl-formplugin"), localId));
        }

        MultilingualResultBean bean = new MultilingualResultBean();
        bean.setHeadNameList(headList);
        bean.setDataMap(map);
        bean.setLocaleList(localeList);
        return bean;
    }

    /**
     * A missing name or long-name cell becomes an empty string, so that locale is still written,
     * with an empty name.
     */
    @Override
    protected Object setInfo(Long id, String number, org.apache.poi.ss.usermodel.Row row,
            MultilingualRepairPlugin.Local local) {
        AccountLInfo info = new AccountLInfo();
        info.setId(id);
        info.setNumber(number);
        info.setLocalId(local.getLocalId());
        info.setName(row.getCell(local.getNameIndex()) == null ? "" : getCell(row.getCell(local.getNameIndex())));
        info.setFullName(row.getCell(local.getFullNameIndex()) == null ? "" : getCell(row.getCell(local.getFullNameIndex())));
        return info;
    }

    @Override
    protected void insertInfoToDB(List<Object> list) {
        // An empty or null list writes nothing but still logs the end message.
        if (!CollectionUtils.isEmpty(list)) {
            // requiresNew runs the delete and insert in their own transaction, so a failure rolls
            // both back and leaves the previous language rows in place.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    List<Long> accList = new ArrayList<>(list.size());
                    for (int i = 0; i < list.size(); i++) {
                        // 组装数据
                        AccountLInfo acc = (AccountLInfo) list.get(i);
                        long id = acc.getId();
                        if (!accList.contains(id)) {
                            accList.add(id);
                        }
                    }
                    // 获取所有的有效/历史版本的科目实体
                    DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview",
                            "id,masterid,number", new QFilter("id", "in", accList).toArray(), null);

                    DataSet ridDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview",
                            "id as rid,masterid as rmasterid,number as rnumber", new QFilter("id", "in", accList).toArray(), null);

                    // Self-join on masterid and number over the same id filter, keeping the id
                    // column; an id survives when a row in the filtered set shares its masterid
                    // and number, the row itself included.
                    dataSet = dataSet.join(ridDataSet, JoinType.INNER).on("masterid", "rmasterid").on("number", "rnumber").select(new String[]{"id"}).finish();
                    //将主键与科目版本关联
                    Map<Long, Set<Long>> accVersionMap = new HashMap<>(list.size());
                    // Each surviving id is added to the set stored under that same id, so after
                    // the loop an id maps to a set containing itself.
                    for (Row row : dataSet) {
                        long fid = row.getLong("id");
                        if (accVersionMap.containsKey(fid)) {
                            accVersionMap.get(fid).add(fid);
                        } else {
                            Set<Long> set = new HashSet<>(1);
                            set.add(fid);
                            accVersionMap.put(fid, set);
                        }
                    }
                    List<Object> fidList = new ArrayList<>(list.size());
                    List<Object[]> paramsList = new ArrayList<>(list.size());
                    for (int i = 0; i < list.size(); i++) {
                        // 组装数据
                        AccountLInfo acc = (AccountLInfo) list.get(i);
                        // 将科目编码对应的所有科目版本的多语更新
                        Set<Long> accSet = accVersionMap.get(acc.getId());
                        // One parameter row per id in the set and imported locale; an id with no
                        // map entry gives a null set, and the resulting exception ends in the
                        // rollback below.
                        for (Long accVersionId : accSet) {
                            long accId = accVersionId;
                            paramsList.add(setAccInfo(accId, acc));
                            fidList.add(accId);
                        }
                    }

                    // Every locale of each affected id is deleted first, so the batch insert
                    // writes a complete new set and locales absent from the import are removed.
                    SqlBuilder sql = new SqlBuilder();
                    sql.append("delete from t_bd_account_l where ");
                    sql.appendIn(" fid", fidList);
                    DB.execute(DBRoute.of("gl"), sql);

                    DB.executeBatch(DBRoute.of("gl"),
                            "insert into t_bd_account_l(fid,fpkid,flocaleid,fname,ffullname) values(?,?,?,?,?)",
                            paramsList);
                } catch (Throwable e) {
                    log.error(e);
                    txHandle.markRollback();
                }
            }
        }
        log.info("AccMultilingual import end");
    }

    /**
     * Values in insert column order: fid, a new string key from DB.genStringId, locale, name, long
     * name.
     */
    private Object[] setAccInfo(long id, AccountLInfo acc) {
        return new Object[]{
                id, DB.genStringId("t_bd_account_l"), acc.getLocalId(), acc.getName(), acc.getFullName()
        };
    }


    /**
     * True when the header text contains the localized account ID caption, whose default text
     * matches the first caption getOutputData writes, so an exported sheet is recognized on
     * import.
     */
    @Override
    protected boolean isFiledIndex(String value) {
        if (value.contains(ResManager.loadKDString("科目ID", "AccMultilingualImortPlugin_0", "fi-gl-formplugin"))) {
            return true;
        }
        return false;
    }

    /**
     * Same test for the account number caption.
     */
    @Override
    protected boolean isFiledNumIndex(String value) {
        if (value.contains(ResManager.loadKDString("科目编码", "AccMultilingualImortPlugin_1", "fi-gl-formplugin"))) {
            return true;
        }
        return false;
    }

    /**
     * Holds one locale's name and long name for one account row of the sheet.
     */
    static class AccountLInfo {
        private long id;
        private String pkId;
        private String localId;
        private String name;
        private String fullName;
        private String number;

        public String getPkId() {
            return pkId;
        }

        public void setPkId(String pkId) {
            this.pkId = pkId;
        }

        public String getLocalId() {
            return localId;
        }

        public void setLocalId(String localId) {
            this.localId = localId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getFullName() {
            return fullName;
        }

        public void setFullName(String fullName) {
            this.fullName = fullName;
        }
    }


}
