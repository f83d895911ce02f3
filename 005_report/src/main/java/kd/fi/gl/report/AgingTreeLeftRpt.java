/*
 * Builds the account tree on the left side of the aging schedule report. It first collects the
 * master ids of valid accounts: either those picked in the filter, or those of the reciprocal
 * schemes that are also in the closing-init set. That list is narrowed to accounts holding
 * balances for the child orgs, book type, account table and currency. Matching account views with
 * check items enabled are then loaded, with their ancestors added unless only leaf accounts are
 * wanted. The result becomes a flat list of nodes under one root.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.GLUtil;

/**
 * <p>科目树插件</p>
 */
public class AgingTreeLeftRpt extends AbstractReportTreeDataPlugin {
    /**
     * %s is replaced by the account name field chosen from the org's system parameter.
     */
    private static final String ACCT_SELECT_FIELD = "id,%s name,number,masterid,accounttype,accounttype.parent parent,accounttype.name typename,accounttype.level level";
    @Override
    public List<TreeNode> query(ReportQueryParam param, String selectedObj) throws Throwable {
        DynamicObjectCollection acctCol = getAccountCollection( param );
        return createAccountTree( acctCol );
    }
    public DynamicObjectCollection getAccountCollection(ReportQueryParam param) throws Exception {
        FilterInfo filter = param.getFilter();
        MulOrgQPRpt qParam = new MulOrgQPRpt(filter,"gl_rpt_agingschedule");
        //过滤1：查询出所有被往来方案引用的科目
        Set<Long> acctIdSet = filterVaildAcctId(filter,qParam);
        //过滤2：科目表、币别、查询的公司、账簿类型
        Long accountTableId = filter.getLong("accounttable");
        // Holds either a numeric currency id or one of the keywords allcurrency, basecurrency or
        // reportcurrency; a keyword applies no currency condition.
        String currencyId = filter.getString("currency");
        QFilter orgFilter = new QFilter("org","in",qParam.getChildOrg());
        QFilter booktypeFilter = new QFilter("booktype","=",filter.getLong("booktype"));
        QFilter accounttableFilter = new QFilter("accounttable","=",accountTableId);
        QFilter currencyFilter = null ;
        if(!"allcurrency".equals(currencyId) && !"basecurrency".equals(currencyId) && !"reportcurrency".equals(currencyId)){
            currencyFilter = new QFilter("currency","=",Long.valueOf( currencyId ));
        }
        Set<Long> accMasterIdSet = new HashSet(64);
        List<QFilter> balFilter = new ArrayList(6);
        balFilter.add( orgFilter );
        balFilter.add( booktypeFilter );
        balFilter.add( accounttableFilter );
        balFilter.add( currencyFilter );
        balFilter.add( new QFilter("account","in",acctIdSet) );
        try(  DataSet accds = QueryServiceHelper.queryDataSet( "AgingTreeLeftRpt.getAccountCollection","gl_balance","account",balFilter.toArray( new QFilter[0] ),null);){
            while(accds.hasNext()){
                Row row = accds.next();
                // The account values read from balance rows are used below as master ids.
                accMasterIdSet.add(row.getLong("account"));
            }
        }
        QFilter acctF = new QFilter("masterid", "in", accMasterIdSet);
        // Only accounts that have check items enabled are kept.
        acctF.and("checkitementry.enaccheck","=","1");//启用核算项
        // 科目表过滤
        Date bookedDate = filter.getDate("bookeddate");
        QFilter acctRefFilter = BalanceTransferUtils.getAccountRefFilter(bookedDate);
        if(acctRefFilter != null) {
            acctF.and(acctRefFilter);
        }
        // The account views are limited to those visible to the parent org of the query.
        acctF.and(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", qParam.getPorg()));
		acctF = acctF.and(new QFilter("accounttable", "=", accountTableId));

        boolean showLeafAccount = filter.getBoolean("showleafaccount");
        if(!showLeafAccount) {
            // Unless only leaf accounts are shown, the filter is widened to include ancestor
            // accounts.
            acctF = getAllParentFilter(filter, accountTableId, accMasterIdSet, acctF, acctRefFilter);
        }
        // The name field is chosen from the first org of the query.
        String accountNameField = GLUtil.getAcctNameBySysParam((Long) qParam.getOrgs().get(0));
        String selectFields = String.format(ACCT_SELECT_FIELD,accountNameField);
        // Rows come back sorted by number, and createAccountTree depends on that order when it
        // opens the first node and skips duplicate numbers.
        return QueryServiceHelper.query(this.getClass().getName() + ".getAccount", "bd_accountview", selectFields , acctF.toArray(), "number");
    }


    /**
     * Returns acctF, level-limited when a level is given, ORed with the ids of ancestor accounts
     * that have check items enabled. Both sides are restricted to the org scope, the account table
     * and the reference filter.
     */
    private QFilter getAllParentFilter(FilterInfo filter, Long accountTableId, Set<Long> accMasterIdSet, QFilter acctF, QFilter acctRefFilter) {
        // ---父主组织
       long orgId = 0L;
       // The parent org id comes from the common filter and stays 0 when none is given.
       QFilter pOrgF = (QFilter) filter.getCommFilter().get("parentOrg");
		if (pOrgF != null) {
			String s = pOrgF.getValue().toString();
			orgId = Long.parseLong(s);
		}

        Set<Long> acctIds = new HashSet(accMasterIdSet.size());
        try(DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "id",
                new QFilter[] { new QFilter("masterid", "in", accMasterIdSet),
                        BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId) },
                 null);){
            for ( Row r : dSet ){
                acctIds.add( r.getLong( "id" ) );
            }
        }
        Set<String> numbers = getAllParentIds(acctIds);
        QFilter parentQFilter = new QFilter("number","in",numbers).and(new QFilter("accounttable", "=", accountTableId))
                .and(acctRefFilter).and(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId));

		// A level above 0 caps both the own and the ancestor accounts. For example, level 2 keeps
		// the accounts on levels 1 and 2.
		int accountlevel = filter.getInt("accountlevel");
		if (accountlevel > 0) {
			QFilter levelFilter = new QFilter("level", "<=", filter.getInt("accountlevel"));
			acctF = acctF.and(levelFilter);
			parentQFilter = parentQFilter.and(levelFilter);
		}

        //因parentId已不在acctF得id的in里，parentId也需要加上checkitementry.enaccheck=1这个条件
        Set<Long> parentAccIds = new HashSet<>(8);
        try(DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "id",
                new QFilter[] { parentQFilter }, null);){
            for (Row r : dSet) {
                parentAccIds.add(r.getLong("id"));
            }
        }
        acctF = acctF.or(new QFilter("id","in",parentAccIds).and("checkitementry.enaccheck","=","1"));
        return acctF;
    }

    /**
     * 查询往来方案引用的科目
     */
    private Set<Long> filterVaildAcctId(FilterInfo filter, MulOrgQPRpt qParam) {
        QFilter validAcctFilter = setAccountFilter(filter, qParam);

        // Each flexible filter item narrows the list to accounts whose check items use a flex
        // field of the same property name.
        List<FilterItemInfo> items = filter.getFlexFilterItems();
        if(items.size() > 0){
            Set<String> flexFields = new HashSet(items.size());
            for(FilterItemInfo filterItemInfo : items) {
                String propName = filterItemInfo.getPropName();
                flexFields.add(propName);
            }
            validAcctFilter.and( "checkitementry.asstactitem.flexfield", "in", flexFields );
        }
        Set<Long> acctIdSet = new HashSet(8);
        // The query is distinct, so each master id appears once.
        try(DataSet validAcctDs = ORM.create().queryDataSet( this.getClass().getName(),"bd_accountview","masterid",validAcctFilter.toArray(),"",-1, WithDistinctable.get() );){
            while(validAcctDs.hasNext()){
                acctIdSet.add(validAcctDs.next().getLong("masterid"));
            }
        }
        return acctIdSet;
    }
    private QFilter setAccountFilter(FilterInfo filter, MulOrgQPRpt qParam) {
        DynamicObjectCollection accountColl = filter.getDynamicObjectCollection("account");
        Set<Object> accountPkSet = new HashSet<>();
        if(accountColl != null && !accountColl.isEmpty()){
            for (DynamicObject account:accountColl){
                accountPkSet.add( account.getPkValue());
            }
        }
        // The selected accounts' primary keys are expanded to their master ids.
        Set<Object> idSet = ReportUtils.getAllMasterIdSet("bd_accountview", accountPkSet);
        // With no selection, or no master ids found, the accounts of all loaded reciprocal schemes
        // are used instead. They are kept only if they are also in the value of the closing-init
        // filter, which is cast to a set here.
        if(idSet.isEmpty()){
            List<ReciprocalScheme> recpScheme = ReciprocalUtils.loadRcpSchemes(filter);
            recpScheme.forEach( x -> idSet.addAll( x.getAccountList()));
            QFilter initActFilter = ReciprocalUtils.queryEndInitActFilter(qParam.getChildOrg(), qParam.getBookType());
            Set<Object> initAcct = (Set<Object>) initActFilter.getValue();
            idSet.retainAll(initAcct);
        }
        return new QFilter( "masterid","in",idSet );
    }
    /**
     * 获取科目的number
     */
    private List<String> getNumbers(Set<Long> ids){
        List<String> nums = new ArrayList<>(ids.size());
        DataSet ds = QueryServiceHelper.queryDataSet("getnumber","bd_accountview","number",new QFilter("id","in",ids).toArray(),null);
        for(Row row : ds){
            nums.add(row.getString("number"));
        }
        return nums;
    }
    //获取所有科目的父科目
    private Set<String> getAllParentIds(Set<Long> accountIdSet){
        //获取第一层父科目
        Set<String> accPkSet = new HashSet();
        Set<Long> nextParentAacct = new HashSet();
        QFilter balFilter = new QFilter("id", "in", accountIdSet);
        balFilter.and(QFilter.isNotNull("parent"));
        // A row is read only when its parent is not null, so the recursion stops once an empty set
        // of parents comes back.
        try(DataSet accds = QueryServiceHelper.queryDataSet("subledger tree", "bd_accountview", "parent,number", balFilter.toArray(), null);){
            while(accds.hasNext()){
                Row row = accds.next();
                Long parentId = row.getLong("parent");
                accPkSet.add(row.getString("number"));
                nextParentAacct.add(parentId);
            }
        }
        if(!nextParentAacct.isEmpty()){
            accPkSet.addAll(getAllParentIds(nextParentAacct));
        }
        return accPkSet ;
    }

    /**
     * Every account node hangs directly under root "0" and is keyed by master id, with the label
     * "number name".
     */
    private List<TreeNode> createAccountTree(DynamicObjectCollection accounts) {
        List<TreeNode> treeList = new ArrayList<>();
        // 树根节点
        String rootNode = "0";
        TreeNode node = createTreeNode(null, rootNode, ResManager.loadKDString("科目","AgingTreeLeftRpt_0",
                "fi-gl-report", new Object[0]), true);
        treeList.add(node);

        // 只展开第一个科目节点
        int i = 0;
        boolean isOpen = true;
        Set<String> numList =new HashSet<>() ;
        // 科目节点
        for (DynamicObject acct : accounts) {
            if(i!= 0) {
                isOpen = false;
            }

            String number = acct.getString("number");
            // A repeated number is skipped, so only the first row with that number is shown.
            if(numList.contains(number)){
                continue;
            }else{
                numList.add(number);
            }
            String acctName = acct.getString("name");
            TreeNode acctNode = new TreeNode(rootNode, acct.getString("masterid"), number + " " + acctName);
            acctNode.setIsOpened(isOpen);
            treeList.add(acctNode);
            i = 1 ;
        }


        return treeList;
    }

    /**
     * Returns the first account type row with this id; it assumes at least one row exists.
     */
    public DynamicObject getAccountTypeById(Long id) {
        QFilter fid = new QFilter("id", "=", id);
        DynamicObjectCollection col = QueryServiceHelper.query(getAlgoKey("getAccountTypeById"), "bd_accounttype", "id,name,level,parent", fid.toArray(), null);
        return col.get(0);
    }

    private TreeNode createTreeNode(String parentId, String id, String text, boolean isOpen) {
        TreeNode node = new TreeNode(parentId, id, text);
        node.setIsOpened(isOpen);
        return node;
    }

    /**
     * 拼接objname.methodname作为key
     *
     * @param method
     *            方法名
     * @return key
     */
    private String getAlgoKey(String method) {
        // Gives a key of the form class name, dot, method name.
        return this.getClass().getName() + "." + method;
    }

}
