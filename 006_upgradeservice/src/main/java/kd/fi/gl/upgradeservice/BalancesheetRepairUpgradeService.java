/*
 * Copies template report expressions, stored with book type 0, to account books that have none of
 * their own, for both the balance sheet and the income statement expression entities.
 * afterExecuteSqlWithResult runs upgrade for each entity. upgrade groups template rows by org and
 * account table (plus type for income) and asks getNeedRepairAccountBook which books of that org
 * lack expressions. It then loads the templates and hands both to repairData, which copies every
 * template per book through copySheetExp and newExpDyn and saves in batches.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.GLUtil;

/**
 * 升级服务类，用于补全资负表历史公式
 * <p>
 * 收益表，补全报表项目早期公式。
 * <p>
 */
public class BalancesheetRepairUpgradeService implements IUpgradeService {
	
	private static final String TABLE_INCOME_EXPRESSION		="gl_incomeexpression";
	private static final String TABLE_BALANCE_EXPRESSION	="gl_balancesheetexpression";
	
	private static final String FIELD_COLUMN_KEY			="columnkey";
	private static final String FIELD_RPTITEM				="rptitem";
	private static final String FIELD_IS_TOTAL_ROW			="istotalrow";
	private static final String FIELD_ORG					="org";
	private static final String FIELD_BOOK_TYPE				="booktype";
	private static final String FIELD_BOOKS_TYPE				= "bookstype";
	private static final String FIELD_ACCTABLE				="accounttable";
	private static final String FIELD_BALROW_ID             ="balrowid";
	private static final String FIELD_SIGN                  = "sign";
	private static final String FIELD_FETCH_RULE            = "fetchrule";
	private static final String FIELD_TYPE = "type";
	private static final String FIELD_PROJECT = "project";
	private static final String FIELD_ENTRY_KEY = "entryentity";

	
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		
		 // Both entities are repaired inside the same new transaction, so an exception in either
		 // rolls back all saves and is reported in the result with success set to false.
		 try (TXHandle txHandle = TX.requiresNew()) {
			
			UpgradeResult result=new UpgradeResult();
			try {
					
				//1.补全资负表历史预置公式
				upgrade(TABLE_BALANCE_EXPRESSION);
				
				//2.补全收益表历史预置公式
				upgrade(TABLE_INCOME_EXPRESSION);

				result.setSuccess(true);
			}catch(Exception e) {
				
				txHandle.markRollback();
				
				result.setErrorInfo(GLUtil.printError(e));
				
				result.setSuccess(false);
			}
			return result;
			
		}
		
	}

	private void upgrade(String entityName) {
		
		List<String> groupField=new ArrayList<>();
		groupField.add(FIELD_ORG);
		groupField.add(FIELD_ACCTABLE);
		
		//收益表存在类型
		String selectFields = FIELD_ORG + ", " + FIELD_ACCTABLE;
		// Income expressions are also keyed by type, so type joins the selected fields and the
		// grouping; for the balance sheet type stays empty and no type filter is added later.
		if (TABLE_INCOME_EXPRESSION.equals(entityName)) {
			selectFields += ", " + FIELD_TYPE;
			groupField.add(FIELD_TYPE);
		}
		//按org，accounttable(收益表再加type)分组，只取booktype=0的模板公式
		DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName,
				selectFields,
				new QFilter(FIELD_BOOK_TYPE,QCP.equals,0L).toArray(),
				null);
		
		// Each group row is one distinct org and account table (and type for income).
		DataSet groupByOrgDataSet=ds.copy().groupBy(groupField.toArray(new String[0])).finish();
		while(groupByOrgDataSet.hasNext()) {
			
			Row row=groupByOrgDataSet.next();
			long orgId = row.getLong(FIELD_ORG);
			String type = "";
			if (TABLE_INCOME_EXPRESSION.equals(entityName)) {
				type = row.getString(FIELD_TYPE);
			}
			// A group is skipped when no book of the org lacks expressions, or when no templates
			// load for it.
			List<DynamicObject> needRepairAccountBook=getNeedRepairAccountBook(orgId, type, entityName);
			if(CollectionUtils.isEmpty(needRepairAccountBook)) {
				
				continue;
			}
			
			//筛选出模板公式(booktype=0)，以此为源复制到缺少公式的账簿
			List<QFilter> qFilters=new ArrayList<>();
			qFilters.add(new QFilter(FIELD_ORG,QCP.equals,orgId));
			qFilters.add(new QFilter(FIELD_BOOK_TYPE,QCP.equals,0L));
			qFilters.add(new QFilter(FIELD_ACCTABLE,QCP.equals,row.get(FIELD_ACCTABLE)));
			if (!StringUtils.isEmpty(type)) {
				qFilters.add(new QFilter(FIELD_TYPE, QCP.equals, type));
			}
			// Templates are loaded for this group's account table, while newExpDyn stamps each
			// copy with the book's own account table and book type.
			Map<Object, DynamicObject> resourceSheetExp = BusinessDataServiceHelper
					.loadFromCache(entityName, qFilters.toArray(new QFilter[0]));
			if(CollectionUtils.isEmpty(resourceSheetExp)){
				
				continue;
			}

			repairData(needRepairAccountBook,resourceSheetExp, entityName);
		}
		
	}
	
	/**
	 * 根据组织，账簿类型，会计体系，获取缺少预置公式的账簿
	 */
	private List<DynamicObject> getNeedRepairAccountBook(long orgId,String type,String entityName) {
		
		List<DynamicObject> needRepairAccountBooks=new ArrayList<>();
		
		QFilter orgFilter=new QFilter(FIELD_ORG,QCP.equals,orgId);
		
		//按组织从缓存加载出账簿
		Map<Object, DynamicObject> accountBooks = BusinessDataServiceHelper
				.loadFromCache("gl_accountbook", orgFilter.toArray());
		// An org with no books yields an empty list, which makes upgrade skip the group.
		if(CollectionUtils.isEmpty(accountBooks)){
			
			return needRepairAccountBooks;
		}
		//账簿是否有预置公式，没有的放入待补全的账簿列表里
		for(Entry<Object, DynamicObject> accountBookEntry:accountBooks.entrySet()) {
			
			DynamicObject accountBook = accountBookEntry.getValue();
			long bookTypeId = accountBook.getLong(GLField.id_(FIELD_BOOKS_TYPE));
			// Book type 0 is the template key used in upgrade, so such books are never repaired
			// from themselves.
			if (bookTypeId == 0L) {
				continue;
			}
			//剔除现有的公式，条件bookType,accountTable
			List<QFilter> qFilters=new ArrayList<>();
			qFilters.add(orgFilter);
			qFilters.add(new QFilter(FIELD_BOOK_TYPE,QCP.equals,bookTypeId));
			qFilters.add(new QFilter(FIELD_ACCTABLE,QCP.equals,accountBook.getLong(GLField.id_(FIELD_ACCTABLE))));
			if (!StringUtils.isEmpty(type)) {
				qFilters.add(new QFilter(FIELD_TYPE, QCP.equals, type));
			}
			// Existence is checked per book against org, book type, the book's own account table
			// and, for income, type; only books with no match are returned.
			boolean isExists=QueryServiceHelper.exists(entityName, qFilters.toArray(new QFilter[0]));
			if(!isExists) {
				
				needRepairAccountBooks.add(accountBookEntry.getValue());
			}
		}
		
		return needRepairAccountBooks;
	}
	
	private boolean repairData(List<DynamicObject> needRepairAccountBook,Map<Object, DynamicObject> reourceSheetExp, String entityName) {
		
		List<DynamicObject> records=new ArrayList<>(1000);
		for (DynamicObject accountBook : needRepairAccountBook) {
			
			List<DynamicObject> dynamicObjectList = copySheetExp(accountBook, reourceSheetExp, entityName);
			records.addAll(dynamicObjectList);
			//每1000条数据保存一次数据
			if(records.size()>=1000) {
				
				SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
				
				records.clear();
			}
		}
		if(!records.isEmpty()) {
			
			SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
		}
		
		
		// The caller ignores this value, which is always true.
		return Boolean.TRUE;
	}
	
	private List<DynamicObject> copySheetExp(DynamicObject accountBook,Map<Object, DynamicObject> resourceSheetExp, String entityName) {
		
		List<DynamicObject> records=new ArrayList<>(10);
		// Produces one new expression per template for the given book; the map keys are not used.
		for(Map.Entry<Object, DynamicObject> sheetExp:resourceSheetExp.entrySet()) {
			
			DynamicObject newExpDyn = newExpDyn(sheetExp.getValue(), accountBook, entityName);
			records.add(newExpDyn);
		}
		
		return records;
		
	}
	
	private DynamicObject newExpDyn(DynamicObject resourceDynamicObject, DynamicObject accountBook, String entityName) {
		
		DynamicObject newExpDyn=BusinessDataServiceHelper.newDynamicObject(entityName);
		// Org, row index, column key, total row flag and (for income) type come from the template;
		// book type and account table come from the account book.
		newExpDyn.set(FIELD_ORG, resourceDynamicObject.get(FIELD_ORG));
		newExpDyn.set(FIELD_BOOK_TYPE, accountBook.getLong(GLField.id_(FIELD_BOOKS_TYPE)));
        newExpDyn.set(FIELD_BALROW_ID, resourceDynamicObject.getString(FIELD_BALROW_ID));
        newExpDyn.set(FIELD_COLUMN_KEY, resourceDynamicObject.getString((FIELD_COLUMN_KEY)));
		newExpDyn.set(FIELD_ACCTABLE, accountBook.getLong(GLField.id_(FIELD_ACCTABLE)));
		newExpDyn.set(FIELD_IS_TOTAL_ROW, resourceDynamicObject.get(FIELD_IS_TOTAL_ROW));
		
		if (TABLE_INCOME_EXPRESSION.equals(entityName)) {
			newExpDyn.set(FIELD_TYPE, resourceDynamicObject.get(FIELD_TYPE));
		}

		//预置公式是一对多关系
		DynamicObjectCollection newColl=newExpDyn.getDynamicObjectCollection(FIELD_ENTRY_KEY);
		DynamicObjectCollection coll = resourceDynamicObject.getDynamicObjectCollection(FIELD_ENTRY_KEY);
		// The new collection is emptied before filling; a template with no entries yields a copy
		// with a header only.
		newColl.clear();
		if(coll.isEmpty()) {
			return newExpDyn;
		}
		for (int i = 0; i < coll.size(); i++) {
			final DynamicObject row = (DynamicObject) coll.get(i);
			// Each row is built with the template collection's type and copies project, sign,
			// fetch rule and report item; project and report item are read under the GLField.id_
			// key and written under the plain field name.
			final DynamicObject newRow = new DynamicObject(coll.getDynamicObjectType());
			newRow.set(FIELD_PROJECT, row.get(GLField.id_(FIELD_PROJECT)));
			newRow.set(FIELD_SIGN, row.get(FIELD_SIGN));
			newRow.set(FIELD_FETCH_RULE, row.get(FIELD_FETCH_RULE));
			newRow.set(FIELD_RPTITEM, row.get(GLField.id_(FIELD_RPTITEM)));

			newColl.add(newRow);
		}
		
		return newExpDyn;
	}
	

}
