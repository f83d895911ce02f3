/*
 * Static helpers that build report combo items numbered from 1 up to an account table's level
 * count. They also pick the account table ids in effect for a book type, a set of orgs and an end
 * period. The id lookup reads book version history first and falls back to the account books for
 * orgs the history did not settle.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReportFormUtil {

    public static Map<String, Object> createAccountLevel(long accounttableId) {

        DynamicObject accounttable = (DynamicObject)BusinessDataServiceHelper.loadSingle(accounttableId, "bd_accounttable");
        int level = accounttable.getInt("maxlevel");
        // A table with no levels yields null; otherwise the default is level "1", e.g. maxlevel 4
        // gives items 1 to 4 with 1 selected.
        if (level == 0) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        List<ComboItem> list = createItemList(level);
        map.put("levelList", list);
        map.put("defaultItem", list.get(0));

        return map;
    }

    public static List<ComboItem> createAcctLevel(Object accounttablePK) {
        DynamicObject accounttable = (DynamicObject)BusinessDataServiceHelper.loadSingle(accounttablePK, "bd_accounttable");
        String accountlevel = accounttable.getString("accountlevel");
        // The level count is the number of dash-separated parts, e.g. "4-2-2" gives 3. Split drops
        // trailing empty parts, so zero arises only from a value made of dashes alone.
        int level = accountlevel.split("-").length;
        if (level == 0) {
            return null;
        }
        return createItemList(level);
    }

    public static List<ComboItem> createItemList(int maxLevel) {
        List<ComboItem> list = new ArrayList(maxLevel);
        // Value and caption are both the level number as text; a maxLevel below 1 gives an empty
        // list.
        for (int i = 1; i<=maxLevel;i++) {
            ComboItem item = new ComboItem();
            String viewStr = String.valueOf(i);
            item.setCaption(new LocaleString(viewStr));
            item.setValue(viewStr);
            list.add(item);
        }
        return list;
    }

    public static List<Long> getVerAcctTable(List<Long> orgIds, long bookTypeId, long endPeriodId) {

        QFilter forg = new QFilter("org", "in", orgIds);
        QFilter fbt = new QFilter("booktype", "=", bookTypeId);

        String selfield = StringUtils.join(new String[]{"org", "enableperiod", "oldaccttab"
                , "accounttable"
        }, ",");
        // Rows come sorted by org with the newest enable period first, which the loop below
        // depends on.
        DynamicObjectCollection col = QueryServiceHelper.query("gl_book_version", selfield, new QFilter[]{forg, fbt}, "org, enableperiod desc");
        List<Long> orgs = new ArrayList(orgIds.size());
        List<Long> acctTableIds = new ArrayList(orgIds.size());
        if (!col.isEmpty()) {
            // With a single version row, the end period picks the new table when it is later than
            // the enable period, the old one when earlier, and both when equal.
            if (col.size() == 1) {
                DynamicObject obj = (DynamicObject)col.get(0);
                if (endPeriodId > obj.getLong("enableperiod")) {
                    acctTableIds.add(obj.getLong("accounttable"));
                } else if (endPeriodId == obj.getLong("enableperiod")) {
                    acctTableIds.add(obj.getLong("accounttable"));
                    acctTableIds.add(obj.getLong("oldaccttab"));
                } else {
                    acctTableIds.add(obj.getLong("oldaccttab"));
                }
            } else {
                long org = 0L;
                int size = col.size();
                long acctTableId = 0;
                int i = 0;
                // org and acctTableId carry the previous row's org and old table. E.g. one org
                // with versions enabled at periods 300 and 200 and end period 250: the first row
                // adds nothing. The second adds its new table and records the org, and being last
                // it also adds its old table.
                for (DynamicObject rec : col) {
                    i++;
                    if (!orgs.contains(org)) {
                        if (endPeriodId >= rec.getLong("enableperiod")) {
                            acctTableIds.add(rec.getLong("accounttable"));
                            orgs.add(rec.getLong("org"));
                        } else {
                            if (org != 0 && org != rec.getLong("org")) {
                                acctTableIds.add(acctTableId);
                                orgs.add(rec.getLong("org"));
                            }
                        }
                        if (size == i) {
                            acctTableIds.add(rec.getLong("oldaccttab"));
                        }
                    }
                    org = rec.getLong("org");
                    acctTableId = rec.getLong("oldaccttab");
                }
            }
        }
        // Removes matched orgs from the caller's list, so the argument is changed in place.
        orgIds.removeAll(orgs);
        // The account-book lookup runs only when the loop recorded an org and some orgs remain;
        // the single-row branch records none, so it never reaches this query.
        if (!(orgs.size() == 0 || orgIds.isEmpty())) {
            QFilter forg1 = new QFilter("org", "in", orgIds);
            QFilter fbt1 = new QFilter("bookstype", "=", bookTypeId);
            DataSet ds = QueryServiceHelper.queryDataSet(ReportFormUtil.class.getName(),
                    "gl_accountbook", "accounttable", new QFilter[]{forg1, fbt1}, null);
            try {
                for (Row row : ds) {
                    acctTableIds.add(row.getLong("accounttable"));
                }
            } finally {
                if (ds != null)
                    ds.close();
            }
        }
        return acctTableIds;
    }
}
