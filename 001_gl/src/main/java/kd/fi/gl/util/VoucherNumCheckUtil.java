/*
 * Checks voucher numbering before broken-number maintenance, driven by the form plugin given to
 * the constructor. beforeCheckBreakPoint branches on the plugin type. From the voucher list it
 * keeps the selected organizations that have view permission on gl_voucherbreakpoint and a submit
 * code rule, then caches one OrgBooktypePeriod per remaining organization in the page cache. From
 * the broken-number list it checks the filtered organizations for the chosen book type and period,
 * then reports the result through the view. The validateMsg field carries a deferred permission
 * note from checkQueryPermission into the code-rule message, so the permission check has to run
 * before the code-rule check.
 */
package kd.fi.gl.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.closeperiod.breakpoint.BreakPointCommonUtil;
import kd.fi.gl.closeperiod.breakpoint.OrgBooktypePeriod;
import kd.fi.gl.formplugin.finalprocess.breakpoint.VchBreakPointList;
import kd.fi.gl.formplugin.voucher.VoucherList;
import kd.fi.gl.util.voucher.VoucherNumberUtils;

public class VoucherNumCheckUtil {
    private final AbstractFormPlugin plugin;
    /**
     * Holds the permission note written by checkQueryPermission when show is false; checkCodeRule
     * appends it only when some organizations lack a code rule.
     */
    private String validateMsg;

    /**
     * Null is rejected because every check reads the view or the page cache through this plugin.
     */
    public VoucherNumCheckUtil(AbstractFormPlugin plugin) {
        if (plugin == null) {
            throw new IllegalArgumentException("VoucherNumCheckUtil's Constructor has an IllegalArgumentException in line 17");
        }
        this.plugin = plugin;
        this.validateMsg = "";
    }
    /**
     * Builds page-cache keys scoped to one page by appending the page id.
     */
    public static String getCreateNewDatFlag(String pageId) {
        return "afterCreateNewData_flag" + pageId;
    }

    public static String getVoucherListIsCustom(String pageId) {
        return "VoucherList_isCustom_" + pageId;
    }

    // 断号维护前校验查询权限、提交凭证编码规则
    public boolean beforeCheckBreakPoint() {

        List<String> orgIds = new ArrayList<>();
        IPageCache pageCache = plugin.getPageCache();
        // 1、凭证列表：校验所选核算组织是否有“凭证断号”的查询权限
        if (plugin instanceof VoucherList) {
            // These are the organization ids from the org filter; checkQueryPermission with show
            // false removes unpermitted ids from this list in place and defers its note to
            // validateMsg.
            List<Long> customFilter = CommonAssistUtil.getCustomFilter(plugin.getView(), "org", "bos_org");
            boolean b = checkQueryPermission(customFilter, false);
            if (!b) {
                return false;
            }
            // Converted to strings because the code-rule check and the cache builder take string
            // ids.
            orgIds.addAll(customFilter.stream().map(String::valueOf).collect(Collectors.toList()));
        }
        // 2、断号列表：校验核算组织在所选期间是否存在断号

        if (plugin instanceof VchBreakPointList) {
            IListView view = (IListView) plugin.getView();
            IDataModel model = view.getModel();
            ControlFilters filters = view.getControlFilters();
            // Organization ids come from the list's control filter values on org.id.
            for (Object obj : filters.getFilter("org.id")) {
                orgIds.add((String) obj);
            }
            String bookTypeId = ((DynamicObject) model.getValue("bookstype")).getString("id");
            Long period = Long.valueOf(((DynamicObject) model.getValue("period")).getString("id"));
            // Returns true whatever is found, because the outcome is reported by the dialogs; the
            // code-rule check and caching below are skipped for this list.
            showBrokenNumber(checkVoucherNumber(orgIds, bookTypeId, String.valueOf(period)));
            return true;
        }

        // 3、其他：校验提交凭证编码规则
        boolean validRule = checkCodeRule(orgIds);
        if (!validRule) {
            return false;
        }
        // Only organizations that passed both the permission and the code-rule checks are cached.
        cacheOrgBookTypePeriodList(buildOrgBookTypePeriodList(orgIds), pageCache);
        return true;
    }


    private List<String> getCanQueryOrg() {
        HasPermOrgResult all = AccSysUtil.getAllPermOrgs("gl_voucherbreakpoint", PermissonType.VIEW.getPermId());
        return all.hasAllOrgPerm()
                ? AccSysUtil.getAcctOrgPkList("gl_voucherbreakpoint", false, PermissonType.VIEW).stream().map(x -> x + "").collect(Collectors.toList())
                : all.getHasPermOrgs().stream().map(x -> x + "").collect(Collectors.toList());
    }

    /**
     * Each entry gets book type and period 0L, is marked checked and has an empty book name; a
     * non-numeric id throws NumberFormatException from Long.valueOf.
     */
    private List<OrgBooktypePeriod> buildOrgBookTypePeriodList(List<String> orgIds) {
        List<OrgBooktypePeriod> orgBookTypePeriodList = new ArrayList<>(orgIds.size());
        for (String org : orgIds) {
            OrgBooktypePeriod orgBooktypePeriod = new OrgBooktypePeriod(Long.valueOf(org), 0L, 0L);
            orgBookTypePeriodList.add(orgBooktypePeriod);
            orgBooktypePeriod.setChecked(true);
            orgBooktypePeriod.setBookName("");
        }
        return orgBookTypePeriodList;
    }


    /**
     * @see VoucherNumCheckUtil#checkVoucherNumber(java.util.List, java.lang.String, java.lang.String)
     * 结果回调提示给用户
     */
    private void showBrokenNumber(Object[] result) {

        // 状态0：存在断号，展示断号明细(result[2])；状态2：无法调整，展示最后一条提示(result[1])；其他：无断号
        IListView view = (IListView) plugin.getView();
        // Null when no organization reported status 0 or 2, which falls into the no-break branch
        // below.
        String breakFlag = (String) result[0];
        List<?> tipList = null;
        // result[1] stays null when checkVoucherNumber collected no tips.
        if (result[1] instanceof ArrayList) {
            tipList = (List) result[1];
        }
        // The callback id "submit" routes the user's reply to the two toasts back to the plugin's
        // confirm callback; the status-0 dialog below takes no listener.
        ConfirmCallBackListener submit = new ConfirmCallBackListener("submit", plugin);
        if (!"0".equals(breakFlag)) {

            // 状态是2， 需要把不能调整的提示出来
            if (tipList != null && "2".equals(breakFlag)) {
                // Only the last tip is shown, so with tips from two organizations only the second
                // organization's message appears.
                view.showConfirm(String.format("%1$s%2$s", tipList.get(tipList.size() - 1), ResManager.loadKDString(",无法调整", "VoucherNumCheckUtil_2",
                        "fi-gl-formplugin")), "", MessageBoxOptions.Toast, ConfirmTypes.Wait, submit);
            } else {
                // 不存在断号，无需调整
                view.setReturnData("1");
                view.showConfirm(ResManager.loadKDString("当前条件不存在断号,无需调整", "VoucherNumCheckUtil_1",
                        "fi-gl-formplugin"), "", MessageBoxOptions.Toast, ConfirmTypes.Default, submit);
            }
        } else {
            // Status 0 at the end means the last status-setting organization added a detail, so
            // result[2] is set; it prints as a bracketed list such as "[a, b]".
            view.showConfirm(String.format(ResManager.loadKDString("所选核算组织+期间存在断号: %s", "VoucherNumCheckUtil_0",
                    "fi-gl-formplugin"), result[2].toString()), MessageBoxOptions.OK);
        }
    }


    /**
     * @param orgIds 核算组织ID，未设置提交凭证编码规则的组织会被移除
     * @return 是否仍有已设置提交凭证编码规则的组织
     */
    private boolean checkCodeRule(List<String> orgIds) {
        // An explicit iterator lets organizations be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<String> iterator = orgIds.iterator();
        Set<String> noCodeRuleOrgIds = new HashSet<>();
        while (iterator.hasNext()) {
            String org = iterator.next();
            // A null rule for type "B" means the organization has no submit code rule.
            CodeRuleInfo codeRule = VoucherNumberUtils.getCodeRuleInfo(Long.parseLong(org), "B");
            if (codeRule == null) {
                // 某个核算组织的提交编码规则未设置 提示用户
                noCodeRuleOrgIds.add(org);
                iterator.remove();
            }
        }
        // Empty either because every organization was removed or because the list arrived empty.
        if (orgIds.size() == 0) {
            plugin.getView().showMessage(ResManager.loadKDString("凭证编码规则未设置", "VoucherNumCheckUtil_4",
                            "fi-gl-formplugin"),
                    ResManager.loadKDString(
                            "核算组织未设置提交凭证编码规则，请前往配置工具-编码规则设置。", "VoucherNumCheckUtil_5", "fi-gl-formplugin"),
                    MessageTypes.Default);
            return false;
        } else if (noCodeRuleOrgIds.size() != 0) {
            // Partial case: the missing organizations are named, validateMsg is appended, and true
            // is returned so the remaining ones continue.
            List<Long> list = noCodeRuleOrgIds.stream().map(Long::parseLong).collect(Collectors.toList());
            String joined = String.join(";", getOrgName(list));
            plugin.getView().showMessage(ResManager.loadKDString("断号调整校验", "VoucherNumCheckUtil_9",
                            "fi-gl-formplugin"),
                    String.format(
                            ResManager.loadKDString("核算组织%1$s，未设置提交凭证编码规则，请前往配置工具-编码规则设置。%2$s",
                                    "VoucherNumCheckUtil_6", "fi-gl-formplugin"), joined,
                            validateMsg),
                    MessageTypes.Default);
            return true;
        }
        return true;
    }


    private List<String> getAllOrg() {
        List<Long> orgIds = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.NEW);
        return orgIds.stream().map(String::valueOf).collect(Collectors.toList());
    }


    /**
     * 按核算组织校验所选期间的凭证断号情况
     *
     * @param booksTypeId 账簿类型ID，"0"表示不限
     * @return result[0] 断号状态，result[1] 提示信息列表，result[2] 断号明细列表
     */
    public Object[] checkVoucherNumber(List<String> orgIds, String booksTypeId, String period) {
        // Only slots 0 to 2 are written. result[0] takes the status of the last organization
        // reporting 0 or 2, e.g. org A gives "0" and org B gives "2", so it ends as "2" while
        // result[2] still holds A's detail.
        Object[] result = new Object[4];
        List<String> tipList = new ArrayList<>();
        List<String> breakDetail = new ArrayList<>();
        for (String orgId : orgIds) {
            CodeRuleInfo codeRule = BreakPointCommonUtil.getCodeRuleInfo(orgId);
            // 查询编码规则
            DynamicObjectCollection ruleEntry = GLBreakPointUtil.getCodeRuleEntry(codeRule);
            QFilter qOrg = new QFilter("org", "=", Long.valueOf(orgId));
            // A null or "0" book type adds no book-type condition.
            if ((booksTypeId != null) && (!"0".equals(booksTypeId))) {
                qOrg.and(new QFilter("bookstype", "=", Long.valueOf(booksTypeId)));
            }
            DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "curperiod,curperiod.name,bookstype", qOrg.toArray());
            // Organizations without a matching account book contribute nothing to the result.
            if (book != null && booksTypeId != null) {
                // The reassignment persists across iterations, so later organizations are filtered
                // by the book type found here.
                booksTypeId = book.getString("bookstype");
                // 解析编码规则
                List<HashMap<String, String>> codeRuleEntryAttributes = GLBreakPointUtil.getAttributeFromCodeRuleEntry(ruleEntry);
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("orgId", orgId);
                paramMap.put("booktype", booksTypeId);
                // A non-numeric period throws NumberFormatException here.
                paramMap.put("period", Long.parseLong(period));
                paramMap.put("orgName", QueryServiceHelper.queryOne(
                        "bos_org",
                        "name",
                        new QFilter[]{new QFilter("id", "=", Long.valueOf(Long.parseLong(orgId)))}).get("name"));
                paramMap.put("condition", VoucherNumberUtils.isOnlyForSubmit(codeRule));

                // The returned array holds the status at 0, the tip at 1 and the detail at 2;
                // statuses other than 0 and 2 are ignored.
                String[] consistent = GLBreakPointUtil.checkConsistent(codeRule.getId(), codeRuleEntryAttributes, paramMap, 0,
                        codeRule.getIsNonBreak());
                String isconsistent = consistent[0];

                if ("0".equals(isconsistent)) {
                    tipList.add(consistent[1]);
                    result[0] = "0";
                    breakDetail.add(consistent[2]);
                }
                if ("2".equals(isconsistent)) {
                    result[0] = "2";
                    tipList.add(consistent[1]);
                }
            }
        }

        // Empty lists leave their slots null, which showBrokenNumber treats as no tips or details.
        if (tipList.size() != 0) {
            result[1] = tipList;
        }
        if (breakDetail.size() != 0) {
            result[2] = breakDetail;
        }
        return result;
    }


    private void cacheOrgBookTypePeriodList(List<OrgBooktypePeriod> orgBookTypePeriodList, IPageCache pageCache) {
        // An empty list caches nothing, and any earlier value under the key stays.
        if (!orgBookTypePeriodList.isEmpty()) {
            String orgAndBooksMapStr = pageCache.get("orgAndBooksForPointList");
            if (!StringUtils.isEmpty(orgAndBooksMapStr)) {
                // The cached JSON maps a key to lists of book maps whose masterId and bookNm are
                // read below.
                Map<String, List<Map<String, String>>> orgAndBooksMap = JSON.parseObject(orgAndBooksMapStr, HashMap.class);
                List<Map<String, String>> allBooks = orgAndBooksMap.values().stream()
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
                Map<String, String> bookTypeMap = new HashMap<>(8);
                // putIfAbsent keeps the first name seen for a masterId across all organizations.
                allBooks.forEach(e -> bookTypeMap.putIfAbsent(e.get("masterId"), e.get("bookNm")));
                orgBookTypePeriodList.forEach(e -> {
                    // An entry with no matching book type gets null, replacing the empty name set
                    // by buildOrgBookTypePeriodList.
                    String bookName = bookTypeMap.get(String.valueOf(e.getBooktypeId()));
                    e.setBookName(bookName);
                });
            }
            pageCache.put("orgBookTypePeriodList", JSON.toJSONString(orgBookTypePeriodList));
        }
    }

    /**
     * 校验凭证断号查询权限，无权限的组织会从orgIds中移除
     *
     * @param orgIds 组织id
     * @param show   是否直接提示
     * @return 是否存在有查询权限的组织
     */
    public boolean checkQueryPermission(List<Long> orgIds, boolean show) {
        // Fetches the current user's organizations with view permission on gl_voucherbreakpoint.
        HasPermOrgResult allPermOrg = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "15", "gl", "gl_voucherbreakpoint", PermissonType.VIEW.getPermId());
        // With permission on all organizations the caller's list is returned untouched.
        if (allPermOrg.hasAllOrgPerm()) {
            return true;
        }
        List<Long> hasPermOrg = allPermOrg.getHasPermOrgs();
        // Splits the ids into permitted and unpermitted; duplicate ids stay in both lists as
        // given.
        List<Long> resOrg = orgIds.stream().filter(hasPermOrg::contains).collect(Collectors.toList());
        List<Long> noPermOrg = orgIds.stream().filter(ele -> !hasPermOrg.contains(ele)).collect(Collectors.toList());
        // Changes the caller's list in place, which is how beforeCheckBreakPoint sees only
        // permitted organizations.
        orgIds.retainAll(resOrg);
        // With no permitted organization, the generic message is shown immediately regardless of
        // show, and false stops the caller.
        if (resOrg.isEmpty()) {
            String joined = String.join(";", getOrgName(resOrg));
            plugin.getView().showMessage(ResManager.loadKDString("无“凭证断号”的“查询”权限", "VoucherNumCheckUtil_7", "fi-gl-formplugin"),
                    String.format(ResManager.loadKDString("核算组织无“凭证断号”的“查询”权限，请联系管理员。", "VoucherNumCheckUtil_8", "fi-gl-formplugin"), joined), MessageTypes.Default);
            return false;
        }
        if (!noPermOrg.isEmpty()) {
            String joined = String.join(";", getOrgName(noPermOrg));
            // The show flag chooses an immediate message or a deferred note in validateMsg; either
            // way true is returned.
            if (show) {
                plugin.getView().showMessage(ResManager.loadKDString("无“凭证断号”的“查询”权限", "VoucherNumCheckUtil_7", "fi-gl-formplugin"),
                        String.format(ResManager.loadKDString("核算组织%1$s，无“凭证断号”的“查询”权限，请联系管理员。", "VoucherNumCheckUtil_3", "fi-gl-formplugin"), joined), MessageTypes.Default);
            } else {
                validateMsg = String.format(ResManager.loadKDString("核算组织%1$s，无“凭证断号”的“查询”权限，请联系管理员。", "VoucherNumCheckUtil_3", "fi-gl-formplugin"), joined);
            }
            return true;
        }

        return true;

    }

    public List<String> getOrgName(List<Long> orgIds) {
        // Ids with no organization row yield no name, so the result can be shorter than the input.
        DynamicObjectCollection query = QueryServiceHelper.query("bos_org", "name", new QFilter("id", "in", orgIds).toArray());
        return query.stream().map(dynamicObject -> dynamicObject.getString("name")).collect(Collectors.toList());
    }
}
