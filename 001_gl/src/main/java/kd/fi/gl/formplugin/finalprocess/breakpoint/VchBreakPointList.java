/*
 * Monitors and adjusts gaps in voucher numbering on a voucher list page. The current org, book
 * type and period are kept as strings in the page cache under "curOrg", "curBooktype" and
 * "curPeriod". They are seeded from the JSON custom parameter "orgBookTypePeriodList" when the
 * page is created, and updated when the filter panel org or the bookstype/period fields change.
 * Those cache values drive the F7 filters, the list filter and both adjustment paths. Auto
 * adjustment runs from a toolbar click through a confirm box into the "checkbreakpoint" operation
 * on gl_voucher, while manual adjustment opens a modal form with the selected voucher ids and
 * refreshes the list when that form reports a change.
 */
package kd.fi.gl.formplugin.finalprocess.breakpoint;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.closeperiod.breakpoint.BreakPointCommonUtil;
import kd.fi.gl.closeperiod.breakpoint.OrgBooktypePeriod;
import kd.fi.gl.util.GLBreakPointUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.VoucherNumCheckUtil;
import kd.fi.gl.util.VoucherUtil;
import kd.fi.gl.util.voucher.VoucherNumberUtils;

/**
 * 断号监控调整插件
 */
public class VchBreakPointList extends AbstractListPlugin implements ClickListener {

    private static final Log LOG = LogFactory.getLog(VchBreakPointList.class);

    /**
     * Appended to a toolbar item key to build the confirm callback id; confirmCallBack recognises
     * ids by this suffix and recovers the key by splitting on "_", so any key used with it must
     * contain no underscore. Example: "dateconfirm" becomes "dateconfirm_confirmType", whose
     * split[0] is "dateconfirm".
     */
    private static final String CONFIRM_SUFFIX = "_confirmType";

    @Override
    public void registerListener(EventObject e) {
        // Both F7 listeners read the page cache when the dropdown opens, not at registration, so
        // they always see the org and book type current at that moment.
        super.registerListener(e);
        BasedataEdit booksType = (BasedataEdit) this.getControl("bookstype");
        booksType.addBeforeF7SelectListener(select -> this.setBookTypeF7SelectFilter(select));
        BasedataEdit period = (BasedataEdit) this.getControl("period");
        period.addBeforeF7SelectListener(select -> this.setPeriodF7SelectFilter(select));
    }

    /**
     * 配置【账簿类型】过滤条件
     * 根据当前【组织】以及【组织架构信息】|【会计系统总账信息】，动态配置【账簿类型】过滤条件。
     */
    private void setBookTypeF7SelectFilter(BeforeF7SelectEvent select) {
        IPageCache pageCache = this.getPageCache();
        // Requires "curOrg" to hold a numeric id; Long.parseLong throws NumberFormatException on
        // an empty or missing value.
        String curOrg = pageCache.get("curOrg");
        Set<Long> allBookByOrg = AccSysUtil.getAllBookTypeFromAccSys(Long.parseLong(curOrg));
        ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();
        ListFilterParameter filterParam = showParam.getListFilterParameter();
        // Only book types reachable from the org's accounting system can be picked.
        filterParam.getQFilters().add(new QFilter("id", "in", allBookByOrg));
    }

    /**
     * 配置【期间】过滤条件
     * 根据【组织】【账簿类型】的当前期间及已开启的期间，来确认【期间】的过滤条件
     */
    private void setPeriodF7SelectFilter(BeforeF7SelectEvent select) {
        IPageCache pageCache = this.getPageCache();
        String curorg = pageCache.get("curOrg");
        String curBooktype = pageCache.get("curBooktype");
        ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();
        ListFilterParameter filterParam = showParam.getListFilterParameter();
        // A result of 0 means no current period was found for the org and book type.
        long curentPeriod = BreakPointCommonUtil.getCurentPeriod(Long.parseLong(curorg), Long.parseLong(curBooktype));
        if (curentPeriod == 0) {
            // An always-false filter empties the F7 list, so no period can be chosen when there is
            // no current period.
            filterParam.getQFilters().add(QFilter.of("1!=1"));
            return;
        }
        long start = curentPeriod;
        DynamicObject currPeriodDyo = BusinessDataServiceHelper.loadSingleFromCache(curentPeriod, "bd_period",
            "periodtype");
        long periodtype = currPeriodDyo.getLong("periodtype.id");
        QFilter qtype = new QFilter("periodtype", "=", periodtype);
        // Selectable periods share the current period's type and either have an id not below the
        // current period's id or are among the open periods.
        QFilter qids = new QFilter("id", ">=", start);
        List<Long> openPeriods = GLUtil.getOpenPeriod(Long.parseLong(curorg), Long.parseLong(curBooktype));
        if (!CollectionUtils.isEmpty(openPeriods)) {
            // The open-period condition is OR-ed into the id filter itself, so the period type
            // filter still applies to both branches.
            qids.or(new QFilter("id", "in", openPeriods));
        }
        filterParam.getQFilters().add(qtype);
        filterParam.getQFilters().add(qids);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Seeds the cache and fields from the first checked entry of the custom parameter list
        // before the list loads.
        initOrgBookTypePeriod();
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> filteCol = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filteCol) {
            CommonFilterColumn commFilter = (CommonFilterColumn) filterColumn;
            // Only the org column is customised: its choices are the orgs from the custom
            // parameter list, and its default is the cached org, or "0" when there are no choices
            // or no cached org.
            if (filterColumn.getFieldName().equals("org.name")) {
                List<Long> orgIds = getOrgIdsChecked();
                List<ComboItem> comboItems = BreakPointCommonUtil.getOrgComboItems(orgIds);
                commFilter.setComboItems(comboItems);
                if (comboItems.isEmpty()) {
                    commFilter.setDefaultValue("0");
                } else {
                    String curOrg = this.getPageCache().get("curOrg");
                    if (StringUtils.isEmpty(curOrg)) {
                        commFilter.setDefaultValue("0");
                    } else {
                        commFilter.setDefaultValue(curOrg);
                    }
                }
            }
        }
    }

    // 过滤面板中切换组织时，同步当前组织、账簿类型、期间
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Each custom filter entry is expected to carry "FieldName" and "Value" lists; only the
        // first element of each is read.
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilterList = filterValues.get("customfilter");
        if (customfilterList == null) {
            return;
        }
        for (Map<String, List<Object>> filed : customfilterList) {
            String filedName = filed.get("FieldName").get(0).toString();
            if ("org.id".equals(filedName)) {
                String selectedOrg = filed.get("Value").get(0).toString();
                // Only an org filter is acted on; selectOrg ignores a value equal to the cached
                // org.
                selectOrg(selectedOrg);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Appends to the list query the book type and period from the cache, plus a status limit
        // that depends on the org's code rule.
        List<QFilter> qFilters = e.getQFilters();
        String booktype = (String) this.getPageCache().get("curBooktype");
        String period = (String) this.getPageCache().get("curPeriod");
        String orgId = this.getPageCache().get("curOrg");
        if (StringUtils.isNotEmpty(orgId)) {
            CodeRuleInfo codeRuleInfo = VoucherNumberUtils.getCodeRuleInfo(Long.parseLong(orgId), "B");
            // When the org's code rule reports only-for-submit numbering, the list is limited to
            // billstatus values B, C and D.
            if (codeRuleInfo != null && VoucherNumberUtils.isOnlyForSubmit(codeRuleInfo)) {
                qFilters.add(new QFilter("billstatus", "in", new String[] {"B", "C", "D"}));
            }
        }
        // Skipped when the cache holds "", as after selecting an org missing from the custom
        // parameter list, so the list is then not narrowed by book type or period.
        if (!StringUtils.isEmpty(booktype)) {
            qFilters.add(new QFilter("booktype", "=", Long.parseLong(booktype)));
        }
        if (!StringUtils.isEmpty(period)) {
            qFilters.add(new QFilter("period", "=", Long.parseLong(period)));
        }
    }

    // 给单据列表捆绑一个自定义取数逻辑
    @Override
    public void beforeCreateListDataProvider(final BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Rows shown in the list come from this custom provider built on the current view rather
        // than from the default list query.
        args.setListDataProvider(new VoucherListAndBreakPointLogProvider(this.getView()));
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Restricts the org F7 in the filter panel to the orgs in the custom parameter list; with
        // no list the "in" set is empty.
        List<Long> orgIds = getOrgIdsChecked();
        args.addCustomQFilter(new QFilter("id", "in", orgIds));
    }

    // 单据列表断号调整事件
    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            // The three auto-adjust buttons share one confirm box; the item key travels inside the
            // callback id so the chosen ordering survives until confirmCallBack.
            case "btnconfirm":
            case "dateconfirm":
            case "bizdateconfirm":
                this.getView()
                    .showConfirm(
                        ResManager.loadKDString("自动调整是对本期所有凭证重新排号，是否确定调整", "VchBreakPointList_9",
                            "fi-gl-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(evt.getItemKey() + CONFIRM_SUFFIX, this));
                break;
            case "btnmanual":
                // 人工调整是传递所有选中凭证到断号调整插件中，判断选中列表不能为空，传递到后续插件
                doManualAdjustOperation();
                break;
            case "baritemap":
                doVoucherBrokenCheck();
                break;
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes answer on a callback id carrying the suffix starts auto adjustment; Cancel
        // does nothing.
        if (callBackId.endsWith(CONFIRM_SUFFIX) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String[] split = callBackId.split("_");
            doAutoAdjustOperation(split[0]);
        }
    }

    /**
     * 自动调整操作
     */
    private void doAutoAdjustOperation(final String itemKey) {
        String curorg = this.getPageCache().get("curOrg");
        String curBooktype = this.getView().getPageCache().get("curBooktype");
        String curperiod = this.getView().getPageCache().get("curPeriod");
        // A result of 0 means the user lacks this permission for the cached org, and the
        // adjustment stops before any other check.
        int permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
            Long.valueOf(curorg), "gl", "gl_voucherbreakpoint", "0KVV7K8G7=01");
        if (permission == 0) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("无“断号调整”的”自动调整“权限，请联系管理员。",
                    "VchBreakPointList_0", "fi-gl-formplugin", new Object[0]));
            return;
        }
        // The once-per-period guard is keyed by org, book type and period.
        String isAdjust = this.getPageCache().get(String.format("%s+%s+%s+isAdjust", curorg, curBooktype, curperiod));
        // "success" is written only by checkOperationResult after a successful run and is removed
        // when manual adjustment returns a change, which lets auto adjustment run again.
        if (isAdjust != null && "success".equals(isAdjust)) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("该期间已经自动调整过断号。", "VchBreakPointList_1",
                    "fi-gl-formplugin", new Object[0]));
            return;
        }
        BillList billList = (BillList) this.getControl("billlistap");
        // Checks the rows currently loaded in the list control, so an empty filtered list stops
        // the adjustment.
        if (billList.getCurrentListAllRowCollection().isEmpty()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("当期无数据，无须调整。", "VchBreakPointList_2", "fi-gl-formplugin", new Object[0]));
            return;
        }
        // Maps the button to an ordering code: btnconfirm gives 0, dateconfirm gives 1, and any
        // other key, here bizdateconfirm, gives 2. The same code feeds the gap check and the
        // operation option.
        int bookeddateorder = "btnconfirm".equals(itemKey) ? 0
            : ("dateconfirm".equals(itemKey)) ? 1 : 2;
        String orgName = BreakPointCommonUtil.getOrgName(curorg);
        // The operation runs only when the gap check reports a gap; otherwise the user is told the
        // period has none.
        boolean isInterno = isInterno(curorg, curBooktype, curperiod, bookeddateorder, orgName);
        if (!isInterno) {
            this.getView().showMessage(
                String.format(ResManager.loadKDString("%s当前期间不存在断号", "VchBreakPointList_3", "fi-gl-formplugin", new Object[0]),
                    orgName));
            return;
        }
        // A new, unsaved gl_voucher object carries only org, book type and period as parameters
        // for the operation.
        DynamicObject voucherParam = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        voucherParam.set("org", Long.valueOf(Long.parseLong(curorg)));
        voucherParam.set("booktype", Long.valueOf(Long.parseLong(curBooktype)));
        voucherParam.set("period", Long.valueOf(Long.parseLong(curperiod)));
        OperateOption opt = OperateOption.create();
        // The ordering reaches the operation as the string option "bookeddateorder", for example
        // "1" for dateconfirm.
        opt.setVariableValue("bookeddateorder", String.valueOf(bookeddateorder));
        OperationResult result = OperationServiceHelper.executeOperate("checkbreakpoint", "gl_voucher",
            new DynamicObject[] {voucherParam}, opt);
        checkOperationResult(result, curorg, curBooktype, curperiod);
    }

    /**
     * 根据单据执行结果，是成功还是失败给出提示。
     */
    private void checkOperationResult(final OperationResult result, String curorg, String curBooktype,
        String curperiod) {
        if (result.isSuccess()) {
            // The outcome is stored under an org+period key, for example "100+300+result", as
            // "success" or the operation's message, and then read back to decide the notification.
            this.getPageCache().put(String.format("%s+%s+result", curorg, curperiod), "success");
        } else {
            this.getPageCache().put(String.format("%s+%s+result", curorg, curperiod), result.getMessage());
        }
        String opResult = (String) this.getPageCache().get(String.format("%s+%s+result", curorg, curperiod));
        if ("success".equals(opResult)) {
            // Setting the guard here makes a second auto adjustment of the same org, book type and
            // period stop at the check in doAutoAdjustOperation.
            this.getPageCache().put(String.format("%s+%s+%s+isAdjust", curorg, curBooktype, curperiod), "success");
            this.getView().showSuccessNotification(
                ResManager.loadKDString("调整成功。", "VchBreakPointList_4", "fi-gl-formplugin", new Object[0]));
            updateList();
        } else {
            // On failure the stored operation message is shown as the detail text of the failure
            // box.
            this.getView().showMessage(
                ResManager.loadKDString("调整失败。", "VchBreakPointList_7", "fi-gl-formplugin", new Object[0]), opResult,
                MessageTypes.Default);
        }
    }

    /**
     * 人工调整操作
     */
    private void doManualAdjustOperation() {
        String curorg = this.getPageCache().get("curOrg");
        String curBooktype = this.getPageCache().get("curBooktype");
        String curperiod = this.getPageCache().get("curPeriod");
        // Manual adjustment is checked against its own permission item, separate from auto
        // adjustment.
        int permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
            Long.valueOf(curorg), "gl", "gl_voucherbreakpoint", "0KWFI5FXP6GK");
        if (permission == 0) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("无“断号调整”的”人工调整“权限，请联系管理员。",
                    "VchBreakPointList_8", "fi-gl-formplugin", new Object[0]));
            return;
        }
        BillList billList = (BillList) this.getControl("billlistap");
        // 获取选中的凭证
        ListSelectedRowCollection listSelect = billList.getSelectedRows();
        // Between 1 and 10000 selected rows are accepted; an empty selection or more than 10000
        // rows only shows a message.
        if (listSelect.isEmpty()) {
            this.getView().showMessage(
                ResManager.loadKDString("请选择要人工调整的数据", "VchBreakPointList_6", "fi-gl-formplugin", new Object[0]));
        } else if (listSelect.size() > 10000) {
            this.getView().showMessage(ResManager.loadKDString("人工调整不支持超过10000条以上的数据", "VchBreakPointList_5",
                "fi-gl-formplugin", new Object[0]));
        } else if (!listSelect.isEmpty() && listSelect.size() <= 10000) {
            // Only the primary keys of the selected vouchers are handed to the manual form.
            Object[] ids = listSelect.getPrimaryKeyValues();
            showManualForm(curorg, curBooktype, curperiod, ids);
        }
    }

    private void doVoucherBrokenCheck() {
        // Delegates the gap check to VoucherNumCheckUtil, which receives this plugin.
        new VoucherNumCheckUtil(this).beforeCheckBreakPoint();
    }

    /**
     * Puts "voucherids" into this form's own custom params map, then copies the whole map,
     * including "orgBookTypePeriodList", into a new map for the child form. It adds org, book type
     * and period under the keys "orgCol", "booktype" and "periodCol".
     */
    private void showManualForm(String curorg, String curBooktype, String curperiod, Object[] ids) {
        FormShowParameter currFormShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = currFormShowParameter.getCustomParams();
        FormShowParameter show = new FormShowParameter();
        // The action id "btnmanual" is what closedCallBack matches to react when this modal form
        // closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, "btnmanual");
        show.setCloseCallBack(closeCallBack);
        show.setFormId("gl_manualbreakpoint");
        show.getOpenStyle().setShowType(ShowType.Modal);
        customParams.put("voucherids", ids);
        Map<String, Object> params = new HashMap<String, Object>();
        params.putAll(customParams);
        params.put("orgCol", curorg);
        params.put("booktype", curBooktype);
        params.put("periodCol", curperiod);
        show.setCustomParams(params);
        this.getView().showForm(show);
    }

    // 当人工调整后，再重新加载
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("btnmanual".equals(closedCallBackEvent.getActionId())) {
            String manualflag = String.valueOf(closedCallBackEvent.getReturnData());
            // Only the return value "manualflag" counts as a change. It clears the auto-adjust
            // guard for the cached org, book type and period and refreshes the list; other return
            // values leave both alone.
            if (manualflag != null && "manualflag".equals(manualflag)) {
                String curorg = this.getPageCache().get("curOrg");
                String curperiod = this.getView().getPageCache().get("curPeriod");
                this.getPageCache().remove(String.format("%s+%s+%s+isAdjust", curorg, this.getPageCache().get("curBooktype"), curperiod));
                updateList();
            }
        }
    }

    private void initOrgBookTypePeriod() {
        // Does nothing when the custom parameter is absent or no entry is checked, leaving the
        // cache empty.
        List<OrgBooktypePeriod> orgBookTypePeriodList = getCheckedOrgBooktypePeriods();
        if (CollectionUtils.isEmpty(orgBookTypePeriodList)) {
            return;
        }
        OrgBooktypePeriod defaultOrgBooktypePeriod = getDefaultOne(orgBookTypePeriodList);
        if (null == defaultOrgBooktypePeriod) {
            return;
        }
        updatePageValue(defaultOrgBooktypePeriod);
    }

    private OrgBooktypePeriod getDefaultOne(List<OrgBooktypePeriod> orgBookTypePeriodList) {
        // Returns the first entry whose checked flag is set, or null when none is.
        for (OrgBooktypePeriod orgBooktypePeriod : orgBookTypePeriodList) {
            if (orgBooktypePeriod.isChecked()) {
                return orgBooktypePeriod;
            }
        }
        return null;
    }

    private void updatePageValue(OrgBooktypePeriod orgBooktypePeriod) {
        IPageCache pageCache = this.getPageCache();
        Long bookTypeId = orgBooktypePeriod.getBooktypeId();
        // The book type field is written only when it differs from the cached book type, so an
        // unchanged book type leaves the field as it is.
        if (!Objects.equals(String.valueOf(bookTypeId), pageCache.get("curBooktype"))) {
            this.getModel().setValue("bookstype", bookTypeId);
        }
        pageCache.put("curOrg", String.valueOf(orgBooktypePeriod.getOrgId()));
        pageCache.put("curBooktype", String.valueOf(bookTypeId));
        // The period becomes the current period of the org and book type, and "0" is cached when
        // none exists.
        long periodid = BreakPointCommonUtil.getCurentPeriod(orgBooktypePeriod.getOrgId(), bookTypeId);
        pageCache.put("curPeriod", String.valueOf(periodid));
        IDataModel model = this.getModel();
        model.setValue("period", String.valueOf(periodid));
    }

    private List<Long> getOrgIdsChecked() {
        // Collects the org id of every entry in the custom parameter list, whatever its checked
        // flag, and returns an empty list when the parameter is absent.
        List<OrgBooktypePeriod> orgBookTypePeriodList = getCheckedOrgBooktypePeriods();
        if (CollectionUtils.isEmpty(orgBookTypePeriodList)) {
            return Collections.emptyList();
        }
        List<Long> checkOrgIds =
            orgBookTypePeriodList.stream().map(OrgBooktypePeriod::getOrgId).collect(Collectors.toList());
        return checkOrgIds;
    }

    private List<OrgBooktypePeriod> getCheckedOrgBooktypePeriods() {
        // The entries arrive as a JSON array string in the form's custom parameter and are parsed
        // with fastjson on every call; an empty or missing string gives an empty list.
        String orgBookTypePeriodListStr =
            (String) this.getView().getFormShowParameter().getCustomParam("orgBookTypePeriodList");
        if (StringUtils.isEmpty(orgBookTypePeriodListStr)) {
            return Collections.emptyList();
        }
        List<OrgBooktypePeriod> orgBookTypePeriodList =
            JSON.parseArray(orgBookTypePeriodListStr, OrgBooktypePeriod.class);
        return orgBookTypePeriodList;
    }

    private void selectOrg(String selectedOrg) {
        String curOrg = this.getPageCache().get("curOrg");
        if (selectedOrg.equals(curOrg)) {
            return;
        }
        OrgBooktypePeriod selectedOrgBooktypePeriod = getSelectedOrgBooktypePeriod(selectedOrg);
        // An org listed in the custom parameter takes that entry's book type and current period.
        // Any other org clears the cached book type and period to "", so setFilter then adds no
        // book type or period filter.
        if (null != selectedOrgBooktypePeriod) {
            updatePageValue(selectedOrgBooktypePeriod);
        } else {
            String booktypeId = "";
            String periodId = "";
            this.getPageCache().put("curOrg", selectedOrg);
            this.getPageCache().put("curBooktype", booktypeId);
            this.getPageCache().put("curPeriod", periodId);
        }
    }

    private OrgBooktypePeriod getSelectedOrgBooktypePeriod(String org) {
        // Matches by comparing the org id string from the filter with each entry's org id turned
        // into a string, and returns the first match.
        List<OrgBooktypePeriod> orgBooktypePeriodList = getCheckedOrgBooktypePeriods();
        if (CollectionUtils.isEmpty(orgBooktypePeriodList)) {
            return null;
        }
        for (OrgBooktypePeriod orgBooktypePeriod : orgBooktypePeriodList) {
            if (Objects.equals(org, String.valueOf(orgBooktypePeriod.getOrgId()))) {
                return orgBooktypePeriod;
            }
        }
        return null;
    }

    private boolean isInterno(String orgid, String booksTypeId, String periodId, int dateorder, String orgName) {
        // Builds the parameter map from the org's code rule entries plus org, book type, period,
        // org name and the only-for-submit flag. It returns true only when the first element
        // returned by checkConsistent is "0".
        boolean result = false;
        CodeRuleInfo coderule = BreakPointCommonUtil.getCodeRuleInfo(orgid);
        DynamicObjectCollection ruleEntry = GLBreakPointUtil.getCodeRuleEntry(coderule);
        List<HashMap<String, String>> codeRuleEntryAttributes =
            GLBreakPointUtil.getAttributeFromCodeRuleEntry(ruleEntry);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("orgId", orgid);
        paramMap.put("booktype", booksTypeId);
        paramMap.put("period", periodId);
        paramMap.put("orgName", orgName);
        paramMap.put("condition", VoucherNumberUtils.isOnlyForSubmit(coderule));
        String[] consistent = GLBreakPointUtil.checkConsistent(coderule.getId(), codeRuleEntryAttributes, paramMap,
            dateorder, coderule.getIsNonBreak());
        if ("0".equals(consistent[0])) {
            result = true;
        }
        return result;
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        this.getModel();
        String keyName = e.getProperty().getName();
        // Only the period and bookstype fields are mirrored into the cache; changes to other
        // fields are ignored.
        switch (keyName) {
            case "period":
                this.updateCache("curPeriod", e.getChangeSet()[0]);
                break;
            case "bookstype":
                this.updateCache("curBooktype", e.getChangeSet()[0]);
                break;
        }
    }

    private void updateCache(String cacheKey, ChangeData changeData) {
        // A non-null new value is cached by its primary key, and the list is refreshed afterwards.
        DynamicObject newValue = (DynamicObject) changeData.getNewValue();
        if (null != newValue) {
            this.getPageCache().put(cacheKey, String.valueOf(newValue.getPkValue()));
            // A book type change also moves the period. When the org's entry has an empty
            // book-type-to-period map, the period comes from gl_accountbook's curperiod for the
            // org and book type, or 0 when no book matches. Otherwise the mapped period is used,
            // and the period is left unchanged if the book type has no mapping.
            if ("curBooktype".equals(cacheKey)) {
                String curOrg = this.getPageCache().get("curOrg");
                OrgBooktypePeriod curOrgBooktypePeriod = getSelectedOrgBooktypePeriod(curOrg);
                if (curOrgBooktypePeriod != null) {
                    Map<Long, Long> bookPeriod = curOrgBooktypePeriod.getBookTypePeriod();
                    if (bookPeriod.isEmpty()) {
                        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "curperiod",
                            QFilterBuilder.create("org", "=", Long.parseLong(curOrg))
                                .add("bookstype", "=", newValue.getLong("id")).toArray(new QFilter[0]));
                        Long curPeriod = book == null ? 0L : book.getLong("curperiod");
                        this.getModel().setValue("period", curPeriod);
                    } else {
                        Optional<Long> optional = bookPeriod.keySet().stream()
                            .filter(o -> o.equals(newValue.getLong("id"))).findFirst();
                        optional.ifPresent(l -> getModel().setValue("period", bookPeriod.get(l)));
                    }
                }
            }
            updateList();
        } else {
            // With no old value there is nothing to restore, and the field stays empty while the
            // cache keeps its previous value.
            DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
            if (oldValue != null) {
                // Clearing the field restores the previous value.
                this.getModel().setValue("curBooktype".equals(cacheKey) ? "bookstype" : "period", oldValue.getPkValue());
            }
        }
    }

    private void updateList() {
        BillList billList = (BillList) this.getControl("billlistap");
        // Clearing the selection before refreshing keeps rows selected in the old list from
        // reaching the manual adjustment.
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default hyperlink handling and opens the clicked voucher through
        // VoucherUtil, using the row's main org id. The primary key is cast to Long.
        args.setCancel(true);
        HyperLinkClickEvent evt = args.getHyperLinkClickEvent();
        BillList billList = (BillList)evt.getSource();

        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        Object selectId = currentSelectedRowInfo.getPrimaryKeyValue();
        long mainOrgId = currentSelectedRowInfo.getMainOrgId();
        VoucherUtil.hyperVoucher(mainOrgId, (Long) selectId, this.getView());


    }
}
