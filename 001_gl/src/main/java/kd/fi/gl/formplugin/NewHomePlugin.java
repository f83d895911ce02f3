/*
 * Drives a general-ledger home form that holds an accounting-organization field, a book-type field
 * and a period field, plus a grid container that is refreshed on the client. registerListener
 * narrows the two lookups: organizations to those the user may view vouchers for, and book types
 * to those of the chosen organization's enabled account books. afterCreateNewData checks
 * permissions, restricts the organization field, picks a default organization and calls
 * updateFieldByOrg(true) to fill book type and period. propertyChanged reacts to organization or
 * book-type edits by recomputing the period and triggering the grid.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.PermissonType;

/**
 * 新总账-主页插件
 */
public class NewHomePlugin extends AbstractFormPlugin implements TabSelectListener {
	/**
	 * Key of the organization field; it also serves as a case label in propertyChanged, so it must
	 * stay a compile-time constant.
	 */
	public static final String ORG_HOME = "orgid";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit org = this.getView().getControl("orgid");
		// Runs each time the organization lookup opens; it appends an id-in filter to any existing
		// filters, creating the list first when there is none.
		org.addBeforeF7SelectListener(l -> {
			ListShowParameter parameter = ((ListShowParameter) l.getFormShowParameter());
			List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
			if (filters == null) {
				filters = new ArrayList<>(1);
				parameter.getListFilterParameter().setQFilters(filters);
			}
			List<Long> pkSet = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.VIEW);
			filters.add(new QFilter("id", QCP.in, pkSet));
		});

		BasedataEdit bookType = (BasedataEdit) this.getControl("booktype");
		// With an organization selected, the lookup is limited to the book types of that
		// organization's enabled account books; without one, no filter is set. setFilter replaces
		// the lookup filter instead of appending.
		bookType.addBeforeF7SelectListener(l -> {
			if (getModel().getValue(ORG_HOME) != null) {
				DynamicObject org1 = (DynamicObject) getModel().getValue(ORG_HOME);
				QFilter f = new QFilter("org", QCP.equals, org1.get("id")).and(new QFilter("enable", QCP.equals, "1"));
				DynamicObjectCollection col = QueryServiceHelper.query("gl_accountbook", "id,bookstype",
						new QFilter[] { f });
				List<Long> in = new ArrayList<>();
				for (DynamicObject d : col) {
					in.add(d.getLong("bookstype"));
				}

				QFilter fid = new QFilter("id", QCP.in, in);
				((ListShowParameter) l.getFormShowParameter()).getListFilterParameter().setFilter(fid);
			}
		});
	}

	@Override
	public void tabSelected(TabSelectEvent event) {
		// Only these two tab keys refresh the grid; any other tab does nothing.
		if (event.getTabKey().equals("appmiantab") || event.getTabKey().equals("tabpageap")) {
			refreshView();
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		BasedataEdit orgBd = (BasedataEdit) this.getControl(ORG_HOME);
		List<QFilter> list = new ArrayList<>();

		String appId = AppMetadataCache.getAppInfo("gl").getId();
		HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getUserId()),
				appId, this.getView().getEntityId(), PermissonType.VIEW.getPermId());
		// 判断是否有查看总账权限
		if (!permOrgRs.hasAllOrgPerm() && permOrgRs.getHasPermOrgs().size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前用户没有总账首页权限，请先分配权限", "NewHomePlugin_0", "fi-gl-formplugin"));
			list.add(new QFilter("id", QCP.in, new ArrayList<>()));
			orgBd.setQFilters(list);
			return;
		}
		// This second check uses the form's own entity, whereas the lookup listener uses
		// gl_voucher.
		List<Long> orgList = AccSysUtil.getAcctOrgPkList(this.getView().getEntityId(), false, PermissonType.VIEW);
		if (orgList.size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前用户没有已启用的账簿，请前往基础资料设置", "NewHomePlugin_1", "fi-gl-formplugin"));
			list.add(new QFilter("id", QCP.in, new ArrayList<>()));
			orgBd.setQFilters(list);
			return;
		}
		list.add(new QFilter("id", QCP.in, orgList));
		orgBd.setQFilters(list);
		// Picks the default from the permitted list, then fills book type and period for it.
		Long org = GlFormUtil.getDefaultAcctOrg(orgList);
		this.getModel().setValue(ORG_HOME, org);
		updateFieldByOrg(true);
	}

	/**
	 * With isDefaultBook true, the book is chosen by data permission and its book type is written
	 * to the field; with false, the book type already selected is kept and its book is looked up.
	 * Both paths end by setting the period to the book's current period; every early return leaves
	 * the period unchanged.
	 */
	private void updateFieldByOrg(boolean isDefaultBook) {
		DynamicObject orgDyo = (DynamicObject) this.getModel().getValue(ORG_HOME);
		if (orgDyo == null) {
			
			this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织", "NewHomePlugin_2", "fi-gl-formplugin"));
			return;
		}
		
		IDataModel model = this.getModel();
		AccountBookInfo accountBook = null;
		Long orgId = orgDyo.getLong("id");
		if(isDefaultBook) {
			accountBook = AccSysUtil.getBookByDataPermission(orgId);
			if (accountBook == null) {
				this.getView().showTipNotification(ResManager.loadKDString("当前组织没有已启用的账簿，请前往基础资料设置", "NewHomePlugin_3", "fi-gl-formplugin"));
				return;
			}
			model.setValue("booktype", Long.valueOf(accountBook.getBookTypeId()));
		
			Set<Long> bookTypeSet = AccSysUtil.getAllBookTypeFromAccSys(orgId);
			// The book-type field is shown only when the organization has two or more book types;
			// a null set or a single type hides it.
			if (bookTypeSet != null && bookTypeSet.size() > 1) {
				this.getView().setVisible(true, "booktype");
			} else {
				this.getView().setVisible(false, "booktype");
			}  
		} else{
		
			DynamicObject bookTypeDyo = (DynamicObject) this.getModel().getValue("booktype");
			if (bookTypeDyo == null) {
				// No book type selected: returns silently without a message.
				return;
			}
			accountBook = AccSysUtil.getBookFromAccSys(orgId, bookTypeDyo.getLong("id"));
			if (accountBook == null ) {
				this.getView().showTipNotification(ResManager.loadKDString("当前账簿未启用或不存在，请前往基础资料设置", "NewHomePlugin_4", "fi-gl-formplugin"));
				return;
			}
		}
		model.setValue("period", Long.valueOf(accountBook.getCurPeriodId()));

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		switch (propertyName) {
		case ORG_HOME:
			updateFieldByOrg(true);
			this.refreshView();
			break;
		case "booktype":
			// Only the first entry of the change set is examined.
			ChangeData booktypeChange = e.getChangeSet()[0];
			if (booktypeChange != null) {
				// Clearing the book type is not accepted: the old value is written back inside
				// beginInit/endInit, so the reset is applied as an initialization step rather than
				// a normal edit.
				if(booktypeChange.getNewValue() == null) {
					IDataModel model = this.getModel();
					model.beginInit();
					model.setValue("booktype", booktypeChange.getOldValue());
					model.endInit();
				}
				
			}
			// Recomputes the period from whichever book type is now in the field, the restored or
			// the new one.
			updateFieldByOrg(false);
			refreshView();
			break;
		}
	}

	private void refreshView() {
		// Invokes the client-side "trigger" method of the grid container with empty arguments; the
		// refresh itself happens on the client.
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		Map<String,Object> dataMap = new HashMap<> ();
		proxy.invokeControlMethod("gridcontainerap", "trigger", dataMap);
	}
	
	/**
	 * Removes one key from the accSys distributed cache; does nothing when no cache is returned.
	 */
	public void clear(String cacheKey) {
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.accSys);
        if (cache != null) {
            cache.remove(cacheKey);
        }
    }
}
