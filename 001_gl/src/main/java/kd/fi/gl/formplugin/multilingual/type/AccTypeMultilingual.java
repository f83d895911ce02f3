/*
 * Exports and re-imports the per-locale names and long names of account types. getOutputData
 * groups each type's language rows by account table ID, table name, type number, type name and the
 * organization found for the creator id. It returns headers with two columns per locale. On import
 * the account table ID column serves as the id, so each AccountLInfo carries a table id and a type
 * number. insertInfoToDB finds the matching account types by number and table and replaces their
 * language rows in one new transaction.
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
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.fi.gl.formplugin.multilingual.MultilingualImportPlugin;
import kd.fi.gl.formplugin.multilingual.MultilingualRepairPlugin;
import kd.fi.gl.formplugin.multilingual.MultilingualResultBean;

/**
 * 科目类型多语
 */
public class AccTypeMultilingual extends MultilingualImportPlugin {
    private static Log log = LogFactory.getLog(AccTypeMultilingual.class);

    @Override
    public  MultilingualResultBean getOutputData(String filter) {
        // The base result is not used, and the query below takes no filter, so every account type
        // is exported.
        super.getOutputData(filter);
        Map<List<String>, Map<String, List<String>>> map = new LinkedHashMap<>(16);
        List<String> datas = null;
        // The WHERE clause joins as inner joins, so a type with no language rows or no account
        // table is left out; with no ORDER BY, export order follows the database.
        String sql ="select a.faccounttableid faccounttable, c.fname acctablename,a.fnumber ,a.fname , a.fcreatorid forg, b.flocaleid ,b.ffullname ,b.fname fname_l from t_bd_accounttype a ,t_bd_accounttype_l b,T_BD_Accounttable c where a.fid = b.fid and a.faccounttableid  = c.fid";

        Map<Long, String> orgMap = new HashMap<>();
        DataSet orgDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org", "id,name", null, null);
        for (Row row : orgDataSet) {
            orgMap.put(row.getLong("id"), row.getString("name"));
        }

        List<String> localeList = new ArrayList<>();
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("gl"), sql, null)) {
            for (Row row : dataSet) {
                datas = new ArrayList<>(4);
                Map<String, List<String>> localMap = new HashMap<>();
                List<String> headList = new ArrayList<>();
                headList.add(row.getString("faccounttable"));
                headList.add(row.getString("acctablename"));
                headList.add(row.getString("fnumber"));
                headList.add(row.getString("fname"));
                // The organization name is looked up by the creator id selected as forg; an id
                // with no entry gives null.
                headList.add(orgMap.get(row.getLong("forg")));
                String localeid = row.getString("flocaleid");

                // Non-blank locales are collected once in first-seen order, which fixes the locale
                // columns.
                if (StringUtils.isBlank(localeid) || localeList.contains(localeid)) {
                } else {
                    localeList.add(localeid);
                }

                // Rows sharing all five head values merge into one entry, and a repeated locale
                // keeps the first row's names.
                if (map.containsKey(headList)) {
                    if (!map.get(headList).containsKey(localeid)) {
                        datas.add(row.getString("fname_l"));
                        datas.add(row.getString("ffullname"));
                        map.get(headList).put(localeid, datas);
                    }
                } else {
                    datas.add(row.getString("fname_l"));
                    datas.add(row.getString("ffullname"));
                    localMap.put(localeid, datas);
                    map.put(headList, localMap);
                }

            }
        }
        // The five captions follow the order of the head values; with two locales the header has 5
        // + 2 × 2 = 9 columns.
        List<String> headList = new ArrayList<>(10);

        headList.add(ResManager.loadKDString("科目表ID", "AccMultilingualPlugin_0", "fi-gl-formplugin"));
        headList.add(ResManager.loadKDString("科目表", "AccMultilingualPlugin_2", "fi-gl-formplugin"));
        headList.add(ResManager.loadKDString("科目类型编码", "AccMultilingualPlugin_3", "fi-gl-formplugin"));
        headList.add(ResManager.loadKDString("科目类型名称", "AccMultilingualPlugin_3", "fi-gl-formplugin"));
        headList.add(ResManager.loadKDString("创建组织", "AccMultilingualPlugin_3", "fi-gl-formplugin"));

        for (String localId : localeList) {
            headList.add(String.format(ResManager.loadKDString("科目类型名称&%s","AccMultilingualPlugin_4", "fi-gl-formplugin"), localId));
            headList.add(String.format(ResManager.loadKDString("科目类型长名称&%s","AccMultilingualPlugin_5", "fi-gl-formplugin"), localId));
        }

        MultilingualResultBean bean = new MultilingualResultBean();
        bean.setHeadNameList(headList);
        bean.setDataMap(map);
        bean.setLocaleList(localeList);
        return bean;
    }



    /**
     * Recognizes the account table ID caption; insertInfoToDB accordingly treats each row's id as
     * an account table id.
     */
    @Override
    protected boolean isFiledIndex(String value) {
        if (value.contains(ResManager.loadKDString("科目表ID", "AccMultilingualImortPlugin_0", "fi-gl-formplugin"))) {
            return true;
        }
        return false;
    }
    /**
     * Recognizes the account type number caption.
     */
    @Override
    protected boolean isFiledNumIndex(String value) {
        if (value.contains(ResManager.loadKDString("科目类型编码", "AccMultilingualImortPlugin_1", "fi-gl-formplugin"))) {
            return true;
        }
        return false;
    }
    /**
     * Missing cells become empty strings; id holds the account table id and number the type
     * number.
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
        if (!CollectionUtils.isEmpty(list)) {
            // The delete and insert share one new transaction, so a failure rolls both back.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    //将同一个科目表的科目类型查出来，同时更新到多语表中
                    Map<String, List<AccountLInfo>> accTypeMap = new HashMap<>(list.size());
                    // Numbers and table ids are collected separately to build the two query
                    // filters.
                    Set<String> numberSet = new HashSet<>(list.size());
                    Set<Long> accounttableSet = new HashSet<>(list.size());
                    for (int i = 0; i < list.size(); i++) {
                        AccountLInfo acc = (AccountLInfo) list.get(i);
                        // Key is number plus "_" plus table id, e.g. "1001_42", holding the type's
                        // names of every imported locale.
                        String key = acc.getNumber() + "_" + acc.getId();
                        accTypeMap.computeIfAbsent(key, k -> new ArrayList<>()).add(acc);
                        numberSet.add(acc.getNumber());
                        accounttableSet.add(acc.getId());
                    }
                    // 根据number 和accounttableid 找到待更新的科目类型多语
                    QFilter qFilter = new QFilter("number", "in", numberSet);
                    QFilter qFilter1 = new QFilter("accounttableid", "in", accounttableSet);
                    // Both filters apply together, so a type matches when its number is in one set
                    // and its table in the other; importing 1001 in table A and 2001 in table B
                    // also returns type 1001 in table B.
                    DynamicObjectCollection collection = QueryServiceHelper.query("bd_accounttype", "id, number, accounttableid", new QFilter[]{qFilter, qFilter1});

                    List<Object> fidList = new ArrayList<>(collection.size());
                    List<Object[]> paramsList = new ArrayList<>(collection.size());

                    for (DynamicObject dyn : collection) {
                        String key = dyn.getString("number") + "_" + dyn.getLong("accounttableid");
                        List<AccountLInfo> accs = accTypeMap.get(key);
                        // 编码与科目表的交叉组合可能查出未导入的科目类型，跳过
                        if (accs == null) {
                            continue;
                        }
                        // Each locale imported for that number and table yields one insert row
                        // against the type's id.
                        accs.forEach(acc -> paramsList.add(setAccInfo(dyn.getLong("id"), acc)));
                        fidList.add(dyn.getLong("id"));
                    }

                    // All language rows of the matched types are deleted before the batch insert,
                    // so locales absent from the import are dropped as well.
                    SqlBuilder sql = new SqlBuilder();
                    sql.append("delete from t_bd_accounttype_l where ");
                    sql.appendIn(" fid", fidList);
                    DB.execute(DBRoute.of("gl"), sql);
                    DB.executeBatch(DBRoute.of("gl"), "insert into t_bd_accounttype_l(fid,fpkid,flocaleid,fname,ffullname) values(?,?,?,?,?)", paramsList);
                } catch (Throwable e) {
                    log.error(e);
                    txHandle.markRollback();
                }
            }
        }
        log.info("AccMultilingualImortPlugin import end");
    }

    /**
     * Values in insert column order: type id, a new string key from DB.genStringId, locale, name,
     * long name.
     */
    private Object[] setAccInfo(long id, AccountLInfo acc) {
        return new Object[]{
                id, DB.genStringId("t_bd_accounttype_l"), acc.getLocalId(), acc.getName(), acc.getFullName()};
    }

    /**
     * One locale's names for one sheet row; id holds an account table id.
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
