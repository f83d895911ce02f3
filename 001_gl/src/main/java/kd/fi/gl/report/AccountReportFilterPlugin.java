/*
 * Filter form plugin that narrows the F7 list of the "value" control before it opens. On forms
 * other than the multi-column scheme, an admin-org picker is limited to the current org's children
 * when that org is an admin org and the "currorg" parameter is on. For the bank and cash account
 * entities, it gathers the orgs in scope, adds their bank business orgs found through the
 * accounting system and the orgs returned by getAllToOrg. It then replaces the list filters with
 * one built by a plugin class set up in gl_flexplugin for that entity, limited to one currency
 * when a single currency is chosen.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.fi.gl.flexplugin.AbstractCustomFlexFilter;
import kd.bos.ext.fi.gl.flexplugin.FilterArgs;
import kd.bos.ext.fi.gl.flexplugin.FilterInfo;
import kd.bos.ext.fi.gl.flexplugin.SourceType;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.util.BDUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SystemParamHelper;

public class AccountReportFilterPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
    private Log LOGGER = LogFactory.getLog(this.getClass().getName());

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        BasedataEdit periodEdit = (BasedataEdit) this.getControl("value");
        // The same plugin instance handles the event, so beforeF7Select runs each time the picker
        // is opened.
        periodEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        BasedataEdit edit = (BasedataEdit) event.getSource();
        IFormView view = edit.getView();
        String entityId = view.getEntityId();
        IDataModel model = view.getModel();
        // Without a model, neither the org filter nor the bank filter can be built.
        if (model == null) {
            return;
        }
        String basedataId = "";
        // The multi-column scheme exposes a single base-data property here; other forms expose a
        // multi base-data property, and only they get the admin-org narrowing.
        if ("gl_multcol_scheme".equals(entityId)) {
            BasedataProp prop = (BasedataProp) event.getProperty();
            basedataId = prop.getBaseEntityId();
        } else {
            MulBasedataProp prop = (MulBasedataProp) event.getProperty();
            basedataId = prop.getBaseEntityId();
            long orgId = (Long) this.getModel().getValue("org_id");
            Set<Long> parents = new HashSet<>();
            parents.add(orgId);
            boolean adminOrg = isAdminOrg(orgId);
            boolean valueSource = false;//如果是管理组织的话，则查询本级及下级；
            if (basedataId.equalsIgnoreCase("bos_adminorg")) {
                valueSource = true;
            }
            boolean currOrgParam = SystemParamHelper.getBooleanParam("currorg", orgId, false);
            // All three conditions must hold: the picker lists admin orgs, the current org is in
            // the default admin view, and the parameter is on.
            if (adminOrg && valueSource && currOrgParam) {
                long iOrgViewId = Long.parseLong("01");
                Set<Long> childOrgId = AccSysUtil.getChildOrgId(null, iOrgViewId, parents, true);
                ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
                List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
                // This is added to the existing list filters, while setBankFilter clears them. The
                // two never meet because they apply to different entities.
                qFilters.add(new QFilter("id", "in", childOrgId));
            }
        }
        setFilterWithCur(event, model, basedataId, entityId);
    }

    /**
     * True when an org structure record links the org to a default view of tree type "01".
     */
    private boolean isAdminOrg(long orgId) {
        QFilter filterOrgId = new QFilter("org.id", "=", orgId);
        QFilter filterTreeType = new QFilter("view.treetype", "=", "01");
        QFilter filterDefault = new QFilter("view.isdefault", "=", "1");
        QFilter[] filters = {filterOrgId, filterTreeType, filterDefault};
        return QueryServiceHelper.exists("bos_org_structure", filters);
    }

    private void setFilterWithCur(BeforeF7SelectEvent event, IDataModel model, String basedataId, String entityId) {
        // Only these three entities get a currency and org filter; any other picker keeps the
        // filters set so far.
        if (basedataId.equals("bd_accountbanks") || basedataId.equals("am_accountbank") || basedataId.equals("cas_accountcash")) {
            //获取币别
            List<Long> curIds = this.getCurrencyId(model);

            List<Long> orgIds = null;
            // 辅助余额表、辅助账过滤组织
            if ("gl_rpt_assistbalance".equals(entityId) || "t_rpt_aux_subledger".equals(entityId)) {
                DynamicObjectCollection orgs = (DynamicObjectCollection) model.getValue("orgs");
                orgIds = new ArrayList<>(orgs.size());
                for (DynamicObject dyn : orgs) {
                    Long orgId = ((DynamicObject) dyn.get(1)).getLong("id");
                    // An org that is not a business unit is expanded to all its child orgs. Its
                    // children can repeat across entries, so the list may hold duplicates.
                    if (!AccSysUtil.isBizUnit(orgId)) {
                        Set<Long> set = BDUtil.getAllChildrenOrgIds(orgId, true);
                        orgIds.addAll(set);
                    } else {
                        orgIds.add(orgId);
                    }
                }
            } else {
                DynamicObject dyn = (DynamicObject) model.getValue("org");
                orgIds = new ArrayList<>(1);
                Long orgId = dyn.getLong("id");
                if (!AccSysUtil.isBizUnit(orgId)) {
                    Set<Long> set = BDUtil.getAllChildrenOrgIds(orgId, true);
                    orgIds.addAll(set);
                } else {
                    orgIds.add(orgId);
                }
            }
            Long bookTypeId = (Long) model.getValue("booktype_id");
            setBankFilter(event, curIds, basedataId, orgIds, bookTypeId);
        }
    }

    private List<Long> getCurrencyId(IDataModel model) {
        // "basecurrency" and "allcurrency" return null, meaning no currency limit. Any other value
        // must parse as a currency id.
        String currency = model.getValue("currency").toString();
        if ("basecurrency".equals(currency) || "allcurrency".equals(currency)) {
            return null;
        }

        Long curId = Long.parseLong(currency);
        List list = new ArrayList(1);
        list.add(curId);
        return list;
    }

    private void setBankFilter(BeforeF7SelectEvent event, List<Long> curIds, String basedataId, List<Long> orgIds, Long bookTypeId) {
        // With no plugin registered for the entity, the list is left as it is.
        DynamicObject obj = QueryServiceHelper.queryOne("gl_flexplugin", "plugin", new QFilter("entity", "=", basedataId).toArray());
        if (obj != null) {
            try {
                ListShowParameter list = (ListShowParameter) event.getFormShowParameter();
                List<QFilter> qFilters = list.getListFilterParameter().getQFilters();
                // The stored class name is loaded by reflection. It must extend
                // AbstractCustomFlexFilter and have a no-argument constructor.
                AbstractCustomFlexFilter plugin = (AbstractCustomFlexFilter) Class.forName(obj.getString("plugin")).newInstance();

                //根据orgIds和账簿类型，获取银行业务组织
                Set<Long> bankOrgIds = getBankOrg(orgIds, bookTypeId);
                FilterArgs args = new FilterArgs();
                // The first org in scope is passed as the filter's org. An empty list throws here,
                // the error is logged, and the list filters stay as they were.
                args.setOrgId(orgIds.get(0));
                // The bank org set also includes the orgs in scope themselves.
                bankOrgIds.addAll(orgIds);
                Set<Long> finalBankOrgSet = new HashSet<>(16);
                finalBankOrgSet.addAll(bankOrgIds);
                // Results go into a separate set, so the set being looped over is not changed
                // during iteration.
                for (Long org : bankOrgIds) {
                    //取该银行组织的可授权组织，如果有，则加到finalBankOrgSet中。
                    List<Long> unitOrgs3 = OrgUnitServiceHelper.getAllToOrg("10", "08", org);
                    finalBankOrgSet.addAll(unitOrgs3);
                }
                args.setSourceType(SourceType.report);
                args.setBankOrgIds(finalBankOrgSet);
                if (curIds != null) {
                    args.setCurIds(curIds);
                }

                FilterInfo info = plugin.getCustomFilter(args);
                // Clearing happens only after the plugin has built its filter, so any failure
                // before this leaves the old filters in place. On success, the plugin's filter is
                // the only one left.
                qFilters.clear();
                qFilters.add(info.getFilter());
            } catch (Exception ex) {
                LOGGER.error("getCustomFilter error." + GLUtil.printError(ex));
            }
        }
    }

    private Set<Long> getBankOrg(List<Long> orgIds, long bookTypeId) {
        Set<Long> orgIdSet = new HashSet<>();
        for (Long orgId : orgIds) {
            // Orgs without a book of this type are skipped.
            AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
            if (book == null) {
                continue;
            }
            Long accountingSysId = book.getAccountingsysId();

            DynamicObject accountingsys = BusinessDataServiceHelper.loadSingleFromCache(accountingSysId, "bd_accountingsys", "bizorgentry.bizacctorg,bizorgentry.bizorg");
            DynamicObjectCollection bizOrgEntry = accountingsys.getDynamicObjectCollection("bizorgentry");

            for (DynamicObject bizOrgRow : bizOrgEntry) {
                // Only rows whose accounting org is this org count. For example, org 100 with rows
                // (100 to 200) and (101 to 201) adds just 200.
                if (orgId != null && orgId.equals(bizOrgRow.getLong("bizacctorg.id"))) {
                    orgIdSet.add(bizOrgRow.getLong("bizorg.id"));
                }
            }

        }
        return orgIdSet;
    }

}
