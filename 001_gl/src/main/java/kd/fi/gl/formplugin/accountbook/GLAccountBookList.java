/*
 * Customises the general-ledger account book list. When books are disabled, it first checks for
 * unposted vouchers and non-zero closing balances, asks for confirmation, and re-runs the
 * operation once the user agrees. It limits the list to the user's permitted organisations and
 * fills each row with its opened periods and a fallback number. Other handlers open related forms,
 * clear accounting-system caches after deletes, refresh after the cash-flow configuration closes,
 * and load base data into exported rows.
 */
package kd.fi.gl.formplugin.accountbook;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;

public class GLAccountBookList extends AbstractListPlugin {

	/**
	 * Name of a string column that the data provider adds to each row type at runtime; it holds
	 * the row's opened period names joined by ";".
	 */
	private static final String	OPENED_PERIOD = "openedperiod";
	private static final String ORG = "org";
	private static final String BOOK_TYPE = "booktype";
	private static final String OPENED_PERIOD_TABLE = "gl_openedperiod";
	private static final String PERIOD = "period";
	private static final String ACCOUNT_PERIOD = "bd_period";
	private static final String PERIOD_NAME = "name";
	
	private static final String	DELIMITER = ";";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only status-conversion operations are checked; of these, only the "disable" key triggers
		// the balance and voucher check.
		if (args.getSource() instanceof StatusConvert) {
			StatusConvert stC = (StatusConvert) args.getSource();
			if ("disable".equals(stC.getOperateKey())) {
				String disableconfirmisok = getPageCache().get("disableconfirmisok");
				// The "true" flag is set by confirmCallBack just before it re-invokes disable, so
				// a confirmed run skips the check and goes ahead.
				if (disableconfirmisok == null || !disableconfirmisok.equals("true")) {
					getPageCache().remove("disableconfirmisok");
					List<Object> list = new ArrayList<Object>();
					for (ListSelectedRow row : args.getListSelectedData()) {
						list.add(row.getPrimaryKeyValue());
					}
					checkEndLocal(list, args);
				}
			}
		}
	}

	/**
	 * Stores the selected ids in the page cache so confirmCallBack can tell that a check ran. It
	 * then cancels the operation with a confirm dialog if any warning text was collected; with no
	 * warnings the disable proceeds unchanged.
	 */
	private void checkEndLocal(List<Object> list, BeforeDoOperationEventArgs args) {
		getPageCache().put("orgList", SerializationUtils.toJsonString(list));
		StringBuilder info = new StringBuilder();

		String select = "org,bookstype,accounttable,curperiod";
		QFilter idQF = new QFilter("id", "in", list);
		QFilter enable = new QFilter("enable", "=", "1");
		// Only enabled books are read, so rows that are already disabled add nothing to the org,
		// book type, table and period filters.
		DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", select, new QFilter[] { idQF, enable });
		
		List<Object> orgIds = new ArrayList<>();
		List<Object> booktypeIds = new ArrayList<>();
		List<Object> accounttableIds = new ArrayList<>();
		List<Object> periodIds = new ArrayList<>();
		
		for (DynamicObject book : books) {
			orgIds.add(book.get("org"));
			booktypeIds.add(book.get("bookstype"));
			accounttableIds.add(book.get("accounttable"));
			periodIds.add(book.get("curperiod"));
		}
		
		QFilter orgQF = new QFilter("org", "in", orgIds);
		QFilter booktypeQF = new QFilter("booktype", "in", booktypeIds);
		QFilter accounttableQF = new QFilter("accounttable", "in", accounttableIds);
		// Balance rows whose end period is GLUtil.MAX_PERIOD are the open-ended rows, so the check
		// looks at the latest balance of each account.
		QFilter periodQF = new QFilter("endperiod", "=", GLUtil.MAX_PERIOD);
		QFilter endLocalQF = new QFilter("endlocal", "!=", BigDecimal.ZERO);
		
		QFilter vperiodQF = new QFilter("period", "in", periodIds);
		QFilter statusQF = new QFilter("ispost", "!=", "0");
		// Looks for vouchers in the books' current periods whose ispost is not "0".
		if (QueryServiceHelper.exists("gl_voucher", new QFilter[] { orgQF, booktypeQF, vperiodQF, statusQF })) {
			info.append(ResManager.loadKDString("禁用账簿中存在未审核凭证。", "GLAccountBookList_0", "fi-gl-formplugin"));
			info.append("\t\n");
		}

		if (QueryServiceHelper.exists("gl_balance",
				new QFilter[] { orgQF, booktypeQF, accounttableQF, periodQF, endLocalQF })) {
			info.append(ResManager.loadKDString("禁用账簿中有期末余额不为0的科目。", "GLAccountBookList_2", "fi-gl-formplugin"));
			info.append("\t\n");
		}

		if (StringUtils.isNotBlank(info)) {
			getView().showConfirm(info.toString(), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("disable", this));
			// Cancelling here stops this run; the real disable happens only when the dialog's Yes
			// button makes confirmCallBack invoke it again.
			args.setCancel(true);
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// An empty set means the user may see every organisation, so no org filter is added;
		// otherwise rows are limited to the returned org ids.
		Set<Long> set = getPermissionOrg();
		if (!set.isEmpty()) {
			e.getQFilters().add(new QFilter("org", "in", set));
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		for(FilterColumn filterColumn : listFilterColumns) {
			CommonFilterColumn commFilter = (CommonFilterColumn) filterColumn;
			String fieldName = commFilter.getFieldName();
			switch (fieldName) {
			// Fills the organisation filter with accounting orgs the user may view and selects the
			// first one by default. If the list is empty, no default is set.
			case "org.name":
				List<ComboItem> comboItems = AccSysUtil.getAcctOrgComboItem("gl_accountbook", false, PermissonType.VIEW);
				commFilter.setComboItems(comboItems);
				if (comboItems.size() > 0) {
					commFilter.setDefaultValue(comboItems.get(0).getValue());
				}
				break;
			}
		}
	}

	private Set<Long> getPermissionOrg() {
		String userId = RequestContext.get().getUserId();
		String appId = AppMetadataCache.getAppInfo("fibd").getId();
		HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(Long.parseLong(userId)), appId,
				"gl_accountbook", "47150e89000000ac");

		Set<Long> permissionOrg = new HashSet<Long>();
		// When the user has permission for all organisations, the set is left empty on purpose;
		// setFilter reads empty as "no restriction".
		if (!rs.hasAllOrgPerm())
			permissionOrg.addAll(rs.getHasPermOrgs());
		return permissionOrg;
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		String fieldName = args.getFieldName();
		// Clicking the accounting-system link opens that system's card in view mode in a new main
		// tab. It reads the book's accountingsys id by the focused row's primary key.
		if ("accountingsys_name".equalsIgnoreCase(fieldName)) {
			BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
			Object key = list.getFocusRowPkId();

			DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "accountingsys",
					new QFilter("id", "=", key).toArray());

			BillShowParameter form = new BillShowParameter();
			form.setFormId("bd_accountingsys");
			form.setPkId(book.get("accountingsys"));
			form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			form.setBillStatus(BillOperationStatus.VIEW);
			form.setStatus(OperationStatus.VIEW);
			getView().showForm(form);

			// Cancels the default hyperlink handling so only the form opened above is shown.
			args.setCancel(true);
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Wraps the default provider so each fetched page is enriched before display.
		args.setListDataProvider(new ListDataProvider() {

			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection dyos = super.getData(start, limit);
				// The property is added to the collection's type before the empty check, so even
				// an empty page has the openedperiod column.
				dyos.getDynamicObjectType().addProperty(new DynamicSimpleProperty(OPENED_PERIOD, String.class, ""));
				boolean isContainOrgProp = false;
				if (!dyos.isEmpty()) {
					DataEntityPropertyCollection properties = dyos.get(0).getDynamicObjectType().getProperties();
					for (IDataEntityProperty property : properties) {
						if (ORG.equals(property.getName())) {
							isContainOrgProp = true;
							break;
						}
					}

					Map<Object, DynamicObject> accountInfos = new HashMap<>();
					// 如果不包含核算组织，需读取数据库
					if (!isContainOrgProp) {
						List<Long> ids = new ArrayList<>(dyos.size());
						for (DynamicObject dyo : dyos) {
							ids.add(dyo.getLong("id"));
						}

						accountInfos = BusinessDataServiceHelper.loadFromCache("gl_accountbook",
								"id,org.number", new QFilter("id", "in", ids).toArray());
					}
					
					for (DynamicObject dyo : dyos) {
						String orgNum = "";
						String bookstypeNum = "";
						Long orgId = null;
						Long bookstypeId = null;
						DynamicObject bookstype = dyo.getDynamicObject("bookstype");
						if (bookstype != null) {
							bookstypeNum = bookstype.getString("number");
							bookstypeId = bookstype.getLong("id");
						}
						if (!isContainOrgProp) {
							Object id = dyo.get("id");
							DynamicObject accountInfo = accountInfos.get(id);

							orgNum = accountInfo.getString("org.number");
							orgId = accountInfo.getLong("org.id");
						} else {
							DynamicObject org = dyo.getDynamicObject("org");
							if (org != null) {
								orgNum = org.getString("number");
								orgId = org.getLong("id");
							}
						}
						// Runs one query for the opened periods and one query per period name for
						// every row, so cost grows with page size times opened periods.
						List<String> openedPeriodList = getOpenedPeriod(orgId, bookstypeId);
						if (openedPeriodList.size() > 0) {
							String openedPeriodStr = String.join(";", openedPeriodList);
							dyo.set(OPENED_PERIOD, openedPeriodStr);
						}

						String number = dyo.getString("number");
						// A blank number is shown as org number and book type number joined by
						// "@"; for example org "1001" and book type "01" give "1001@01".
						if (StringUtils.isBlank(number)) {
							dyo.set("number", orgNum + "@" + bookstypeNum);
						}
					}
					return dyos;
				}
				return dyos;
			}
		});	
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String key = evt.getOperateKey();
		// 删除账簿的时候，会计体系的缓存页需要更新，所以这里需要对对应的缓存页的缓存进行清空
		if ("delete".equals(key) && evt.getOperationResult().isSuccess()) {
			DistributeCache cacheSys = CacheHelper.getDistributeCache(CacheModule.accSys);
			cacheSys.remove(CacheKey.ACCSYS_MAINVIEWORGBOOKTYPE.toString());
			cacheSys.remove(CacheKey.ACCSYS_STATVIEWORGBOOKTYPE.toString());
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		String key = evt.getCallBackId();
		// Only the Yes result of the disable dialog continues. The orgList cache entry written by
		// checkEndLocal must exist, and the flag set here lets beforeDoOperation skip the check on
		// the re-invoked operation.
		if ("disable".equals(key) && MessageBoxResult.Yes.compareTo(evt.getResult()) == 0) {
			String string = (String) getPageCache().get("orgList");
			if (string != null) {
				getPageCache().put("disableconfirmisok", "true");
				getView().invokeOperation("disable");
			}
		}
	}
	
	/**
	 * Returns the names of all opened periods for an org and book type, sorted as strings. For
	 * example, names "P02" and "P01" give ["P01","P02"], which the provider shows as "P01;P02". If
	 * either id is null, it returns an empty list without querying.
	 */
	private List<String> getOpenedPeriod(Long orgId, Long bookType) {
		List<String> periodList = new ArrayList<>();
		if (orgId == null || bookType == null) {
			return periodList;
		}
		QFilter orgFilter = new QFilter(ORG, "=", orgId);
		QFilter bookTypeFilter = new QFilter(BOOK_TYPE, "=", bookType);
		DynamicObjectCollection openedPeriodCollection = QueryServiceHelper.query(OPENED_PERIOD_TABLE, PERIOD,
				new QFilter[] { orgFilter, bookTypeFilter });
		for (DynamicObject openedPeriodObject : openedPeriodCollection) {
			String periodNumber = getPeriodNameById(openedPeriodObject.getLong(PERIOD));
			// Period ids with no matching bd_period row are dropped rather than added as null.
			if (periodNumber != null) {
				periodList.add(periodNumber);
			}
		}

		Collections.sort(periodList);
		return periodList;
	}
	
	private String getPeriodNameById(long periodId) {
		QFilter filter = new QFilter("id", "=", periodId);
		DynamicObject periodObject = QueryServiceHelper.queryOne(ACCOUNT_PERIOD, PERIOD_NAME, new QFilter[] {filter});
		return periodObject == null ? null : periodObject.getString(PERIOD_NAME);
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Opens the cash-flow configuration as a modal. Its close callback id matches the key that
		// closedCallBack checks to refresh the list.
		if ("cashflowconfig".equals(key)) {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bd_cashflow_config");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "bd_cashflow_config"));
			getView().showForm(formShowParameter);
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String key = closedCallBackEvent.getActionId();
		if ("bd_cashflow_config".equals(key)) {
			OperateOption operateOption = OperateOption.create();
			getView().invokeOperation("refresh", operateOption);
		}
	}

	@Override
	public void afterQueryOfExport(AfterQueryOfExportEvent e) {
		// During export, each related-book sub-row holds only a base data id. This replaces it
		// with the full object so the export can write its fields.
		DynamicObject[] acctBooks = e.getQueryValues();
		for (DynamicObject acctBook : acctBooks) {
			DataEntityPropertyCollection properties = acctBook.getDynamicObjectType().getProperties();
			// Rows exported without the b_entry property are skipped.
			if (!properties.containsKey("b_entry")) {
				continue;
			}
			DynamicObjectCollection bEntry = acctBook.getDynamicObjectCollection("b_entry");
			for (int i = 0; i < bEntry.size(); i++) {
				DynamicObject entryRow =  ((DynamicObject)bEntry.get(i));
				DynamicObject bizAppp = entryRow.getDynamicObject("b_app");
				DynamicObjectCollection cols = entryRow.getDynamicObjectCollection("b_relatebook");
				for (DynamicObject subRow : cols) {
					long fbasedataId = subRow.getLong("fbasedataid_id");
					// The entity to load from depends on the entry's business application. It is
					// looked up by the app's number through BookRegisterService, then the object
					// is loaded from cache by id.
					BookRegisterInfo bookRegisterInfo = BookRegisterService.queryByBizApp(bizAppp.getString("number"));
					DynamicObject baseDyn = BusinessDataServiceHelper.loadSingleFromCache(fbasedataId,
							bookRegisterInfo.getBookEntityId());
					subRow.set("fbasedataid",baseDyn);
				}
			}
		}
	}

}
