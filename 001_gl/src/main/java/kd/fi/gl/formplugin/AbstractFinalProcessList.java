/*
 * Shared list plugin for final-process schemes. Its filter handling limits the org and book-type
 * filters to values the user may view, and keeps the chosen book type valid for the chosen orgs,
 * using the page-cache keys "isFirst", "initorg" and "initbt". Before an operation it stores the
 * selected ids in the form's custom params. For voucher generation it may cancel the operation and
 * open an opened-period picker, and the picker's close callback restarts generation, either
 * synchronously or asynchronously. After an operation, the operation key picks the voucher
 * follow-up, and createvoucher opens a progress form whose close callback reports the result.
 */
package kd.fi.gl.formplugin;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.constant.FieldConfig;
import kd.fi.gl.enums.FinalProcessCommonFieldKey;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PeriodEndingSolveUtil;
import kd.fi.gl.util.PermissonType;

/**
 * 损益结转、期末调汇 插件公用抽象类
 */
public class AbstractFinalProcessList extends AbstractListPlugin {

    /**
     * Page-cache key that stays absent until filterContainerInit has run once, after which it
     * holds "false"; a blank value means first initialisation.
     */
    private static final String IS_FIRST = "isFirst";

	/**
	 * The book-type field key differs per final-process entity, so it is looked up from the list's
	 * bill form id each time; callers use it as a prefix so sub-properties such as an ".id" path
	 * also match.
	 */
	private String getBookTypeField() {
        IListView listView = (IListView) getView();
        String billFormId = listView.getBillFormId();
        return FinalProcessCommonFieldKey.getBooksTypeFieldKeyByEntityName(billFormId);
    }


	/**
	 * The amortisation scheme entity sorts on "number" while the others sort on "billno"; both put
	 * org first in descending order.
	 */
	@Override
    public void setFilter(final SetFilterEvent e) {
        super.setFilter(e);
        if("gl_voucheramortacheme".equals(((BillList)e.getSource()).getBillFormId())) {
            e.setOrderBy("org desc,number");
        } else {
            e.setOrderBy("org desc,billno");
        }
		// A book-type restriction from the user's own filter takes precedence, so the permission
		// filter is only added when no existing QFilter property starts with the book-type key.
		boolean hasBookType = false;
		for (QFilter filter : e.getQFilters())
		{
			if (filter.getProperty().startsWith(getBookTypeField()))
			{
				hasBookType = true;
				break;
			}
		}
		if (!hasBookType)
		{
			List<Long> ids = AccSysUtil.getBookTypeDataPermission(null);
			// A null permission list adds no book-type restriction, so the query is left
			// unfiltered on book type.
			if (null != ids)
			{
				e.getQFilters().add(new QFilter(getBookTypeField(),"in",ids));
			}
		}
    }

    /**
     * Narrows F7 lookups in the filter panel: org fields show only the accounting orgs the user
     * may view for this bill form, and book-type fields show only the book types of the orgs
     * currently picked in the custom filter.
     */
    @Override
    public void filterContainerBeforeF7Select(final BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        final IListView listView = (IListView) this.getView();
        final String billFormId = listView.getBillFormId();
        final String field = args.getFieldName();
        if (field.startsWith("org.")) {
            final List<Long> pkSet = AccSysUtil.getAcctOrgPkList(billFormId, false, PermissonType.VIEW);
            args.addCustomQFilter(new QFilter("id", "in", pkSet));
        } else if (field.startsWith(getBookTypeField())) {
            List<Long> orgIds = GLUtil.getCustomFilterIds(getView(),"org.id");
            List<Long> ids = AccSysUtil.getBookTypeIdList(orgIds);
            if( null != ids) {
                args.addCustomQFilter(new QFilter("id", "in", ids));
            }
        }
    }
    
    /**
     * After a search, checks that the chosen book type still belongs to the picked orgs and, if it
     * does not, replaces it with the first valid book type, or with "" when none exist. Example:
     * the orgs give combo values "1" and "2" and the chosen value is "5"; nothing matches, so the
     * value list becomes ["1"]. It returns early when there are no custom filters or no org is
     * picked.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filValues = args.getFilterValues();
        List<Map<String, List<Object>>> customFils = filValues.get("customfilter");
        if(customFils == null || customFils.size() == 0) {
            return;
        }
        boolean isClear = true;
        List<Long> orgIds = GLUtil.getCustomFilterIds(getView(),"org.id");
        if (orgIds.isEmpty())
        {
        	return;
        }
        List<ComboItem> comboItems = AccSysUtil.getBookTypeCombo(orgIds);
        for(Map<String, List<Object>> map : customFils) {
            String fieldName = (String) map.get("FieldName").get(0);
            List<Object> val = map.get("Value");
            if( !fieldName.startsWith(getBookTypeField())) {
                continue;
            }
            // An empty book-type value ends the scan and leaves every filter value unchanged.
            if( val.get(0).equals("")){
                break;
            }
            for (ComboItem ci : comboItems) {
                if (ci.getValue().equals(val.get(0).toString())){
                    isClear = false;
                    break;
                }
            }
            if(isClear) {
                val.clear();
                if( comboItems.size() >0) {
                    val.add(comboItems.get(0).getValue());
                } else {
                    val.add("");
                }
            }
        }
    }

    /**
     * Fills the org combo with viewable accounting orgs and sets its default: the "org" custom
     * param from the opener, or, when that is blank or "0", the current org if it is listed and
     * the first item otherwise. The default is stored under "initorg". The book-type combo is then
     * built from the org ids and defaults to its first item, stored under "initbt".
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        final IListView listView = (IListView) this.getView();
        final String billFormId = listView.getBillFormId();
        List<Long> orgIds = GLUtil.getCustomFilterIds(getView(), "org.id");
        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        //获取自定义参数Map
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        Iterator<FilterColumn> iterator = listFilterColumns.iterator();
        while (iterator.hasNext()) {
            CommonFilterColumn commFilter = (CommonFilterColumn) iterator.next();
            String fieldName = commFilter.getFieldName();
            if (fieldName.startsWith("org.")) {
                List<ComboItem> comboItems = AccSysUtil
                        .getAcctOrgComboItem(billFormId, false, PermissonType.VIEW);
                commFilter.setComboItems(comboItems);
                String orgFilterObjId = (String) paramMap.get("org");
                if (StringUtils.isBlank(orgFilterObjId) || "0".equals(orgFilterObjId)) {
                    if (null != comboItems && comboItems.size() > 0) {
                        String defaultOrgid = getDefaultId(comboItems);
                        commFilter.setDefaultValue(defaultOrgid);
                        getPageCache().put("initorg", defaultOrgid);
                    }
                } else {
                    commFilter.setDefaultValue(orgFilterObjId);
                    getPageCache().put("initorg", orgFilterObjId);
                }
                // On first initialisation, or when no org is picked, the org ids are taken from
                // this column's default values. Columns are visited in list order, so only a
                // book-type column after the org column sees these ids.
                if( StringUtils.isBlank(getPageCache().get(IS_FIRST)) || orgIds == null ) {
                	 List<Object> defaultValue = commFilter.getDefaultValues();
                     // Each default value must be a numeric id string for parseLong to succeed.
                     orgIds = defaultValue.stream().mapToLong(v -> Long.parseLong(v.toString())).boxed().collect(Collectors.toList());
                }
            } else if (fieldName.startsWith(getBookTypeField())) {
                List<ComboItem> comboItems = null;
                if( orgIds != null && !orgIds.isEmpty()){
                	comboItems = AccSysUtil.getBookTypeCombo(orgIds);
                	commFilter.setComboItems(comboItems);
                } else {
                	// Without any org ids the combo items already on the column are kept; an empty
                	// list gives a null book-type default.
                	comboItems = commFilter.getComboItems();
                }
                String defBookType = comboItems.isEmpty() ? null :comboItems.get(0).getValue();
                commFilter.setDefaultValue(defBookType);
                getPageCache().put("initbt", defBookType);
            }
        }
        // The flag is written only once, so later inits keep the org ids that are already in the
        // custom filter.
        if( getPageCache().get(IS_FIRST) == null) {
            getPageCache().put(IS_FIRST, "false");
        }

    }

    /**
     * Returns the current org's id if any non-null, non-empty item carries it, otherwise the first
     * item's value. Example: for items "100" and "200", a current org of 200 gives "200" and a
     * current org of 300 gives "100". The caller checks that items is non-empty.
     */
    private String getDefaultId( List<ComboItem> items) {
        Long currOrgId = RequestContext.get().getOrgId();
        for (int i = 0; i < items.size(); i++) {
            if( null != items.get(i) && items.get(i).getValue().length() != 0) {
                Long nextId = Long.valueOf(items.get(i).getValue());
                if (nextId.longValue() == currOrgId.longValue()) {
                    return currOrgId.toString();
                }
            }
        }
        String defaultStr = items.get(0).getValue();
        return defaultStr;
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        //记录列表选中的id值传入到自定义参数当中
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();

        // The HashSet drops duplicate keys and does not keep selection order; afterDoOperation
        // later reads the stored "selectIds" for createvoucher.
        HashSet<Object> dataEntity = new HashSet<>();
        for (ListSelectedRow data : listSelectedData) {
            dataEntity.add(Long.valueOf(data.getPrimaryKeyValue().toString()));
        }
        Object[] ids = dataEntity.toArray();
        this.getView().getFormShowParameter().getCustomParams().put("selectIds",ids);

        // Both generate operations are blocked when any selected scheme's books have a historical
        // opened period. A single scheme opens the period list and continues in closedCallBack
        // under the action id chosen here, using the "-asyc" id for createvoucher. Several schemes
        // only show a tip, because one period cannot be picked for all of them.
        AbstractOperate op = (AbstractOperate) args.getSource();
        if ("glcreatevoucher".equals(op.getOperateKey()) || "createvoucher".equals(op.getOperateKey())) {
        	String actionId = "openedperiod-closecallback";
        	if ("createvoucher".equals(op.getOperateKey())) {
        		actionId = "openedperiod-closecallback-asyc";
			}

            IListView listView = (IListView) this.getView();
            String billFormId = listView.getBillFormId();
            Object[] pkValues = args.getListSelectedData().getPrimaryKeyValues();

            Set<Long> openedPeriods = FPFormUtil.getGeneratePeriodByFinalProcessScheme(billFormId, pkValues);
            if(openedPeriods.size() > 0){
                if(pkValues.length == 1){
                    FPFormUtil.showOpenedPeriodListOnFinalProcessView(listView, openedPeriods, new CloseCallBack(this, actionId));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选择多个方案对应的账簿中有历史打开期间，请重新单独选择生成凭证。", "AbstractFinalProcessList_0", "fi-gl-formplugin"));
                }
                args.setCancel(Boolean.TRUE);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // The two period-picker action ids differ only in whether generation runs synchronously or
        // through the asynchronous helper.
        String actionId = closedCallBackEvent.getActionId();
        if ("openedperiod-closecallback".equals(actionId) || "openedperiod-closecallback-asyc".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Any other return value, such as the picker closing with no selection object, does
            // nothing.
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection)returnData;
                Object[] periodIds = selectedRowCollection.getPrimaryKeyValues();

                IListView listView = (IListView)this.getView();
                Object[] schemePkValues = listView.getSelectedRows().getPrimaryKeyValues();

                // Only the first picked period is used. Example: picked ids [123, 456] give 123,
                // and no picked row gives 0.
                Long openedPeriod = periodIds.length > 0 ? Long.parseLong(periodIds[0].toString()) : 0L;
                if ("openedperiod-closecallback".equals(actionId)) {
                	FPFormUtil.doGenerateVoucherWithSpecifiedPeriod(listView, listView.getBillFormId(), schemePkValues, openedPeriod);
                }else if("openedperiod-closecallback-asyc".equals(actionId)){
                	FPFormUtil.doGenerateVoucherWithSpecifiedPeriodAsync(this,schemePkValues,openedPeriod);
                }
            }
        } else if ("createvoucher".equals(actionId)) {
        	// The progress form returns string values: "success", "message", "ismerge" and
        	// "FinalProcessingVouchers".
        	Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
        	if (null == returnData) {
				return;
			}
        	// Boolean.valueOf gives false for null and for anything other than "true" in any case,
        	// so a missing flag is treated as failure.
        	Boolean success = Boolean.valueOf(returnData.get("success"));
        	String message = returnData.get("message");
			String isMerge = returnData.get("ismerge");
            if(success){
            	getView().showSuccessNotification(message);
            	OperateOption operateOption = OperateOption.create();
            	String finalProcessingVouchers = returnData.get("FinalProcessingVouchers");
            	operateOption.setVariableValue("FinalProcessingVouchers", finalProcessingVouchers);
            	FPFormUtil.queryVcouherAfterDoGenVchOp(this.getView(), operateOption);
			} else {
				// A failure with an empty message returns before the list refresh below.
				if (StringUtils.isEmpty(message)) {
					return;
				}
				// The message is deserialised and may hold either an OperationResult, shown with a
				// generate or merge-generate title, or a plain error string; any other type shows
				// nothing.
				Object object = GLUtil.fromSerializedString(message);
				if (object instanceof OperationResult) {
					OperationResult operationResult = (OperationResult) object;
					String opName = ResManager.loadKDString("生成凭证", "AbstractFinalProcessList_1",
							"fi-gl-formplugin");
					if ("true".equalsIgnoreCase(isMerge)) {
						opName = ResManager.loadKDString("合并生成凭证", "AbstractFinalProcessList_2",
								"fi-gl-formplugin");
					}
					this.getView().showOperationResult(operationResult, opName);
				} else if (object instanceof String) {
					String errorMsg = (String) object;
					this.getView().showErrorNotification(errorMsg);
				}

			}
            ((IListView)getView()).refresh();
        } else if("voucherback".equals(actionId)) {
        	this.getView().invokeOperation("refresh");
        }
    }

    /**
     * The entity name is read before super runs. Only successful operations trigger a follow-up,
     * and the list is refreshed after every operation, whatever the result.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        IListView listView = (IListView) this.getView();
        String entityName = listView.getBillFormId();
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();

        if ("glcreatevoucher".equalsIgnoreCase(operateKey) && args.getOperationResult().isSuccess()) {
           FPFormUtil.queryVcouherAfterDoGenVchOp(listView, args);
        } else if ("queryvoucher".equalsIgnoreCase(operateKey) && args.getOperationResult().isSuccess()) {
            FPFormUtil.queryVcouher(listView);
        } else if ("mergevoucher".equalsIgnoreCase(operateKey) && args.getOperationResult().isSuccess()){
            FPFormUtil.doGenerateVoucherWithMergeVoucher(listView ,entityName, args.getOperationResult().getSuccessPkIds().toArray());
        } else if ("createvoucher".equalsIgnoreCase(operateKey) && args.getOperationResult().isSuccess()) {
    		Object selectIds = this.getView().getFormShowParameter().getCustomParams().get("selectIds");
    		// createvoucher itself only starts the modal progress form with the ids captured in
    		// beforeDoOperation; the result arrives later in closedCallBack under "createvoucher".
    		if (StringUtils.isNotBlank(selectIds)) {
    			FormShowParameter parame  = new FormShowParameter();
    			parame.setFormId("gl_createvoucherprogress");
    			parame.getOpenStyle().setShowType(ShowType.Modal);
    			parame.setCustomParam("selectIds", selectIds);
    			parame.setCustomParam("fp_entity", entityName);
    			parame.setCloseCallBack(new CloseCallBack(this,"createvoucher"));
    			this.getView().showForm(parame);
			}
		} else if ("mergevoucherasyn".equalsIgnoreCase(operateKey) && args.getOperationResult().isSuccess()){
			FPFormUtil.doGenerateVoucherWithMergeVoucherAsync(this,args.getOperationResult().getSuccessPkIds().toArray());
        }
        listView.refresh();
    }


    /**
     * 只有新增情况下，默认从过滤条件中添加核算维度分录默认值。
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // The org and book-type custom params are copied into the bill whatever its status; only
        // the assist-dimension defaults depend on ADDNEW.
        PeriodEndingSolveUtil.setCustomParamsToBill(e, this.getView(), this.getOrgKey());
        PeriodEndingSolveUtil.setCustomParamsToBill(e, this.getView(), this.getBookTypeKey());
        if(BillOperationStatus.ADDNEW == e.getParameter().getBillStatus()) {
            PeriodEndingSolveUtil.setComAssistFilterToBill(e, this.getView());
        }
    }

    @Override
    public void billClosedCallBack(final BillClosedCallBackEvent e) {
        super.billClosedCallBack(e);
    }

    /**
     * Org key is the first item of the pair FieldConfig gives for the list model's entity id;
     * getBookTypeKey below takes the second item of the same pair.
     */
    protected String getOrgKey()
    {
    	return FieldConfig.getOrgAndBookTypeFieldKey(((ListView) this.getView()).getListModel().getEntityId()).item1;
    }

    protected String getBookTypeKey()
    {
    	return FieldConfig.getOrgAndBookTypeFieldKey(((ListView) this.getView()).getListModel().getEntityId()).item2;
    }
}
