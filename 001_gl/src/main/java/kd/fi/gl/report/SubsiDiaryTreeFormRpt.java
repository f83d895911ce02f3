/*
 * Drives a subsidiary-ledger style report form with a left tree grid of accounting-dimension
 * values and a right report list of ledger rows. On query, verifyQuery validates the filter and
 * custom sort, createTreeEntryField maps each selected dimension row onto a column of the left
 * grid, and createData caches the column-to-flex-field map (keyMap) and query options (paramMap)
 * in the page cache before refreshEntryValue fills the grid through SubsidiaryLeftQuery.
 * getRowEntityMap then turns the first row, or any clicked row, into a flex-field-to-values map
 * that is submitted to the report list. On later loads, getEntityType rebinds column types through
 * bindBaseData, and processRowData reshapes each report row. Page-cache keys keyMap, paramMap,
 * treename, firstHyperFormId and firstQuery carry state between these calls, so refresh, export,
 * print and row clicks depend on a prior successful query.
 */
package kd.fi.gl.report;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.AbstractReportModel;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.report.plugin.ReportViewPluginProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.model.JsonObjectAdapter;
import kd.fi.bd.util.TimerFactory;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.ShowBosPrintingProgress;
import kd.fi.gl.enums.SubsiDiarySortFieldEnum;
import kd.fi.gl.report.subsidiary.SubsidiaryLeftQuery;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.LeftTreeUtil;
import kd.fi.gl.util.ReportFieldSettingUtil;
import kd.fi.gl.util.SubsiDiaryHelper;
import kd.fi.gl.util.VoucherUtil;
import kd.fi.gl.vo.ReportFieldSettingVo;

public class SubsiDiaryTreeFormRpt extends AbstractReportFormPlugin implements RowClickEventListener, CellClickListener, ItemClickListener {

	private static final Log log = LogFactory.getLog(SubsiDiaryTreeFormRpt.class);
	/**
	 * Column keys of the custom sort entry: the field picked for sorting and its direction.
	 */
	private static final String SORTCOMBO = "sortcombo";
	private static final String FIELDCOMBO = "fieldcombo";
	private static final String CUSTOMSORTENTRY = "customsortentry";

    /**
     * Localized caption that replaces the ending original-currency column's title when the report
     * is in base currency.
     */
    private static LocaleString getTxtAmount() {
		return ResManager.getLocaleString("金额","SubsiDiaryTreeFormRpt_0", "fi-gl-formplugin");
    }

    /**
     * Quantity and price columns that setColumnVisible hides when the showqty filter is off.
     */
    private static final String[] list = new String[]{
    		"measureunit","debitqty","creditqty","endqty","debitprice","creditprice","endprice"
    };
    /**
     * Price columns that stay hidden when quantities are shown but the p_showprice system
     * parameter is off.
     */
    private static final String[] listShow = new String[]{"debitprice","creditprice","endprice"};
	/**
	 * Left tree grid that lists dimension values; entryKey below is the grid where the user picks
	 * dimensions.
	 */
	private static final String treeEntryKey = "treeentryentity";
	private static final String entryKey = "entryentity";
	private static final String flexField = "flexfield";
	private static final String SHOW_TYPE = "showtype";
	private static final String groupStandard = "groupstandard";
	/**
	 * Model key holding the group standard's id, which checkGroupStandard compares against zero.
	 */
	private static final String groupValue = "groupstandard_id";
	private static final String FIELD_NAME = "fieldname";
	private static final String treeName = "treename";
	/**
	 * Prefixes that, with a running index, form the left grid's preset columns, e.g. textfield0,
	 * basedata1, assistantdata0, one per text, basedata and assistant-data dimension.
	 */
	private static final String PREFIX_TXT = "textfield";
	private static final String PREFIX_BD = "basedata";
	private static final String PREFIX_AD = "assistantdata";
    @Override
    public void initialize() {
    	super.initialize();
        FilterGrid filterGrid = getControl("voucherfiltergridap");
        filterGrid.setEntityNumber("gl_voucher");
        setVoucherFilterFields(filterGrid);

		ReportList list = getControl("reportlistap");
		list.addHyperClickListener((event) -> {
			int rowIndex = this.getModel().getEntryCurrentRowIndex("reportlistap");
			IReportListModel reportModel = list.getReportModel();
			DynamicObject rowData = reportModel.getRowData(rowIndex);
			String voucherId = rowData.getString("voucherid");
			// Rows without a voucher carry a blank or "0" voucherid, so no voucher is opened for
			// them.
			if (StringUtils.isNotBlank(voucherId) && !voucherId.equals("0")) {
				// Passes the report's voucher ids so the opened voucher view can page through the
				// other vouchers of the list.
				this.viewVoucher(voucherId, VoucherUtil.getVoucherIdList(reportModel, "voucherid", rowIndex));
			}
		});
		addItemClickListeners("toolbarap");
	}

	/**
	 * Returns true only for a basedata-type dimension (valuetype "1") whose value source is
	 * customer, supplier or material; a null argument or any other value type gives false.
	 */
	public boolean isContainGroupAssist(DynamicObject fieldNameDyn){
		if (fieldNameDyn != null) {
			String valuetype = fieldNameDyn.getString("valuetype");
			if("1".equals(valuetype)) {
				DynamicObject valueSource  = fieldNameDyn.getDynamicObject("valuesource");
				return getGroupAssistKey().contains(valueSource.get("id"));
			}
		}
		return false;
	}

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);

        if (ReportUtils.checkIfDetailOutOfLimit(queryParam)) {
            this.getView().showTipNotification(ResManager.loadKDString("查询范围的凭证数据量超出限制，超出限制的凭证不计入小计，仅计入总合计，如需显示全部数据，请使用引出功能。", "SubsiDiaryTreeFormRpt_100", GLApp.instance.formpluginModule()));
        }

    }

    @Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid treeEntryGrid = getControl(treeEntryKey);
		treeEntryGrid.addRowClickListener(this);
		EntryGrid entryGrid = getControl(entryKey);
		entryGrid.addCellClickListener(this);
		addClickListeners(FIELD_NAME,groupStandard);
		addItemClickListeners("toolbarap");
	}

    /**
     * Limits the voucher filter grid to the fields configured for the subsidiary ledger report.
     */
    private void setVoucherFilterFields(FilterGrid filterGrid) {
        List<String> filterFileds = ReportFieldSettingUtil.getFilterFieldConfigs("gl_rpt_subsidiaryledger");
        filterGrid.setFilterFieldKeys(filterFileds);
    }

    public void viewVoucher(String id, List<Object> pkIds) {
		// The org comes from the filter model, so the hyperlink needs an org to be selected.
		long orgId = ((DynamicObject)this.getModel().getValue("org")).getLong("id");
		VoucherUtil.hyperVoucher(orgId, Long.parseLong(id), this.getView(), pkIds);
	}

	@Override
	public void afterCreateColumn(CreateColumnEvent event) {
		FilterInfo filter = event.getQueryParam().getFilter();
		String currency= filter.getString("currency");
		AccountBookInfo book = AccSysUtil.getBookFromAccSys(filter.getLong("org"), filter.getLong("booktype"));
		Long baseCurrency = book.getBaseCurrencyId();
		boolean isBaseCurrency = false;
		if(currency != null) {
			// Base-currency mode holds when the currency filter is the literal "basecurrency" or
			// the id of the book's base currency; e.g. currency "1" with base currency id 1 gives
			// true, and a null currency gives false.
			isBaseCurrency = "basecurrency".equals(currency) || currency.equals(baseCurrency.toString());
		}
		// The same flag controls both the currency columns and the original-currency columns.
		this.setColumnVisible(event.getColumns(), isBaseCurrency, isBaseCurrency, filter.getBoolean("showqty"));
	}
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if ("syncexportall".equals(itemKey)) {
			this.syncExportAll("all");
		} else if ("printview".equals(itemKey)) {
			this.printOperationNew("single");
		} else if ("barprint".equals(itemKey)) {
			this.printOperationNew("all");
		}else if ("refresh".equals(itemKey)) {
			// Refresh reuses the maps cached by createData, so it rebuilds the left tree with the
			// options of the last query and does not re-read the dimension entry.
			Map<String,String> keyMap = SerializationUtils.fromJsonString(this.getPageCache().get("keyMap"), Map.class);
			Map<String,Object> paramMap = SerializationUtils.fromJsonString(this.getPageCache().get("paramMap"), Map.class);
			this.refreshEntryValue(keyMap, paramMap);
			if (this.getModel().getEntryRowCount(treeEntryKey) > 0) {
				EntryGrid entryGrid = this.getControl(treeEntryKey);
				int[] rows = entryGrid.getSelectRows();
				// Keeps the first selected row, or falls back to row 0, and fires a row click so
				// the right list reloads for it.
				int row = rows.length > 0 ? rows[0] : 0;
				entryGrid.entryRowClick(row);
				entryGrid.selectRows(row);
			}
		}else if("removebtn".equals(itemKey)){
			//设置核算项目根据按钮显示条件
			this.setVisibleAssistEntry();
		} else if("multipleorgexportall".equals(itemKey)){
			String formId  =  this.getView().getFormShowParameter().getFormId();

			FormShowParameter param = new FormShowParameter();
			param.getOpenStyle().setShowType(ShowType.Modal);
			param.setFormId("gl_exportorg_setting");
			param.setCustomParam("formid",formId);
			// Sends the current org as a base64-serialized one-element list for the org export
			// settings form.
			param.setCustomParam("orgParam",SerializationUtils.serializeToBase64(Collections.singletonList(this.getView().getModel().getValue("org_id"))));
			this.getView().showForm(param);
		} else if ("setfield".equals(itemKey)) {
            // Changing the report's field settings needs this permission; without it an error
            // notification is shown and no form opens.
            if (!AccSysUtil.isPerm(this.getView().getEntityId(), "3+T3DWZJF6/L")) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“设置”权限，请联系管理员。",  "SubLedgerFormRpt_14", "fi-gl-formplugin"));
                return;
            }

            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("gl_report_field_seting");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("form_id", "gl_rpt_subsidiaryledger");
            this.getView().showForm(parameter);
        }
	}

	/**
	 * Records elapsed time for the left-tree query and build steps under the labels passed to
	 * time().
	 */
	private final TimerFactory.Timer timer = TimerFactory.getTimer(this.getClass());

	/**
	 * Rebuilds the left tree: keyMap keys become the grid columns to fill, and paramMap carries
	 * tree and drill options to SubsidiaryLeftQuery. The model stays in init mode from beginInit
	 * until createValue, or the empty-result branch, calls endInit.
	 */
	private void refreshEntryValue(Map<String,String> keyMap, Map<String,Object> paramMap) {
		TableValueSetter vs = new TableValueSetter();
		for (String key : keyMap.keySet()) {
			vs.addField(key);
		}

		AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();

		model.beginInit();
		model.deleteEntryData(treeEntryKey);
        String hyperFormId = this.getView().getFormShowParameter().getParentFormId();
        // 仅在首次从父报表下钻时处理
		if ("gl_rpt_accountbalance".equals(hyperFormId) && this.getPageCache().get("firstHyperFormId") == null) {
			paramMap.put("hyperFormId", hyperFormId);
			this.getPageCache().put("firstHyperFormId", "false");
			this.getQueryParam().getFilter().addFilterItem("firstHyperFormId",true);
		} else if ("gl_rpt_assistbalance".equals(hyperFormId) && this.getPageCache().get("firstHyperFormId") == null) {
            paramMap.put("hyperFormId", hyperFormId);
            this.getPageCache().put("firstHyperFormId", "false");
            this.getQueryParam().getFilter().addFilterItem("firstHyperFormId",true);
            // Filter items whose value is not a Set are left as they are.
            List<FilterItemInfo> flexFilterItems = this.getQueryParam().getFilter().getFlexFilterItems();
            // 所有的核算维度标识都需要取出来判断
            List<String> flexfields = flexFilterItems.stream().map(x -> x.getPropName()).collect(Collectors.toList());
            // 非手工录入类型的空值过滤项填写默认值0
            Map<String, String> flexFieldAndValueType = new HashMap(16);
            QFilter fflexs = new QFilter("flexfield", "in", flexfields);
            DataSet assistSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_asstacttype", "flexfield,number,valuesource,valuetype", fflexs.toArray(), null);
            for (Row row : assistSet) {
                flexFieldAndValueType.put(row.getString("flexfield"), row.getString("valuetype"));
            }
            for (FilterItemInfo flexFilterItem : flexFilterItems) {
                Object value = flexFilterItem.getValue();
                if (value instanceof Set) {
                    Set flexFilterItemValue = (Set) value;
                    if (flexFilterItemValue.isEmpty()) {
                        String valueType = flexFieldAndValueType.get(flexFilterItem.getPropName());
                        // Manual-entry dimensions (valuetype "3"), and dimensions not found in the
                        // dimension table, keep their empty set.
                        if (valueType == null || "3".equals(valueType)) {
                            continue;
                        }
                        flexFilterItemValue.add(0L);
                    }
                }
            }
        } else {
            this.getQueryParam().getFilter().addFilterItem("firstHyperFormId",false);
        }

		SubsidiaryLeftQuery leftQueryHelper = new SubsidiaryLeftQuery();
		// The data set is closed by try-with-resources on every path, including the early return.
		try (DataSet ds = leftQueryHelper.query(this.getQueryParam(), paramMap);) {
			timer.time("queryLeftHg");
			// With no data set the init mode is still closed and the grid redrawn, so the tree is
			// left empty and not half-built.
			if (ds == null) {
				model.endInit();
				this.getView().updateView(treeEntryKey);
				return;
			}
			List<String> dsList = GLUtil.getDataSetCols(ds);
			// With a group standard and a tree dimension, the plain treename column is replaced by
			// an expression chosen by display property. The local treeName here is the tree
			// dimension's flex field, and showType is the display property stored under that flex
			// field in createTreeEntryField.
			if (paramMap.get("standardId") != null && (keyMap.get(treeName) != null || paramMap.get(treeName) != null)) {
				dsList.removeIf(x -> x.equals(treeName));
				String treeName = (String) paramMap.get(SubsiDiaryTreeFormRpt.treeName);
				String showType = (String) paramMap.get(treeName);
				// E.g. "name" or "" selects the name, "number" shows treenumber aliased as
				// treename, and any other value shows "name,number" as treename.
				if ("name".equals(showType) || "".equals(showType)) {
					dsList.add("treename");
				} else if ("number".equals(showType)) {
					dsList.add("treenumber  " + "treename");
				} else {
					dsList.add("treename + ',' + treenumber  " + "treename");
				}
			}
			// treenumber is only an input to the expression above, so it is removed from the
			// selected columns in every case.
			dsList.removeIf(x -> x.equals("treenumber"));
			DataSet result = ds.select(dsList.toArray(new String[0]));
			// Without a tree dimension the rows are copied flat; otherwise the multi-tree builder
			// fills the grid and the nodes are collapsed to the requested level.
			if (keyMap.get(treeName) == null && paramMap.get(treeName) == null) {
				this.createValue(result, vs, model, keyMap);
				timer.time("create left entry2");
			} else {
				int level = 0;
				// A missing asstlevel keeps level 0, which leaves every node expanded.
				if (paramMap.get("asstlevel") != null) {
					level = (int) paramMap.get("asstlevel");
				}
				leftQueryHelper.createMulTreeValue(result, vs, model, keyMap, this.getView());
				collapseEntry(level);
				timer.time("create left entry");
			}
		} catch (Exception e) {
			// Query failures are logged and shown to the user and are not rethrown.
			log.error(e.getMessage());
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("左表查询报错！  异常信息：%s", "SubsiDiaryTreeFormRpt_10", "fi-gl-formplugin"), e.getMessage()));
		}
	}

    /**
     * 从科目获取未关联核算类型
     * @param linkFlexs 模型中已关联核算类型
     * @return Map（id,flex）
     */
    private Map<Long, String> nullFlexsByAcct(Set<Long> linkFlexs) {
        // With no account filter the id stays 0L; otherwise only the first selected account is
        // checked.
        long accountId = 0L;
        if (getQueryParam().getFilter().getDynamicObjectCollection("account") != null) {
            accountId = getQueryParam().getFilter().getDynamicObjectCollection("account").get(0).getLong("id");
        }
        QFilter filter = new QFilter("id", "=", accountId);
        // 所有核算类型
        Map<Long, String> idToFlexMap = new HashMap(8);
        DataSet flexsSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview",
                "checkitementry.asstactitem id, checkitementry.asstactitem.flexfield flex", new QFilter[]{filter}, null);
        for (Row row : flexsSet) {
            long id = row.getLong("id");
            // Check items already entered in the model are skipped, so only the account's
            // remaining dimensions are returned, keyed by dimension id with the flex field as
            // value.
            if (linkFlexs.contains(id)) {
                continue;
            }
            idToFlexMap.put(id, row.getString("flex"));
        }
        return idToFlexMap;
    }

    /**
     * Expands the whole tree, then collapses every group node whose level is at or below the
     * requested depth. E.g. level 2 collapses group nodes at levels 2 and 3, so nodes down to
     * level 2 stay visible and their children are hidden.
     */
    private void collapseEntry(int level){
		TreeEntryGrid entryGrid = (TreeEntryGrid)this.getControl(treeEntryKey);
		entryGrid.setCollapse(false);
		if(level > 0) {
			IDataModel model = this.getModel();
			int count = model.getEntryRowCount(treeEntryKey);
			Set<Integer> rows = new HashSet<>();
			for (int i = 0; i < count; i++) {
				Object levelObj = model.getValue("level",i);
				// Rows without a level value are skipped and stay expanded.
				if(StringUtils.isBlank(levelObj))continue;
				int elevel = Integer.parseInt(levelObj + "");
				if(elevel >= level &&  (boolean)model.getValue("isGroupNode",i)){
					rows.add(i);
				}
			}

			if(!rows.isEmpty()) {
				int[] row = new int[rows.size()];
				int index = 0;
				for (int i : rows) {
					row[index++] = i;
				}
				entryGrid.collapse(row);
			}
		}
	}

	/**
	 * Copies each data-set row into the table setter in the setter's field order: the treename
	 * column is read by its own name and every other column through keyMap, which maps a grid
	 * column to its flex-field column in the data set.
	 */
	private void createValue(DataSet ds, TableValueSetter vs, AbstractFormDataModel model, Map<String,String> keyMap) {
		Object[] obj = new Object[vs.getFields().size()];
		for (Row row : ds) {
			int i = 0;
			for (String field : vs.getFields()) {
				if(field.equals(treeName)){
					obj[i] = row.get(treeName);
				}else{
					obj[i] = row.get(keyMap.get(field));
				}
				i++;
			}
			vs.addRow(obj);
		}
		int count = vs.getCount();
		// A single left row needs no navigation, so the group panel is collapsed; with zero or
		// several rows it is expanded.
		if(1 == count){
			SplitContainer splitContainer = getView().getControl("splitcontainerap");
			splitContainer.setCollapse("grouppanelap", true);
		}else{
			SplitContainer splitContainer =  getView().getControl("splitcontainerap");
			splitContainer.setCollapse("grouppanelap", false);
		}
		model.batchCreateNewEntryRow(treeEntryKey, vs);
		// Closes the init mode opened by refreshEntryValue before the grid is redrawn.
		model.endInit();
		this.getView().updateView(treeEntryKey);
	}


    /**
     * 同步引出所有
     */
    private void syncExportAll(String flagKey) {
        // Export needs this permission for the current org; without it only a tip is shown.
        long orgId = (long) this.getModel().getValue("org_id");
        if (!GLUtil.hasPermission("0YH1MN9OTQ4J", orgId, this.getView().getEntityId())) {
            this.getView().showTipNotification(ResManager.loadKDString("请分配引出权限。",  "SubsiDiaryTreeFormRpt_1", "fi-gl-formplugin"));
            return;
        }

        IDataModel model = this.getModel();
        ReportQueryParam queryParam = this.getQueryParam();
        queryParam.getFilter().addFilterItem("exportexcel", flagKey);
        List<FilterItemInfo> filterItems = queryParam.getFilter().getFilterItems("exportexcel");
        // The exportexcel filter item tells the query which export mode is running; this block
        // rebuilds it as an "=" item with flagKey.
        if (Objects.isNull(filterItems)) {
            queryParam.getFilter().addFilterItem("exportexcel", flagKey, "=");
        } else {
            // 先清空
            queryParam.getFilter().getFilterItems().removeIf(filterItemInfo -> "exportexcel".equals(filterItemInfo.getPropName()));
            filterItems.clear();
            queryParam.getFilter().addFilterItem("exportexcel", flagKey, "=");
        }

        TreeEntryGrid leftList = this.getControl(treeEntryKey);
        int leftIndex = leftList.getEntryState().getFocusRow();

        int count = model.getEntryRowCount(treeEntryKey);
        // With no focused row but a non-empty tree, the first row is exported.
        if (leftIndex == -1 && count > 0) {
            leftIndex = 0;
        }

        DynamicObject obj = null;
        if (leftIndex > -1) {
            obj = model.getEntryRowEntity(treeEntryKey, leftIndex);
        }
        if (obj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("数据为空，不能引出。",  "SubsiDiaryTreeFormRpt_2", "fi-gl-formplugin"));
            return;
        }

        // The selected tree row becomes the flex-field filter map that the export form passes on
        // together with the serialized query parameters.
        Map<String, Set<Object>> param = this.getRowEntityMap(obj);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("gl_reportexportall");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        showParameter.getCustomParams().put("entitynumber", getView().getEntityId());
        showParameter.getCustomParams().put("entityname", getView().getFormShowParameter().getFormConfig().getCaption().toString());
        showParameter.getCustomParams().put("selectobj", SerializationUtils.serializeToBase64(param));
        showParameter.getCustomParams().put("queryparam", SerializationUtils.serializeToBase64(queryParam));
        getView().showForm(showParameter);
    }

    /**
     * Prints the subsidiary ledger: checks the print permission, runs the report for the chosen
     * left row, requires a default template and at least one row, then opens the printing progress
     * form.
     */
    private void printOperationNew(String allFlag) {
        if (!AccSysUtil.isPerm(this.getView().getEntityId(), "4730fc9e000000ac")) {
            this.getView().showTipNotification(ResManager.loadKDString("请分配打印权限。",  "SubsiDiaryTreeFormRpt_3", "fi-gl-formplugin"));
            return;
        }
        ReportView rptFormView = (ReportView) this.getExportAllView(allFlag);
        if (rptFormView == null) {
            return;
        }
        String formId = "gl_rpt_subsidiaryledger";
        Object defaultTemplateId = ReportPrintHelper.getDefaultTemplateId(formId);
        if (ObjectUtils.isEmpty(defaultTemplateId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请设置打印模板。",  "SubsiDiaryTreeFormRpt_4", "fi-gl-formplugin"));
            return;
        }
        ReportListModel listModel = (ReportListModel) rptFormView.getReportList().getReportModel();
        int rowCount = listModel.getRowCount();
        if (rowCount == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("没有需要打印的数据。",  "SubsiDiaryTreeFormRpt_6", "fi-gl-formplugin"));
            return;
        }
        String pageId = rptFormView.getPageId();
        // The report list model's page id is passed on so the printing job reads that list's
        // cached data.
        JSONObject extParam = JsonObjectAdapter.getEmpty().registerContext("pageID", listModel.getPageId()).getSource();
        ShowBosPrintingProgress.showProgressFormV2(rowCount, formId, pageId, defaultTemplateId, "", this.getView(), extParam, null);
    }

    /**
     * Runs the report for the focused left row, or row 0 when none is focused, and returns the
     * report list's view; returns null after a tip when the tree has no rows.
     */
    public IFormView getExportAllView(String flag) {
        ReportQueryParam queryParam = this.getQueryParam();
        FilterInfo filter = queryParam.getFilter();
        // Same exportexcel reset as in syncExportAll, so the query carries the requested flag with
        // "=".
        List<FilterItemInfo> filterItems = filter.getFilterItems("exportexcel");
        if (Objects.isNull(filterItems)) {
            filter.addFilterItem("exportexcel", flag, "=");
        } else {
            // 先清空
            filterItems.clear();
            queryParam.getFilter().getFilterItems().removeIf(filterItemInfo -> "exportexcel".equals(filterItemInfo.getPropName()));
            filter.addFilterItem("exportexcel", flag, "=");
        }

        IDataModel model = this.getModel();
        TreeEntryGrid leftList = this.getControl(treeEntryKey);
        int leftIndex = leftList.getEntryState().getFocusRow();

        int count = model.getEntryRowCount(treeEntryKey);
        if (leftIndex == -1 && count > 0) {
            leftIndex = 0;
        }

        DynamicObject obj = null;
        if (leftIndex > -1) {
            obj = model.getEntryRowEntity(treeEntryKey, leftIndex);
            Map<String, Set<Object>> param = this.getRowEntityMap(obj);
            ReportList list = this.getControl("reportlistap");
            IReportCache reportCache = ReportCacheManager.getInstance().getCache();
            // The query parameter is cached under this page id and the report model is tied to the
            // same id before the asynchronous task is submitted.
            reportCache.setReportQueryParam(this.getView().getPageId(), queryParam);
            AbstractReportModel reportModel = (AbstractReportModel) list.getReportModel();
            reportModel.setPageId(this.getView().getPageId());
            list.setAsynQuery(true);
            list.submitTask(queryParam, param);
            return list.getView();
        }

        this.getView().showTipNotification(ResManager.loadKDString("没有需要打印的数据。",  "SubsiDiaryTreeFormRpt_6", "fi-gl-formplugin"));
        return null;
    }

	/**
	 * Walks the columns recursively through column groups and applies the first matching rule per
	 * column. E.g. in base currency with showQty false: currencycolumn and debitfor are hidden,
	 * endlocal is captioned as amount, and debitqty is hidden.
	 */
	private void setColumnVisible(List<AbstractReportColumn> columns, boolean showCurrencyColumn, boolean isBaseCurrency, boolean showQty){
		long orgId = (long) this.getModel().getValue("org_id");
		Boolean showPrice = (Boolean) GLUtil.getSystemParam("p_showprice",orgId);
		// A missing p_showprice parameter counts as off.
		if(showPrice == null){
			showPrice = false;
		}
		for (AbstractReportColumn column : columns) {
			if (column instanceof ReportColumn) {
                ReportColumn col = (ReportColumn) column;
                String key = col.getFieldKey();
				// Currency and local-rate columns are hidden exactly when showCurrencyColumn is
				// true.
				if ("currencycolumn".equals(key) || "localrate".equals(key)) {
					col.setHide(showCurrencyColumn);
                } else {
					if (isBaseCurrency && key.endsWith("for")) {
                        col.setHide(isBaseCurrency);
                    } else if (isBaseCurrency && key.equals("endfor")) {
                        col.setCaption(getTxtAmount());
					} else if ("endlocal".equals(key) && showCurrencyColumn) {
						column.setCaption(ResManager.getLocaleString("金额","SubsiDiaryTreeFormRpt_0", "fi-gl-formplugin"));
					} else {
						if(!showQty){
							if(Arrays.asList(list).contains(key))
							 col.setHide(!showQty);
						}else{
							// With quantities shown, prices appear only when p_showprice is on.
							if(showQty && !showPrice){
								if(Arrays.asList(listShow).contains(key)){
								col.setHide(!showPrice);}
							}

						}
					}
				}
			} else if (column instanceof ReportColumnGroup){
				ReportColumnGroup colGroup = (ReportColumnGroup) column;
				this.setColumnVisible(colGroup.getChildren(), showCurrencyColumn, isBaseCurrency, showQty);
			}
		}
	}

    /**
     * Maps each selected dimension row to a left-grid column and builds keyMap and paramMap before
     * loading the tree. E.g. a customer dimension with showtype "1" followed by a manual dimension
     * gives basedata0 and textfield0, each mapped to its dimension's flex field.
     */
    private void createTreeEntryField() {
        MainEntityType type = this.getModel().getDataEntityType();
        DynamicProperty pro = type.getProperty(treeEntryKey);
        EntryProp entry = (EntryProp) pro;
        TreeEntryGrid grid =  this.getControl(treeEntryKey);
        LeftTreeUtil.hideTreeEntryColumns(grid);
        IDataModel model = this.getModel();

        int baseDataIndex = 0;
        int textDataIndex = 0;
        int assistantDataIndex = 0;
        // Runs first so that, on a drill from the account balance report, the account's missing
        // dimensions are added as rows before the loop counts them.
        this.setNullFlex();
        int count = model.getEntryRowCount(entryKey);
        Map<String,String> keyMap = new HashMap<>();
        Map<String,Object> paramMap = new HashMap<>();
        for (int i = 0; i < count; i++) {
        	// Stops once the used preset columns reach the limit checked by LeftTreeUtil.
        	if(LeftTreeUtil.isOutOfIndex(this.getView(),baseDataIndex + assistantDataIndex ,textDataIndex)){
				break;
			}
            DynamicObject assisType = (DynamicObject) model.getValue(FIELD_NAME, i);
            if (assisType != null) {
                DynamicObject valuesource = null;
                String entityId = null;
                String valuetype = assisType.getString("valuetype");
				String displayProperty = "name";
				FlexProperty flexProp = FlexEntityMetaUtils.getFlexProperty(assisType.getString("flexfield"));
				if (flexProp != null) {
					displayProperty = flexProp.getDisplayStyle().getDisplayProperty().toString();
				}
                IClientViewProxy service = this.getView().getService(IClientViewProxy.class);
                if ("1".equals(valuetype)) {
                    valuesource = assisType.getDynamicObject("valuesource");
                    // A basedata dimension without a value source gets no column.
                    if (valuesource == null)
                        continue;
                    entityId = valuesource.getString("id");
                } else if ("2".equals(valuetype)) {
                    valuesource = assisType.getDynamicObject("assistanttype");
                    entityId = "bos_assistantdata_detail";
                }
                // Showtype "3" carries the level depth used later by collapseEntry.
                if("3".equals(model.getValue(SHOW_TYPE,i))){
                	paramMap.put("asstlevel", model.getValue("asstlevel",i));
				}
                // Customer, supplier and material dimensions shown in any mode other than "1" use
                // the shared treename column and the selected group standard instead of a typed
                // column.
                if(!"1".equals(model.getValue(SHOW_TYPE,i)) && getGroupAssistKey().contains(entityId)) {
                	LeftTreeUtil.gridSetHVL(grid, "treename", assisType.getString("name"), true);
                	keyMap.put(treeName, assisType.getString(flexField));
                	paramMap.put("showType", model.getValue(SHOW_TYPE,i));
                	paramMap.put("entityId", entityId);
                	paramMap.put("treeAlias", assisType.getString(flexField));
                	paramMap.put("standardId", model.getValue(groupValue,i));
                	paramMap.put(treeName, assisType.getString(flexField));
                	// The display property is stored under the dimension's flex field, where
                	// refreshEntryValue reads it to build the treename expression.
                	paramMap.put(assisType.getString(flexField), displayProperty);
                }else {
                	// Other dimensions with a non-"1" showtype are shown as a tree without a group
                	// standard; the page-cache treename entry tells getRowEntityMap which column
                	// holds the tree.
                	if(!"1".equals(model.getValue(SHOW_TYPE,i))){
                		this.getPageCache().put(treeName, assisType.getString(flexField));
                		paramMap.put("showType", model.getValue(SHOW_TYPE,i));   
                    	paramMap.put("entityId", entityId);
                    	paramMap.put("treeAlias", assisType.getString(flexField));
                    	paramMap.put(treeName, assisType.getString(flexField));
                	}
                	if ("3".equals(valuetype)) {
                		LeftTreeUtil.gridSetHVL(grid, PREFIX_TXT + textDataIndex, assisType.getString("name"), true);
                		keyMap.put(PREFIX_TXT + textDataIndex,assisType.getString(flexField));
                		textDataIndex++;
                    } else if ("1".equals(valuetype)) {
						// The column editor's display property and the property's base entity are
						// both retargeted to the dimension's entity, so the preset column can show
						// that entity's values.
						service.invokeControlMethod(treeEntryKey, "setColEditorProp", PREFIX_BD + baseDataIndex, "dsp",
								displayProperty);
						BasedataProp prop = (BasedataProp) entry.getDynamicCollectionItemPropertyType()
								.getProperty(PREFIX_BD + baseDataIndex);
						prop.setBaseEntityId(entityId);
						prop.setComplexType(EntityMetadataCache.getDataEntityType(entityId));
						LeftTreeUtil.gridSetHVL(grid, PREFIX_BD + baseDataIndex, assisType.getString("name"), true);
						keyMap.put(PREFIX_BD + baseDataIndex,assisType.getString(flexField));
						baseDataIndex++;
					} else if ("2".equals(valuetype)) {
						service.invokeControlMethod(treeEntryKey, "setColEditorProp", PREFIX_AD + assistantDataIndex,
								"dsp", displayProperty);
						AssistantProp prop = (AssistantProp) entry.getDynamicCollectionItemPropertyType()
								.getProperty(PREFIX_AD + assistantDataIndex);
						// A null property means the preset assistant-data columns are used up; a
						// 4000 ms tip is shown and the index is not advanced, so that dimension
						// gets no column.
						if (prop == null) {
							this.getView().showTipNotification(ResManager.loadKDString(
									"辅助资料类型核算维度默认不能超过5个，可能出现数据显示问题，建议扩展增加预置辅助资料列个数。", "SubsiDiaryTreeFormRpt_14",
									"fi-gl-formplugin"), 4000);
						} else if (valuesource != null) {
							prop.setAsstTypeId(String.valueOf(valuesource.getPkValue()));
							prop.setBaseEntityId(entityId);
							LeftTreeUtil.gridSetHVL(grid, PREFIX_AD + assistantDataIndex, assisType.getString("name"), true);
							keyMap.put(PREFIX_AD + assistantDataIndex, assisType.getString(flexField));
							assistantDataIndex++;
						}
					}
				}
            }
        }
        this.createData(keyMap,paramMap);
    }

	/**
	 * In tree mode, adds the structural columns id, pid, isGroupNode and level to keyMap so the
	 * grid receives the parent links; both maps are cached for refresh, export and row clicks.
	 */
	private void createData(Map<String, String> keyMap,Map<String,Object> paramMap) {
		if(keyMap.get(treeName) != null || this.getPageCache().get(treeName) != null){
			keyMap.put("id", "id");
			keyMap.put("pid", "pid");
			keyMap.put("isGroupNode", "isgroupnode");
			keyMap.put("level", "level");
		}
		this.getPageCache().put("paramMap", SerializationUtils.toJsonString(paramMap));
		this.getPageCache().put("keyMap", SerializationUtils.toJsonString(keyMap));
		this.refreshEntryValue(keyMap, paramMap);
	}
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		if (queryParam != null && queryParam.getFilter() != null) {
			FilterInfo filterInfo = queryParam.getFilter();
			// At least one dimension filter item is required.
			if(filterInfo.getFlexFilterItems() == null || filterInfo.getFlexFilterItems().size() == 0){
				this.getView()
						.showTipNotification(ResManager.loadKDString("核算项目类型不能为空！", "SubsiDiaryTreeFormRpt_10", "fi-gl-formplugin"));
				return false;
			}

			// 自定义排序校验
			Set<String> voucherFields = SubsiDiarySortFieldEnum.getAllSortFieldNumbers();
			// Valid sort fields are the enum's sort fields plus every field of the voucher entity.
			voucherFields.addAll(MetadataServiceHelper.getDataEntityType("gl_voucher").getAllFields().keySet());
			DynamicObjectCollection sortEntry = this.getModel().getEntryEntity(CUSTOMSORTENTRY);
			Set<String> fieldSet=new HashSet<>();
			if (Objects.nonNull(sortEntry)) {
				for (DynamicObject sortRow : sortEntry) {
					String fieldName = sortRow.getString(FIELDCOMBO);
					// A sort field repeated in the custom sort entry fails validation.
					if(!fieldSet.add(fieldName)){
						this.getView().showTipNotification(ResManager.loadKDString("自定义排序字段不能重复。", "SubsiDiaryTreeFormRpt_11", "fi-gl-formplugin"));
						return false;
					}
					if(!fieldSet.add(fieldName)) {
						// Drops the eight-character prefix, e.g. "entries.debitlocal" becomes
						// "debitlocal", before the lookup.
						if (fieldName.startsWith("entries")) {
							fieldName = fieldName.substring(8);
						}
						if (!voucherFields.contains(fieldName)) {
							this.getView().showTipNotification(ResManager.loadKDString("凭证无此字段，请修改自定义排序字段。", "SubsiDiaryTreeFormRpt_15", "fi-gl-formplugin"));
							return false;
						}
					}
				}
			}
			for (DynamicObject sortRow : sortEntry) {
				// Each sort row is passed to the query as a filter item named "sort" plus the
				// field, valued with the sort direction.
				filterInfo.addFilterItem("sort" + sortRow.getString(FIELDCOMBO), sortRow.getString(SORTCOMBO));
			}
			// Clears the tree state of the previous query so createTreeEntryField rebuilds it from
			// the current dimension rows.
			this.getPageCache().remove(treeName);
			this.getPageCache().remove("paramMap");
			this.getPageCache().remove("keyMap");
			// When custom sort rows are stored in the other-entry filter, this returns true and
			// the framework runs the query without rebuilding the left tree.
			if (filterInfo.getOtherEntryFilter().containsKey(CUSTOMSORTENTRY)) {
				return true;
			}
			this.createTreeEntryField();
			this.getFlexHandler().cacheShowType();
			IDataModel model = this.getModel();
			int count = model.getEntryRowCount(treeEntryKey);
			if (count > 0) {
				DynamicObject dyo = model.getEntryRowEntity(treeEntryKey, 0);
				if (dyo != null) {
					Map<String, Set<Object>> rowEntityMap = this.getRowEntityMap(dyo);
					if(!rowEntityMap.isEmpty()) {
						IReportCache reportCache = ReportCacheManager.getInstance().getCache();
						reportCache.setReportQueryParam(this.getView().getPageId(), this.getQueryParam());
						ReportList list = this.getControl("reportlistap");
						// Fires the before- and after-query events by hand because the list query
						// is submitted here, outside the framework's query flow.
						ReportViewPluginProxy viewProxy =  this.getView().getService(FormViewPluginProxy.class);
						viewProxy.fireBeforeQuery(queryParam);
						list.submitTask(queryParam, rowEntityMap);
						viewProxy.fireAfterQuery(queryParam);
						ReportFilter filter = this.getControl("reportfilterap");
						filter.setCollapse(true);
						IFormView view = this.getView();
						// Collapses the filter panel and shows the split container and toolbar
						// once results exist.
						view.setVisible(true, "splitcontainerap","toolbarap");
						this.setVisibleAssistEntry();
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		super.getEntityType(e);
		MainEntityType type;
		try {
			type = e.getNewEntityType() == null ? (MainEntityType) e.getOriginalEntityType().clone() : e.getNewEntityType();
		} catch (CloneNotSupportedException ex) {
			// A clone failure is rethrown as a system-error business exception.
			throw new KDBizException(ex, BosErrorCode.systemError);
		}
		this.getFlexHandler().setRefreshTag();
		String firstQuery = this.getPageCache().get("firstQuery");
		if("false".equals(firstQuery)){
			this.bindBaseData(type);
		}else{
			firstQuery = "false";
			this.getPageCache().put("firstQuery", firstQuery);
		}
		e.setNewEntityType(type);
	}


	/**
	 * Reapplies the column bindings of createTreeEntryField from the FlexHandler's cached
	 * dimensions and show types, in the same order and with the same index counters, so the same
	 * dimension lands on the same preset column. It sets types and captions but does not touch
	 * keyMap or paramMap.
	 */
	private void bindBaseData(MainEntityType type) {
		this.getQueryParam().getFilter();
		DynamicProperty pro = type.getProperty(treeEntryKey);
		EntryProp entry = (EntryProp) pro;
		TreeEntryGrid grid =  this.getControl(treeEntryKey);
		LeftTreeUtil.hideTreeEntryColumns(grid);

		int baseDataIndex = 0;
		int textDataIndex = 0;
		int assistantDataIndex = 0;
		FlexHandler flexHandler = this.getFlexHandler();
		for (int i = 0; i < flexHandler.getFlexSize(); i++) {
			if(LeftTreeUtil.isOutOfIndex(this.getView(),baseDataIndex + assistantDataIndex ,textDataIndex)){
				break;
			}
			FlexProperty flexProp = flexHandler.getFlexProperty(i);
			if (flexProp != null) {
				String entityId = null;
                String valuetype = flexProp.getValueType();
                String displayProperty = flexProp.getDisplayStyle().getDisplayProperty().toString();
                IClientViewProxy service = this.getView().getService(IClientViewProxy.class);
				String showType = flexHandler.getShowType(i);
                if ("1".equals(valuetype)) {
                    entityId = flexProp.getValueSource();
				} else if ("2".equals(valuetype)) {
					entityId = "bos_assistantdata_detail";
                }
                // Group dimensions only get the treename caption here; their tree data comes from
                // the cached paramMap.
                if(!"1".equals(showType) && getGroupAssistKey().contains(entityId)) {
                	LeftTreeUtil.gridSetHVL(grid, "treename", flexProp.getName().toString(),true);
                }else {
                	if(!"1".equals(showType)){
                		this.getPageCache().put(treeName, flexProp.getFlexField());
                	}
                	if ("3".equals(valuetype)) {
                		LeftTreeUtil.gridSetHVL(grid, PREFIX_TXT + textDataIndex, flexProp.getName().toString(), true);
                		textDataIndex++;
                	} else if ("1".equals(valuetype)) {
                		BasedataProp prop = (BasedataProp) entry.getDynamicCollectionItemPropertyType()
                				.getProperty(PREFIX_BD + baseDataIndex);
                		prop.setBaseEntityId(entityId);
                		prop.setComplexType(EntityMetadataCache.getDataEntityType(entityId));
                		service.invokeControlMethod(treeEntryKey, "setColEditorProp", PREFIX_BD + baseDataIndex, "dsp", displayProperty);
                		LeftTreeUtil.gridSetHVL(grid, PREFIX_BD + baseDataIndex, flexProp.getName().toString(), true);
                		baseDataIndex++;
                	} else if ("2".equals(valuetype)) {
                		service.invokeControlMethod(treeEntryKey, "setColEditorProp", PREFIX_AD + assistantDataIndex,
                				"dsp", displayProperty);
                		LeftTreeUtil.gridSetHVL(grid, PREFIX_AD + assistantDataIndex,
                				flexProp.getName().toString(), true);
                		assistantDataIndex++;
                	}
                }
			}
		}
	}

	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		long orgId = (long) this.getModel().getValue("org_id");
		// A missing showbyaccountdc parameter counts as off.
		Boolean isShowByAccountDC = (Boolean) GLUtil.getSystemParam("showbyaccountdc", orgId);
		if (isShowByAccountDC == null) {
			isShowByAccountDC = false;
		}

		boolean isExport = SubsiDiaryHelper.isExport(queryParam.getFilter());
		List<ReportFieldSettingVo> displayFields = ReportFieldSettingUtil.getDisplayFieldConfigList(this.getView().getEntityId());
		// 凭证数据
		Map<Long, DynamicObject> vchMap = ReportUtils.getVoucherInfo(displayFields, rowData);


		for (DynamicObject row : rowData) {
			String number = row.getString("accountnumber");
			if (StringUtils.isNotBlank(number)) {
				BigDecimal endlocal = row.getBigDecimal("endlocal");
				// A zero or missing ending local amount gets direction "0" and keeps its amounts.
				if (endlocal == null || GLUtil.isZero(endlocal)) {
					row.set("dc", "0");
				} else if (StringUtils.isNotBlank(row.getString("accountdc"))) {
					String dc = row.getString("accountdc");
					BigDecimal dcVal = new BigDecimal(dc);
					// Ending amounts are multiplied by the account direction. E.g. dc "1" with
					// endlocal -50 gives -50; with the parameter off, direction becomes -1 and
					// endlocal 50, while endqty is negated.
					BigDecimal endForVal = row.getBigDecimal("endfor").multiply(dcVal);
					BigDecimal endLocalVal = row.getBigDecimal("endlocal").multiply(dcVal);
					BigDecimal endQtyVal = row.getBigDecimal("endqty").multiply(dcVal);

					// 未按科目方向显示时，期末金额为负则反转方向并转为正
					if (!isShowByAccountDC && (endForVal.compareTo(BigDecimal.ZERO) < 0 || endLocalVal.compareTo(BigDecimal.ZERO) < 0)) {
						dcVal = dcVal.multiply(new BigDecimal("-1"));
						endForVal = endForVal.abs();
						endLocalVal = endLocalVal.abs();
						endQtyVal = endQtyVal.negate();
					}
					row.set("dc", dcVal.toString());
					row.set("endfor", endForVal);
					row.set("endlocal", endLocalVal);
					row.set("endqty", endQtyVal);
				}
			}

			// 非引出时，仅期初行显示科目
			if (!isExport && row.getInt("rowtype") != 1) {
				row.set("accountnumber", "");
				row.set("accountname", "");
			}

			Long fentryid = row.getLong("fentryid");
			// Voucher entry rows get each configured display field from the voucher data loaded
			// for the page, keyed by entry id.
			if (fentryid != 0L && displayFields != null && !displayFields.isEmpty()) {
				DynamicObject voucherObj = vchMap.get(fentryid);
				for (ReportFieldSettingVo vo: displayFields) {
					row.set(vo.getField(), voucherObj.get(vo.getFieldMark()));
				}
			}

		}

		this.setSummaryRowDesc(rowData);
	}

	/**
	 * Sets a localized description by row type: 1 opening balance, 3 period total, 4 year-to-date
	 * total and 5 period grand total; other row types keep their description.
	 */
	private void setSummaryRowDesc(DynamicObjectCollection rowData) {
		String s1 = ResManager.loadKDString("期初余额",  "SubsiDiaryTreeFormRpt_101", "fi-gl-formplugin");
		String s2 = ResManager.loadKDString("本期合计",  "SubsiDiaryTreeFormRpt_103", "fi-gl-formplugin");
		String s3 = ResManager.loadKDString("本年累计",  "SubsiDiaryTreeFormRpt_104", "fi-gl-formplugin");
		String s4 = ResManager.loadKDString("本期总合计",  "SubsiDiaryTreeFormRpt_105", "fi-gl-formplugin");
		for (DynamicObject row : rowData) {
			int rowType = row.getInt("rowtype");
			if (rowType == 1) {
				row.set("desc", s1);
			} else if (rowType == 3) {
				row.set("desc", s2);
			} else if (rowType == 4) {
				row.set("desc", s3);
			} else if (rowType == 5) {
				row.set("desc", s4);
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		this.setVisibleAssistEntry();
	}

	/**
	 * On the first drill from the account balance report, appends one dimension row for each of
	 * the account's check items not yet entered, and an empty "in" filter item for each.
	 */
	private void setNullFlex() {
        String hyperFormId = this.getView().getFormShowParameter().getParentFormId();
        // 仅在首次从科目余额表下钻时处理
        if ("gl_rpt_accountbalance".equals(hyperFormId) && this.getPageCache().get("firstHyperFormId") == null) {
            IDataModel model = this.getModel();
            DynamicObjectCollection coll = model.getEntryEntity("entryentity");
            // 模型：已录入的核算类型
            Set<Long> linkFlexs = new HashSet(8);
            for (DynamicObject row : coll) {
                DynamicObject fieldDyn = row.getDynamicObject("fieldname");
                linkFlexs.add(fieldDyn.getLong("id"));
            }
            // 科目：未录入的核算类型
            Map<Long, String> nullFlexMap = nullFlexsByAcct(linkFlexs);
            // When the account has no extra dimensions, returns without setting the flag.
            if (nullFlexMap.isEmpty()) {
                return;
            }
            // 创建模型行
            int[] newRows = model.batchCreateNewEntryRow("entryentity", nullFlexMap.size());
            int index = 0;
            // 查询参数：已录入核算类型
            List<FilterItemInfo> listFlexs = getQueryParam().getFilter().getFlexFilterItems();
            // 补充模型行
            for (Map.Entry<Long, String> entry: nullFlexMap.entrySet()) {
                long id = entry.getKey();
                String flex = entry.getValue();
                //模型
                model.setValue("fieldname", id, newRows[index]);
                // 查询参数
                listFlexs.add(new FilterItemInfo(flex, new HashSet(8), "in"));
                index++;
            }
            this.getPageCache().put("firstHyperFormId", "false");
        }
    }

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		IDataModel model = this.getModel();

		String propName = e.getProperty().getName();

		ChangeData data = e.getChangeSet()[0];
		Object newVal = data.getNewValue();
		if(SHOW_TYPE.equals(propName)) {
			//业务约束层面见只能选择某一类核算项目逐级查询
			if("2".equals(newVal) || "3".equals(newVal) )
			{
				int seq  = data.getRowIndex();
				if(this.checkShowType(seq)) {
					this.getView().showTipNotification(ResManager.loadKDString("只能选择一个核算维度为逐级或者指定显示方式。",  "SubsiDiaryTreeFormRpt_12", "fi-gl-formplugin"));
					model.setValue(SHOW_TYPE,data.getOldValue(),seq);
					return;
				}

				// Customer, supplier and material rows need a group standard before a tree
				// showtype; otherwise the row falls back to "1".
				if(this.checkGroupStandard(seq))
				{
					this.getView().showTipNotification(ResManager.loadKDString("请先选择分类标准。",  "SubsiDiaryTreeFormRpt_13", "fi-gl-formplugin"));
					model.setValue(SHOW_TYPE,"1",seq);
					return;
				}
				//多树带子表的时候，具有父子关系结构的基础资料、核算维度类型，只能按逐级显示
				if(this.checkIsParentOrGroup(seq))
				{
					   model.setValue(SHOW_TYPE,"1",seq);
					   getView().setEnable(false,seq,SHOW_TYPE);
					   return;
				}          			
			}

			//核算项目显示方式按钮也显示或者隐藏
			this.setVisibleAssistEntry();
		}else if(FIELD_NAME.equals(propName)){
			int seq  = data.getRowIndex();
			// A new dimension invalidates the old group standard, so it is cleared and then
			// refilled with the new entity's preset default.
			model.setValue(groupStandard, null,seq);

			this.setComboVal(seq);
			if(this.checkIsParentOrGroup(seq))
			{
				model.setValue(SHOW_TYPE,"1",seq);
				getView().setEnable(false,seq,SHOW_TYPE);
			}else {
				getView().setEnable(true,seq,SHOW_TYPE);
			}
			//核算项目显示方式按钮也显示或者隐藏
			this.setVisibleAssistEntry();
		}
	}

	/**
	 * Shows text input only when a manual dimension is picked, group standard only for customer,
	 * supplier or material sources, and the level field only when a row uses showtype "3".
	 */
	private void setVisibleAssistEntry() {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		int size = model.getEntryRowCount(entryKey);
		boolean isManualAssist = false;
		boolean isMulTree = false;
		boolean isLevel  = false;
		for(int i = 0; i < size; i++) {
			DynamicObject data = (DynamicObject)model.getValue(FIELD_NAME, i);
			if (data != null) {
				if("3".equals(data.getString("valuetype"))){
					isManualAssist = true;
					view.setEnable(true, i, "textinput");
				}else {
					String sourceNumber = data.getString("valuesource.number");
					// The check tests whether the source number occurs as a substring of the
					// listed entity numbers.
					if (null != sourceNumber && "bd_customer,bd_supplier,bd_material".contains(sourceNumber)) {
						isMulTree = true;
					}
				}
				if("3".equals(model.getValue(SHOW_TYPE, i))) {
					isLevel = true;
				}
			}                
		}
		view.setVisible(isManualAssist, "textinput");
		view.setVisible(isMulTree, groupStandard);
		view.setVisible(isLevel, "asstlevel");
	}
	
	/**
	 * True when the row is a basedata dimension from customer, supplier or material and its group
	 * standard id is zero or less; every other case gives false.
	 */
	private boolean checkGroupStandard(int i)
	{
		IDataModel model = this.getModel();		
		DynamicObject assisType = (DynamicObject) model.getValue(FIELD_NAME, i);
		
		if (assisType == null) {
            return false;
        }
        DynamicObject valuesource = null;
        String entityId = null;
        String valuetype = assisType.getString("valuetype");
        if ("1".equals(valuetype)) {
            valuesource = assisType.getDynamicObject("valuesource");
            if (valuesource == null) {
                return false;
            }
            entityId = valuesource.getString("id");
            if(getGroupAssistKey().contains(entityId) && (Long) model.getValue(groupValue,i) <= 0){
            	return true;
            }
		}
		return false;
	}
	/**
	 * Returns true when the row must use showtype "1": basedata without a value source, basedata
	 * that is neither a group entity, an org entity nor hierarchical, and any value type other
	 * than "1" or "2". Assistant-data rows ("2") return false.
	 */
	private boolean checkIsParentOrGroup(int i)
	{
		IDataModel model = this.getModel();
		
		DynamicObject assisType = (DynamicObject) model.getValue(FIELD_NAME, i);
		
		if (assisType == null) {
            return false;
        }
		DynamicObject valuesource = null;
        String entityId = null;
        String valuetype = assisType.getString("valuetype");
        if ("1".equals(valuetype)) {
            valuesource = assisType.getDynamicObject("valuesource");
            if (valuesource == null) {
                return true;
            }
            entityId = valuesource.getString("id");
            if(getGroupAssistKey().contains(entityId)){
            	return false;
            }
            if(specialGroupTree().contains(entityId)){
            	return false;
            }
            if(this.hasParent(entityId)){
            	return false;
            }
		}else if("2".equals(valuetype)){
			return false;
		}
		return true;
	}
	
	/**
	 * An entity counts as hierarchical only when parent, isleaf and level all exist and each has a
	 * non-blank alias.
	 */
	private boolean hasParent(String entityId) {
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
		DynamicProperty parent = mainEntityType.getProperty("parent");
		DynamicProperty isleaf = mainEntityType.getProperty("isleaf");
		DynamicProperty level = mainEntityType.getProperty("level");
		if(parent == null || StringUtils.isBlank(parent.getAlias()) || isleaf == null || StringUtils.isBlank(isleaf.getAlias())
				|| level == null || StringUtils.isBlank(level.getAlias())){
			return false;
		}
		return true;
	}

    /**
     * True when any row other than seq already uses showtype "2" or "3".
     */
    private Boolean checkShowType(int seq) {
        IDataModel model = this.getModel();
        int count = model.getEntryRowCount(entryKey);
        for (int i = 0; i < count; i++) {
            if (i == seq)
                continue;
            String showtype = (String) model.getValue(SHOW_TYPE, i);
            if ("2".equals(showtype) || "3".equals(showtype)) {
                return true;
            }
        }
        return false;
    }
	
	private List<String> getGroupAssistKey(){
		return Arrays.asList("bd_customer","bd_supplier","bd_material");
	}
	 @Override
	    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
	        super.filterContainerSearchClick(args);
	 }
	 private List<String> specialGroupTree(){
			return Arrays.asList("bos_adminorg","bos_org");
		}
	 
	 @Override
	public void entryRowClick(RowClickEvent evt) {
		 Control ce = (Control) evt.getSource();
		 String entryname = ce.getKey();
		 if(treeEntryKey.equals(entryname)) {
			int index = evt.getRow();
	        if(index < 0)
	        	index = 0;
	        DynamicObject dyo = this.getModel().getEntryRowEntity(treeEntryKey, index);
	        Map<String, Set<Object>> param = this.getRowEntityMap(dyo);
	        ReportList list = this.getControl("reportlistap");
			ReportQueryParam queryParam = this.getQueryParam();
			// Clears the export flag so an ordinary row click does not run the query in export
			// mode.
			queryParam.getFilter().addFilterItem("exportexcel", null);
			ReportViewPluginProxy viewProxy =  this.getView().getService(FormViewPluginProxy.class);
			viewProxy.fireBeforeQuery(queryParam);
	        list.submitTask(this.getQueryParam(), param);
			viewProxy.fireAfterQuery(queryParam);
	     }
	}
	 /**
	  * Builds the report filter map from a left-tree row: each keyMap column becomes its flex
	  * field mapped to the row's value or values. The structural columns id, pid, isGroupNode and
	  * level are skipped. Group nodes expand to all leaf values below them.
	  */
	 private Map<String, Set<Object>> getRowEntityMap(DynamicObject dyo) {
		 // Loads the row's referenced basedata before its _id fields are read.
		 BusinessDataServiceHelper.loadRefence(new Object[]{dyo}, dyo.getDataEntityType());
	        Map<String,String> keyMap = SerializationUtils.fromJsonString(this.getPageCache().get("keyMap"), Map.class);
	        Map<String, Set<Object>> param = new HashMap<>(keyMap.size());
	        
	        String treefield = this.getPageCache().get(treeName);
			for (Map.Entry<String,String> keyentry : keyMap.entrySet()){
				String key = keyentry.getValue();
				Set<Object> value = new HashSet<>(2);
				// In grouped tree mode the node ids themselves are the filter values.
				if(keyentry.getKey().equals(treeName)) {
					if(dyo.getBoolean("isGroupNode")) { 
						List<Long> pids = new ArrayList<>();
		     			pids.add(dyo.getLong("id"));
		     			value.addAll(getAllSons(getModel().getEntryEntity(treeEntryKey),pids,"id"));
					}else {
						value.add(dyo.getLong("id"));
					}
				}else if (treefield != null && key.equals(treefield)) {
					if(dyo.getBoolean("isGroupNode")) { 
						List<Long> pids = new ArrayList<>();
		     			pids.add(dyo.getLong("id"));
		     			value.addAll(getAllSons(getModel().getEntryEntity(treeEntryKey),pids,keyentry.getKey() + "_id"));
					}else {
						value.add(dyo.getLong(keyentry.getKey() + "_id"));
					}
				} else if (keyentry.getKey().startsWith("basedata")){
	     			value.add(dyo.getLong(keyentry.getKey() + "_id"));
	     		} else if (keyentry.getKey().startsWith(PREFIX_TXT)) {
	     			value.add(dyo.getString(keyentry.getKey()));
				} else if (keyentry.getKey().startsWith("assistantdata")) {
					value.add(dyo.getLong(keyentry.getKey() + "_id"));
				}else {
	     			continue;
	     		}	
	 			param.put(key, value);
			}
			return param;

	}
	    /**
	     * Collects leaf values below the given parents level by level: rows whose pid is among the
	     * pids become new parents if they are group nodes, and otherwise add their idKey value and
	     * are removed from entries. E.g. root 1 with group child 2 and leaf 3, and leaf 4 under 2,
	     * gives [3] then [4], so [3, 4].
	     */
	    private List<Long> getAllSons(DynamicObjectCollection entries,List<Long> pids,String idKey){
	        List<Long> sons = new ArrayList<>();
	        List<Long> parents = new ArrayList<>();
	        Iterator<DynamicObject> iterator = entries.iterator();
	        while (iterator.hasNext()){
	            DynamicObject dyo = iterator.next();
	        	if(pids.contains(dyo.getLong("pid"))){
	                if(dyo.getBoolean("isGroupNode")){
	                    parents.add(dyo.getLong("id"));
	                }else {
	                    sons.add(dyo.getLong(idKey));
	                    iterator.remove();
	                }
	            }
	        }
	        if(!parents.isEmpty()){
	            sons.addAll(getAllSons(entries,parents,idKey));
	            return sons;
	        }else{
	            return sons;
	        }
	    }
	    
    @Override
	public void cellClick(CellClickEvent e) {
		int selIndex = e.getRow();
		if(groupStandard.equals(e.getFieldKey())) {
			this.setComboVal(selIndex);
		}
	}

    @Override
	public void click(EventObject e) {
		super.click(e);
		String key = (((Control)e.getSource()).getKey());
		if(groupStandard.equals(key)){
			AbstractGrid entryGrid = this.getView().getControl(entryKey);
			int selIndex = entryGrid.getEntryState().getFocusRow();
			this.setComboVal(selIndex);
		}
	}
    
	public void cellDoubleClick(CellClickEvent e) {
	}

	/**
	 * For a customer, supplier or material dimension, points the group standard field at that
	 * entity's group standard form and sets its preset, status "C" record as the default. E.g.
	 * bd_customer uses bd_customergroupstandard; with no such record the default is 0, which
	 * checkGroupStandard treats as missing.
	 */
	private void setComboVal(int selIndex) {

		MainEntityType type = this.getModel().getDataEntityType();
		DynamicProperty pro = type.getProperty("entryentity");
		EntryProp entry = (EntryProp) pro;
		IDataModel model = this.getModel();
		DynamicObject fieldNameDyn = (DynamicObject) model.getValue(FIELD_NAME, selIndex);
		if (fieldNameDyn == null) {
			return;
		}
		DynamicObject valuesource = null;
		String entityNumber = "";
		String valuetype = fieldNameDyn.getString("valuetype");
		if ("1".equals(valuetype)) {
			valuesource = fieldNameDyn.getDynamicObject("valuesource");
			entityNumber = valuesource.getString("id");
			if(getGroupAssistKey().contains(entityNumber)){
				String formId = entityNumber + "groupstandard";
				BasedataProp prop = (BasedataProp) entry.getDynamicCollectionItemPropertyType()
						.getProperty(groupStandard);
				prop.setBaseEntityId(formId);
				prop.setComplexType(EntityMetadataCache.getDataEntityType(formId));
				QFilter fispreset = new QFilter("ispreset", "=", '1');
				QFilter fstatus = new QFilter("status", "=", 'C');
				DataSet defaultSet = this.queryDataSet(formId, "id", new QFilter[] { fispreset, fstatus });
				long defaultId = 0L;
				if (null != defaultSet && defaultSet.hasNext()) {
					Row row = defaultSet.next();
					defaultId = row.getLong("id");
				}
				model.setValue(groupStandard, defaultId, selIndex);
			}
		}
	}

	/**
	 * Queries the given form's fields with these filters, using this class's name as the query's
	 * algo key.
	 */
	public DataSet queryDataSet(String formId, String sel, QFilter[] filters) {
		return QueryServiceHelper.queryDataSet(this.getClass().getName(), formId, sel, filters, null);
	}

	@Override
    public void setOtherEntryFilter(FilterInfo filterInfo) {
        super.setOtherEntryFilter(filterInfo);
        Map<String, List<Object>> otherEntryFilter = new HashMap<>();
        DynamicObjectCollection sortEntry = this.getModel().getEntryEntity(CUSTOMSORTENTRY);
        List<Object> saveEntrys = new ArrayList<>();
        for (DynamicObject sortRow : sortEntry) {
            saveEntrys.add(sortRow);
        }
        otherEntryFilter.put(CUSTOMSORTENTRY, saveEntrys);
        filterInfo.setOtherEntryFilter(otherEntryFilter);
    }

	@Override
    public void loadOtherEntryFilter(DynamicObject scheme) {
        super.loadOtherEntryFilter(scheme);
        DynamicObjectCollection sortEntry = scheme.getDynamicObjectCollection(CUSTOMSORTENTRY);
        if (sortEntry != null && !sortEntry.isEmpty()) {
            IDataModel model = this.getModel();
            model.beginInit();
            model.deleteEntryData(CUSTOMSORTENTRY);
            model.batchCreateNewEntryRow(CUSTOMSORTENTRY, sortEntry.size());
            for (int i = 0; i < sortEntry.size(); i++) {
                DynamicObject sortRow = (DynamicObject) sortEntry.get(i);
                model.setValue(FIELDCOMBO, sortRow.getString(FIELDCOMBO), i);
                model.setValue(SORTCOMBO, sortRow.getString(SORTCOMBO), i);
            }
            model.endInit();
            this.getView().updateView(CUSTOMSORTENTRY);
        }
    }

	/**
	 * Returns a new FlexHandler on the current report view on each call.
	 */
	FlexHandler getFlexHandler() {
		return new FlexHandler((ReportView) this.getView());
	}

}
