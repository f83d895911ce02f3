package kd.fi.gl.accsys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;

/**
 * 核算体系工具: books (gl_accountbook) of the accounting orgs, their books types, the accounting views
 * (bos_org_structure of tree type "10") the orgs sit in, and the account table in force per period
 * (gl_book_version).
 */
public class AccSysUtil {
    /** Tree type of the accounting org views. */
    private static final String ACCT_VIEW_TYPE = "10";
    /** The accounting main view. */
    private static final long MAIN_VIEW_ID = 10L;
    private static final String APP = "gl";

    private AccSysUtil() {
    }

    // ---------------------------------------------------------------- books

    /** The book of the org and books type, or null when the org keeps none of that type. */
    public static AccountBookInfo getBookFromAccSys(long orgId, long bookTypeId) {
        DynamicObject book = AccountBookInfo.query(new QFilter("org", "=", orgId).and(new QFilter("bookstype", "=", bookTypeId)));
        return book == null ? null : new AccountBookInfo(book);
    }

    public static AccountBookInfo getBookFromAccSys(String orgNumber, String bookTypeNumber) {
        DynamicObject book = AccountBookInfo.query(new QFilter("org.number", "=", orgNumber).and(new QFilter("bookstype.number", "=", bookTypeNumber)));
        return book == null ? null : new AccountBookInfo(book);
    }

    /** A book belongs to its org whatever view it is looked at from. */
    public static AccountBookInfo getBookFromAccSys(long orgViewId, long orgId, long bookTypeId) {
        return getBookFromAccSys(orgId, bookTypeId);
    }

    public static List<AccountBookInfo> getBookFromAccSys(Collection<Long> orgIds, long bookTypeId) {
        return queryBooks(new QFilter("org", "in", orgIds).and(new QFilter("bookstype", "=", bookTypeId)));
    }

    /** The org's main book (books type of account type "1"), or null. */
    public static AccountBookInfo getDefaultBookFromAccSys(long orgId) {
        DynamicObject book = AccountBookInfo.query(new QFilter("org", "=", orgId).and(new QFilter("bookstype.accounttype", "=", "1")));
        return book == null ? null : new AccountBookInfo(book);
    }

    /** The main book, else the org's first book (data permission allows every books type). */
    public static AccountBookInfo getBookByDataPermission(Long orgId) {
        AccountBookInfo book = getDefaultBookFromAccSys(orgId);
        if (book == null) {
            List<AccountBookInfo> books = getAllBookInfoFromAccSys(orgId);
            book = books.isEmpty() ? null : books.get(0);
        }
        return book;
    }

    public static List<AccountBookInfo> getAllBookInfoFromAccSys(long orgId) {
        return queryBooks(new QFilter("org", "=", orgId));
    }

    /** Ids of all books of the org. */
    public static List<Long> getAllBookFromAccSys(long orgId) {
        return getAllBookInfoFromAccSys(orgId).stream().map(AccountBookInfo::getId).collect(Collectors.toList());
    }

    public static DynamicObject loadSingleBook(long orgId, long bookTypeId, String selectFields) {
        return QueryServiceHelper.queryOne(AccountBookInfo.ENTITY, "id," + selectFields,
                new QFilter[] { new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId) });
    }

    public static boolean existsBudgetBook(List<Long> orgIds, List<Long> bookTypeIds) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("isbudget", "=", Boolean.TRUE));
        if (orgIds != null && !orgIds.isEmpty()) {
            filters.add(new QFilter("org", "in", orgIds));
        }
        if (bookTypeIds != null && !bookTypeIds.isEmpty()) {
            filters.add(new QFilter("bookstype", "in", bookTypeIds));
        }
        return QueryServiceHelper.exists(AccountBookInfo.ENTITY, filters.toArray(new QFilter[0]));
    }

    /** A date is accountable when its period is not before the book's current period. */
    public static boolean checkDateAccountable(long orgId, long bookTypeId, Date bookDate) {
        AccountBookInfo book = getBookFromAccSys(orgId, bookTypeId);
        if (book == null || bookDate == null) {
            return false;
        }
        DynamicObject period = GLUtil.getPeriodByDate(bookDate, book.getPeriodTypeId(), Boolean.FALSE);
        return period != null && period.getLong("id") >= book.getCurPeriodId();
    }

    private static List<AccountBookInfo> queryBooks(QFilter filter) {
        DynamicObjectCollection rows = QueryServiceHelper.query(AccountBookInfo.ENTITY, AccountBookInfo.FIELDS,
                new QFilter[] { filter }, "org,bookstype");
        List<AccountBookInfo> books = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            books.add(new AccountBookInfo(row));
        }
        return books;
    }

    // ---------------------------------------------------------------- account table versions

    /**
     * The account table the book uses in the period: the book's own table without version records,
     * else the table of the latest version enabled up to the period (period ids grow with time), and
     * before the first version its original table.
     */
    public static long getCurPeriodAccountTableId(long orgId, long bookTypeId, long periodId) {
        DynamicObjectCollection versions = QueryServiceHelper.query("gl_book_version", "oldaccttab,accounttable,enableperiod",
                new QFilter[] { new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId) }, "enableperiod desc");
        if (versions.isEmpty()) {
            AccountBookInfo book = getBookFromAccSys(orgId, bookTypeId);
            return book == null ? 0L : book.getAccountTableId();
        }
        for (DynamicObject version : versions) {
            if (periodId >= version.getLong("enableperiod")) {
                return version.getLong("accounttable");
            }
        }
        return versions.get(versions.size() - 1).getLong("oldaccttab");
    }

    /**
     * Called after a book's versions change. The versions are read from gl_book_version on every call
     * here, so no copy is kept that could go stale.
     */
    public static void clearAccountBookVersionsFromCache(long orgId, long bookTypeId) {
        // nothing cached
    }

    // ---------------------------------------------------------------- books types

    public static Long getMainBookTypeId() {
        DynamicObject bookType = QueryServiceHelper.queryOne("bd_accountbookstype", "id",
                new QFilter[] { new QFilter("accounttype", "=", "1") });
        return bookType == null ? null : bookType.getLong("id");
    }

    public static int getAllBookTypeCount() {
        return QueryServiceHelper.query("bd_accountbookstype", "id", new QFilter[0]).size();
    }

    /** Distinct books types of the orgs' books; null or empty orgs means all books. */
    public static List<Long> getBookTypeIdList(Collection<Long> orgIds) {
        QFilter filter = orgIds == null || orgIds.isEmpty() ? null : new QFilter("org", "in", orgIds);
        DynamicObjectCollection rows = QueryServiceHelper.query(AccountBookInfo.ENTITY, "bookstype",
                filter == null ? new QFilter[0] : new QFilter[] { filter }, "bookstype");
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            ids.add(row.getLong("bookstype"));
        }
        return new ArrayList<>(ids);
    }

    /** Books types the user may see for the orgs; data permission allows all of them. */
    public static List<Long> getBookTypeDataPermission(List<Long> orgIds) {
        return getBookTypeIdList(orgIds);
    }

    public static List<Long> getBookTypeByOrg(Long orgId) {
        return getBookTypeIdList(java.util.Collections.singletonList(orgId));
    }

    public static List<Long> getAllBookTypeByOrg(long orgId) {
        return getBookTypeByOrg(orgId);
    }

    public static Set<Long> getAllBookTypeFromAccSys(long orgId) {
        return new LinkedHashSet<>(getBookTypeByOrg(orgId));
    }

    public static List<ComboItem> getBookTypeCombo(List<Long> orgIds) {
        List<Long> bookTypeIds = getBookTypeIdList(orgIds);
        List<ComboItem> items = new ArrayList<>(bookTypeIds.size());
        if (bookTypeIds.isEmpty()) {
            return items;
        }
        for (DynamicObject bookType : QueryServiceHelper.query("bd_accountbookstype", "id,name",
                new QFilter[] { new QFilter("id", "in", bookTypeIds) }, "number")) {
            ComboItem item = new ComboItem();
            item.setValue(bookType.getString("id"));
            item.setCaption(new LocaleString(bookType.getString("name")));
            items.add(item);
        }
        return items;
    }

    public static List<ComboItem> getBookTypeComboByOrg(long orgId) {
        return getBookTypeCombo(java.util.Collections.singletonList(orgId));
    }

    // ---------------------------------------------------------------- accounting orgs and permission

    /** An org is a business unit when it keeps a book of its own (not summed up from children). */
    public static boolean isBizUnit(long orgId) {
        return QueryServiceHelper.exists(AccountBookInfo.ENTITY,
                new QFilter[] { new QFilter("org", "=", orgId), new QFilter("isbizunit", "=", Boolean.TRUE) });
    }

    public static HasPermOrgResult getAllPermOrgs(String entityId, String permItemId) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), ACCT_VIEW_TYPE, APP, entityId, permItemId);
    }

    public static boolean isPerm(String entityId, String permItemId) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), ACCT_VIEW_TYPE, APP, entityId, permItemId);
    }

    /**
     * Accounting orgs (orgs keeping books) the user holds the permission for on the entity; without
     * virtual orgs, those with orgs below them in an accounting view are left out.
     */
    public static List<Long> getAcctOrgPkList(String entityId, boolean includeVirtual, PermissonType permType) {
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(AccountBookInfo.ENTITY, "org", new QFilter[0], "org")) {
            orgIds.add(row.getLong("org"));
        }
        if (!includeVirtual && !orgIds.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org", new QFilter[] {
                    new QFilter("view.treetype", "=", ACCT_VIEW_TYPE), new QFilter("isleaf", "=", Boolean.FALSE) })) {
                orgIds.remove(row.getLong("org"));
            }
        }
        HasPermOrgResult perm = getAllPermOrgs(entityId, permType.getPermId());
        if (!perm.hasAllOrgPerm()) {
            orgIds.retainAll(new HashSet<>(perm.getHasPermOrgs()));
        }
        return new ArrayList<>(orgIds);
    }

    public static QFilter getAcctOrgFilter(String entityId, boolean includeVirtual, PermissonType permType) {
        return new QFilter("id", "in", getAcctOrgPkList(entityId, includeVirtual, permType));
    }

    public static List<ComboItem> getAcctOrgComboItem(String entityId, boolean includeVirtual, PermissonType permType) {
        List<Long> orgIds = getAcctOrgPkList(entityId, includeVirtual, permType);
        List<ComboItem> items = new ArrayList<>(orgIds.size());
        if (orgIds.isEmpty()) {
            return items;
        }
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", new QFilter[] { new QFilter("id", "in", orgIds) }, "number")) {
            ComboItem item = new ComboItem();
            item.setValue(org.getString("id"));
            item.setCaption(new LocaleString(org.getString("name")));
            items.add(item);
        }
        return items;
    }

    /** The current org when it is a permitted accounting org, else the first permitted one, else 0. */
    public static long getAccountingOrg(String entityId, boolean includeVirtual, PermissonType permType) {
        List<Long> orgIds = getAcctOrgPkList(entityId, includeVirtual, permType);
        long curOrg = RequestContext.get().getOrgId();
        if (orgIds.contains(curOrg)) {
            return curOrg;
        }
        return orgIds.isEmpty() ? 0L : orgIds.get(0);
    }

    // ---------------------------------------------------------------- accounting views

    /** Accounting views (tree type "10") the org sits in. */
    public static Set<Long> getViewByOrg(long orgId) {
        Set<Long> views = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "view",
                new QFilter[] { new QFilter("org", "=", orgId), new QFilter("view.treetype", "=", ACCT_VIEW_TYPE) }, "view")) {
            views.add(row.getLong("view"));
        }
        return views;
    }

    /** The main view of the accounting system the book belongs to, or null. */
    public static Long getMainViewByOrgAndBT(long orgId, long bookTypeId) {
        AccountBookInfo book = getBookFromAccSys(orgId, bookTypeId);
        if (book == null) {
            return null;
        }
        DynamicObject view = QueryServiceHelper.queryOne("bd_accountingsysviewsch", "id",
                new QFilter[] { new QFilter("accountingsys", "=", book.getAccountingsysId()), new QFilter("ismainview", "=", "1") });
        return view == null ? null : view.getLong("id");
    }

    /** view -> org -> books types, for every book's org in every accounting view it sits in. */
    public static Map<Long, Map<Long, List<Long>>> getViewOrgBTMap() {
        Map<Long, List<Long>> orgBookTypes = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(AccountBookInfo.ENTITY, "org,bookstype", new QFilter[0], "org,bookstype")) {
            orgBookTypes.computeIfAbsent(row.getLong("org"), k -> new ArrayList<>()).add(row.getLong("bookstype"));
        }
        Map<Long, Map<Long, List<Long>>> result = new HashMap<>();
        if (orgBookTypes.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "view,org",
                new QFilter[] { new QFilter("org", "in", orgBookTypes.keySet()), new QFilter("view.treetype", "=", ACCT_VIEW_TYPE) }, null)) {
            long orgId = row.getLong("org");
            result.computeIfAbsent(row.getLong("view"), k -> new HashMap<>()).put(orgId, orgBookTypes.get(orgId));
        }
        return result;
    }

    /**
     * All orgs below the parents in the view (the default view of the tree type when no view is
     * given), with the parents themselves when includeSelf.
     */
    public static Set<Long> getChildOrgId(String viewType, Long viewId, Set<Long> parents, boolean includeSelf) {
        QFilter viewFilter = viewId != null && viewId != 0L ? new QFilter("view", "=", viewId)
                : new QFilter("view.treetype", "=", viewType == null ? ACCT_VIEW_TYPE : viewType).and(new QFilter("view.isdefault", "=", Boolean.TRUE));
        Map<Long, List<Long>> children = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org,parent", new QFilter[] { viewFilter }, null)) {
            children.computeIfAbsent(row.getLong("parent"), k -> new ArrayList<>()).add(row.getLong("org"));
        }
        Set<Long> result = new LinkedHashSet<>();
        List<Long> todo = new ArrayList<>(parents);
        while (!todo.isEmpty()) {
            List<Long> subs = children.get(todo.remove(todo.size() - 1));
            if (subs != null) {
                for (Long sub : subs) {
                    if (!parents.contains(sub) && result.add(sub)) {
                        todo.add(sub);
                    }
                }
            }
        }
        if (includeSelf) {
            result.addAll(parents);
        }
        return result;
    }

    /** The org and its children in the view that are accounting orgs the user may see on the entity. */
    public static Set<Long> getChildOrgsByView(Long orgId, Long viewId, String entityId) {
        Set<Long> orgs = getChildOrgId(ACCT_VIEW_TYPE, viewId, java.util.Collections.singleton(orgId), true);
        orgs.retainAll(new HashSet<>(getAcctOrgPkList(entityId, true, PermissonType.VIEW)));
        return orgs;
    }

    public static Long getParentOrgByChildre(List<Long> orgIds) {
        return getParentOrgByChildre(orgIds, MAIN_VIEW_ID);
    }

    /** The highest of the orgs in the view's tree (lowest level); the first org when the view knows none of them. */
    public static Long getParentOrgByChildre(List<Long> orgIds, long viewId) {
        if (orgIds == null || orgIds.isEmpty()) {
            return 0L;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_org_structure", "org,level",
                new QFilter[] { new QFilter("org", "in", orgIds), new QFilter("view", "=", viewId) }, "level");
        return rows.isEmpty() ? orgIds.get(0) : rows.get(0).getLong("org");
    }
}
