package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.flex.FlexService;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.constant.basedata.AssistantDataDetailConstant;
import kd.fi.gl.constant.basedata.AsstactTypeConstant;
import kd.fi.gl.constant.basedata.BaseDataConstant;
import kd.fi.gl.enums.AutoTransAmtTypeEnum;
import kd.fi.gl.enums.AutoTransQtyTypeEnum;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.finalprocess.constant.AutoTransConstant;
import kd.fi.gl.finalprocess.info.scheme.AutoTransScheme;
import kd.fi.gl.finalprocess.info.scheme.DynamicEntity;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;
import kd.fi.gl.finalprocess.service.impl.AutoTransService;
import kd.fi.gl.util.AutoTransUtil;
import kd.fi.gl.util.BcmRptHelper;
import kd.fi.gl.util.GLFabulousOperation;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.PeriodEndingSolveUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.ValidateUtils;

/**
 * Also a ClickListener, so click() receives the clicks registered in registerListener on the like
 * image and the row cells that open sub-forms.
 */
public class AutoTransEditPlugin extends AbstractBillPlugIn implements ClickListener {
	
	private static final Log logger = LogFactory.getLog(AutoTransEditPlugin.class);
	
	/**
	 * Option variable that carries the org id to the save operation; it is set only when a list of
	 * deleted data-expression or dimension-group row ids is being passed.
	 */
	private static final String OPTION_KEY_ORG = "option-key-org";
	
	/**
	 * Page-cache keys for lists of entry rows deleted since the last save. The first two hold row
	 * ids; the percent list holds the percent-expression primary keys of those rows instead. Each
	 * non-empty list is handed to save under the same key name.
	 */
	private static final String CACHE_KEY_DATADELROWIDS = "pagecahce-datadelrow-list";  //数据来源表达式
	private static final String CACHE_KEY_ASSGRPDELROWIDS = "pagecahce-assgrpdelrow-list"; //核算维度表达式
	private static final String CACHE_KEY_PERCENTDELROWIDS = "pagecahce-percentdelrow-list"; //比例表达式
	
	/**
	 * Page-cache keys for maps from row id to an edited but not yet saved value, for data
	 * expressions and for dimension groups. Values are looked up here first and fall back to the
	 * database through AutoTransUtil.getValueFromCache.
	 */
	private static final String CACHE_KEY_DATAEXP = "pagecahce-dataexp-map";
	private static final String CACHE_KEY_ASSGRPEXP = "pagecahce-assgrpexp-map";
	
	/**
	 * Field of a dimension-group record that holds the row id of the entry row it belongs to.
	 */
	private static final String ASSGRPEXP_ROWID_KEY = "assgrprow";
	
	/**
	 * Link field of a data-expression record; it has the same name as the entry's own row id
	 * field.
	 */
	private static final String DATAEXP_ROWID_KEY = "autorowid"; //分录行id
	
	private static final String Key_DataExpDesc = "dataexedesc";
	
	private static final String formId = "gl_autotrans"; // 表单ID
	
	private static final String ENTITY_ASSGRP = "gl_finalprocess_assgrp";
	private static final String ENTITY_DATAEXP = "gl_autotransexpression";
	private static final String Key_Entryentity = "autotransentry"; // 分录标识
	
	private static final String orgKey = "org";
    private static final String assgrpType = "assisttranstype"; // 核算维度类型
    private static final String dataType = "datasourcetype"; // 数据来源
    private static final String assgrpKey = "assgrp"; // 核算维度标识
    private static final String accountKey = "accountid"; // 科目标识
    private static final String Key_Rowid = "autorowid"; // 唯一Id标识
    private static final String Key_PercentExpDesc = "percentdesc"; //比例表达式
    
    private static final String Key_Orgid = "org_id"; // 组织
    private static final String Key_Booktyepid = "bookstype_id"; // 账簿类型

    private static final String Key_PercentExp="percentexp";
	private static final String Key_PercentType="percenttype";
	private static final String Key_Percent="percent";
    /**
     * Data-source type codes of the two expression-based kinds; rows of these types need a
     * data-expression record, and import throws if the row gives no expression text.
     */
    private static final String protransferout = "5";
    private static final String protransferin = "6";
    private static final String Key_BookType = "bookstype"; // 账簿类型
    
    
    /**
     * Callback id of the confirm box raised on a book-type change, and the cache keys that carry
     * the new and old book type ids into confirmCallBack.
     */
    private static final String Key_Confirm_ChangeBookType = "changeBookType"; // 切换账簿类型
    private static final String CacheKey_NewBookType = "newBookId"; // 新账簿类型
    private static final String CacheKey_OldBookType = "oldBookId"; // 老账簿类型

    private static final String Key_TranType = "transfertype"; // 自动转账类型

	
	private static final String ENTRY_QTY = "qty";
	private static final String ENTRY_PRICE = "price";
	
	/**
	 * Import-time lookups keyed by number so repeated rows with the same org or book-type number
	 * query the database once; they live as long as this plugin instance.
	 */
	private Map<String, Long> orgMap = new HashMap<>();
    private Map<String, Long> bookTypeMap = new HashMap<>();
    
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObjectCollection coll = this.getModel().getEntryEntity(Key_Entryentity);
        for (DynamicObject row : coll) {
        	String rowId = row.getString(Key_Rowid);
        	DynamicObject assgrpDyn = FPFormUtil.queryFinalProcessAssgrpDyn(rowId,(Long) this.getModel().getValue(Key_Orgid));
        	if(assgrpDyn != null){
        		String desc = FPFormUtil.getDesc(assgrpDyn.getDynamicObjectCollection("entryentity"));
        		row.set(assgrpKey, desc);
        	} else {
        		row.set(assgrpKey, "");
        	}
        }
    }
    
    /*
     * 查询组织下的账簿类型及其默认凭证类型，同时返回主账簿类型
     */
    private Tuple2<Long, Map<Long, Long>> getBookTypesByOrg(long orgId){
		// Builds a map from each book type of the org to that book's default voucher type, and
		// also returns in t1 the book type whose account type is "1", or 0 if no row has it.
		Map<Long, Long> result = new HashMap<>();
		long mainBookstype = 0;

		// Only books of the org with isbizunit = 1 are read; grouping by the three selected fields
		// collapses duplicate rows so each book type is put into the map once per voucher type.
		DataSet ds = QueryServiceHelper
	               .queryDataSet( AccSysUtil.class.getName() + ".getBookTypesByOrg",
	               "gl_accountbook", "bookstype, defaultvouchertype, bookstype.accounttype",
	               new QFilter[]{new QFilter("org","=",orgId), new QFilter("isbizunit", "=", "1")}, "bookstype.accounttype")
	               .groupBy(new String[]{"bookstype", "defaultvouchertype", "bookstype.accounttype"})
	               .finish();
		try {
			for (Row row : ds) {
				long bookstype = row.getLong("bookstype");
				long vouchertype = row.getLong("defaultvouchertype");
				// If several rows have account type "1", the last one read becomes the main book
				// type.
				if ("1".equals(row.getString("bookstype.accounttype"))) {
					mainBookstype = bookstype;
				}
				result.put(bookstype, vouchertype);
			}
		}finally {
			// Closing in finally frees the data set even when reading a row throws.
			if(ds != null)
				ds.close();
		}
        return new Tuple2<>(mainBookstype,result);
        
    }
    
    /*
     * setDefaultBook：在切换核算主体时为true 初始化时为false
     */
    private void setDefaultValueByOrg(long orgId,boolean setDefaultBook) {
    	// Chooses the book type in this order: the customParam bookstype if the org has a book of
    	// that type, else the main book type, else any one of the org's book types; when
    	// setDefaultBook is true a book type id left in the page cache by a book change then
    	// overrides that choice. Example: the org has types 10 and 20, main is 20, customParam is
    	// 30: 30 is absent, so 20 is chosen; with setDefaultBook and cached newBookId "10", the
    	// result is 10.
    	IDataModel model = this.getModel();
    	IFormView view = this.getView();

    	Tuple2<Long, Map<Long, Long>> bookTypesByOrg = this.getBookTypesByOrg(orgId);
    	
		// 如果当前选择的主体有账簿
    	if (!bookTypesByOrg.t2.isEmpty()) {
			//如果表单属性customParam中有bookstype赋值，那么将账簿类型赋值为该值
			Object customBookType = view.getFormShowParameter().getCustomParam("bookstype");
			long defaultBookTypeId = 0;
			if (customBookType != null) {
				defaultBookTypeId = Long.parseLong(customBookType.toString());
			}

			Set<Long> bookTypes = bookTypesByOrg.t2.keySet();
			// The book-type field is shown only when the org has more than one book type; with
			// exactly one it is filled without being shown.
			boolean isMulBookType = bookTypes.size() > 1;
			view.setVisible(isMulBookType, Key_BookType);

			//如果表单属性customParam中的bookstype不在取出来的账簿类型中
			if (!bookTypes.contains(defaultBookTypeId)) {
				defaultBookTypeId = bookTypesByOrg.t1;
				if (defaultBookTypeId == 0) {
					// 获取当前可以用的第一个账簿类型
					defaultBookTypeId = bookTypes.iterator().next();

				}
			}

			// 如果changeBookTypeId不是空说明，页面切换了账簿类型
			if (setDefaultBook) {
				// newBookId is written by the book-type branch of propertyChanged when the user
				// picks another book type.
				String changeBook = this.getPageCache().get(CacheKey_NewBookType);
				if (StringUtils.isNotBlank(changeBook)) {
					defaultBookTypeId = Long.parseLong(changeBook);
				}
			}

			model.setValue(Key_BookType, defaultBookTypeId);
			// The voucher type always follows the chosen book type through the map built by
			// getBookTypesByOrg.
			model.setValue("vouchertypeid", bookTypesByOrg.t2.get(defaultBookTypeId));
		}else{
        	// With no books for the org nothing is set; the field is made visible and a tip tells
        	// the user the org has no book.
        	view.setVisible(Boolean.TRUE, "bookstype");
        	view.showTipNotification(ResManager.loadKDString("当前核算组织没有设置账簿", "AutoTransEditPlugin_0", "fi-gl-formplugin", new Object[0]));
        }
    }
    
    /**
     * Runs before imported rows are bound. It gathers every entry's account number grouped by the
     * bill's org number and book-type number, queries each group once within that book's account
     * table, and writes the found id into the row's accountid map so the import binds the right
     * account. Rows whose org or book type is missing, or whose number is not found, keep their
     * account map unchanged.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e)
	{
    	super.initImportData(e);

		List<Map<String, Object>> data = e.getSourceDataList();
		//        key:组织编码-账簿编码  value:是科目编码
		Map<String, Set<String>> searchMap = new HashMap<>();
		Map<String, AccountBookInfo> bookInfoMap = new HashMap<>();
		// gl_autotrans.autotransentry
		for (Map<String, Object> map : data) {
			List<Map<String, Object>> entryList = (List<Map<String, Object>>) map.get(Key_Entryentity);
			Map<String, String> accountMap = new HashMap<>(entryList.size());
			for (Map<String, Object> entrymap : entryList) {
				Map<String, String> accounts = (Map<String, String>) entrymap.get(accountKey);
				// The "number-" prefix only serves as the map key, which collapses repeated
				// numbers within one bill; only the values are used afterwards.
				accountMap.put("number-" + accounts.get("number"), accounts.get("number"));
			}

			Map<String, String> org = (Map<String, String>) map.get(orgKey);
			Map<String, String> bookType = (Map<String, String>) map.get(Key_BookType);

			if (accountMap == null || org == null || bookType == null) {
				continue;
			}

			for (Map.Entry<String, String> entry : accountMap.entrySet()) {
				String orgNumber = org.get("number");
				String btNumber = bookType.get("number");
				String acctNumber = entry.getValue();

				String key = orgNumber + "-" + btNumber;

				if (searchMap.containsKey(key)) {
					searchMap.get(key).add(acctNumber);
				} else {
					// A pair is added to searchMap only once its book is found; if no book exists
					// for the pair the number is skipped and its rows get no id.
					AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgNumber, btNumber);

					if (bookInfo == null) {
						continue;
					}
//					账簿信息，会计科目编码信息
					bookInfoMap.put(key, bookInfo);
					Set<String> acctSet = new HashSet<>();
					acctSet.add(acctNumber);
					searchMap.put(key, acctSet);
				}
			}
		}

//		key:组织编码-账簿编码+科目编码  value:科目id
		Map<String, Long> resultMap = new HashMap<>();

        for (Map.Entry<String, Set<String>> entry : searchMap.entrySet()) {
            String key = entry.getKey();

			AccountBookInfo bookInfo = bookInfoMap.get(key);
			Set<String> acctSet = entry.getValue();
            List<QFilter> filters = new ArrayList<>();
			// Limiting the query to the book's account table and the org's base-data filter keeps
			// same-numbered accounts of other account tables out of the result.
			if (bookInfo != null) {
				filters.add(new QFilter("accounttable", "=", bookInfo.getAccountTableId()));
				QFilter qids = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", bookInfo.getOrgId());
				filters.add(qids);
			}
            // One query per org-book pair with all its numbers in an "in" filter, instead of one
            // query per row.
            filters.add(new QFilter("number", "in", acctSet));

			DataSet ds = QueryServiceHelper.queryDataSet(getPluginName()+"initImportData", "bd_accountview", "id,number",
					filters.toArray(new QFilter[0]), null);

			try{
				if (ds != null) {
					for (Row row : ds) {
						Long id = row.getLong("id");
						String number = row.getString("number");
						resultMap.put(key + number, id);
					}
				}
			} finally {
				if (ds != null) {
					ds.close();
				}
			}
        }

        // Second pass over the same source data writes the resolved ids back into each row's
        // account map.
        for (Map<String, Object> map : data) {
            List<Map<String, Object>> entryList = (List<Map<String, Object>>) map.get(Key_Entryentity);
            Map<String, String> org = (Map<String, String>) map.get(orgKey);
            Map<String, String> bookType = (Map<String, String>) map.get(Key_BookType);

            if (org == null || bookType == null) {
                continue;
            }

            for (Map<String, Object> entrymap : entryList) {
				Map<String, Object> accounts = (Map<String, Object>) entrymap.get(accountKey);

                String orgNumber = org.get("number");
                String btNumber = bookType.get("number");
                String key = orgNumber + "-" + btNumber + accounts.get("number");

                Long id = resultMap.get(key);

                // No id, or an id of 0, leaves the row as imported.
                if (id == null || id == 0) {
                    continue;
                }

				accounts.put("id", id);
                entrymap.put("accountid", accounts);
            }
        }
    }
    
    /**
     * Stops the import of one bill with a business exception when its org number fails
     * checkLegalOrg, when no book type has the given number, or when the org has no book of that
     * type.
     */
    @Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);

		//gl_autotrans
		Map<String, Object> data = e.getSourceData();
		Map<String, Object> org = (Map<String, Object>) data.get(orgKey);
		String orgnumber = (String) org.get("number");

		// The org id is resolved once per org number and kept in orgMap for later bills of the
		// same import.
		Long orgId = orgMap.computeIfAbsent(orgnumber,(String orgNumber)->{return ValidateUtils.checkLegalOrg(orgnumber);});

		Map<String, Object> booktype = (Map<String, Object>) data.get(Key_BookType);
		String bookTypeNumber = (String) booktype.get("number");
		Long bookTypeId = bookTypeMap.get(bookTypeNumber);

		// 未缓存的账簿类型按编码查询一次，并放入缓存
		if (bookTypeId == null) {
			DynamicObject bookTypeDyn = QueryServiceHelper.queryOne("bd_accountbookstype", "id",
						new QFilter("number", "=", bookTypeNumber).toArray());

			if (null == bookTypeDyn) {
				throw new KDBizException(String.format(ResManager.loadKDString("编码为：%s的账簿类型不存在", "AutoTransEditPlugin_2", "fi-gl-formplugin", new Object[0]), bookTypeNumber));
			}

			bookTypeId = bookTypeDyn.getLong("id");

			bookTypeMap.put(bookTypeNumber, bookTypeId);
		}

		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter bookTypeFilter = new QFilter("bookstype", "=", bookTypeId);

//		获取该核算组织下对应的账簿
		boolean existBook = QueryServiceHelper.exists("gl_accountbook", new QFilter[] { orgFilter, bookTypeFilter });

		if (!existBook) {
			throw new KDBizException(String.format(ResManager.loadKDString("编码为：%s的核算组织不存在相应的会计账簿", "AutoTransEditPlugin_3", "fi-gl-formplugin", new Object[0]), orgnumber));
		}
	}
    
    /**
     * After import binds a bill, converts the plain text typed in the sheet into what the form
     * stores. For each row it rebuilds report settings, checks the percent, creates a
     * dimension-group record from dimension text, and creates a data-expression record from
     * expression text, all linked by a fresh row id. Both record lists are saved only after every
     * row has passed, so an exception in any row leaves none of this bill's side records saved.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e){
    	super.afterImportData(e);
    	
    	IDataModel m = getModel();
        AutoTransScheme autoTransScheme=new AutoTransScheme(getModel().getDataEntity());
        // The current period's end date picks the report template valid for that period when
        // report settings are rebuilt.
        Date curAcctDate = autoTransScheme.getCurPeriodEndDate();
        DynamicObjectCollection entrys = m.getEntryEntity(Key_Entryentity);
        // index counts rows from 1 for the error messages; model calls use index - 1 as the row
        // position.
        int index = 0;
        
        List<DynamicObject> list = new ArrayList<DynamicObject>();
        List<DynamicObject> assistList = new ArrayList<DynamicObject>();
        BigDecimal hundred = new BigDecimal("100");
		for (DynamicObject entry : entrys) {
			index++;
			Object billno = m.getValue("billno");
			// 将报表设置中的编码转换为内部的报表设置
			rebuildRptSetup(billno.toString(), index, entry, curAcctDate);
			String percent = entry.getString(Key_Percent);
			// The percent must end with "%" and its number must be greater than 0 and at most 100:
			// "50%" passes, "0%" and "120%" fail on range, "50" fails on the missing sign and
			// "ab%" fails through NumberFormatException.
			if (StringUtils.isEmpty(percent) || !percent.endsWith("%")) {
				throw new KDBizException(
						String.format(
								ResManager.loadKDString("编码为：%1$s的模板第%2$s条分录的转账比例填写格式不正确",
										"AutoTransEditPlugin_4", "fi-gl-formplugin", new Object[0]),
								billno, index));
			} else {
				try {
					String percentStr = percent.substring(0, percent.length() - 1);
					BigDecimal perentDecimalVal = new BigDecimal(percentStr);
					if (perentDecimalVal.compareTo(BigDecimal.ZERO) <= 0
							|| perentDecimalVal.compareTo(hundred) > 0) {
						throw new KDBizException(
								String.format(
										ResManager.loadKDString("编码为：%1$s的模板第%2$s条分录的转账比例不在0-100之间",
												"AutoTransEditPlugin_5", "fi-gl-formplugin", new Object[0]),
										billno, index));
					}
				} catch (NumberFormatException e2) {
					throw new KDBizException(
							String.format(
									ResManager.loadKDString("编码为：%1$s的模板第%2$s条分录的转账比例填写格式不正确",
											"AutoTransEditPlugin_4", "fi-gl-formplugin", new Object[0]),
									billno, index));
				}
			}
		
			
			String datasourcetype = entry.getString(dataType);
			// For expression rows the sheet carries the expression text in the row-id column; it
			// is read here before the generated id overwrites that field below.
			String expStr= entry.getString(Key_Rowid);
			
			// Fresh UUID that links this row to the dimension-group and data-expression records
			// created for it.
			String autorowid = getRowId();//生成一个Id，放到表达式里
			String assisttranstype = entry.getString(assgrpType);
            Long accountId = entry.getLong(accountKey + ".id");
            List<Long> assists = queryAccountAssist(accountId);
            // Dimension text is parsed only when the dimension type is not "1" and the account has
            // at least one dimension item; otherwise the dimension column is cleared.
            if (!"1".equals(assisttranstype) && !assists.isEmpty()) {
                String assgrp = entry.getString(assgrpKey);
                if (!StringUtils.isEmpty(assgrp)) {
                    Map<String,Object> result = newAmortassgrp(assgrp, assists, index, m,autorowid);
                    Object value = result.get("dyn");
                    if(value != null){
                    	assistList.add((DynamicObject) value);
                    	// The text written back has member numbers replaced by member names, as
                    	// built in newAmortassgrp.
                    	m.setValue(assgrpKey, result.get("msg"), index-1);
                    }
                }
            }else{
                m.setValue(assgrpKey, null, index - 1);
            }
            
            m.setValue(Key_Rowid,autorowid,index-1);
            // Only types 5 and 6 need an expression; an empty expression or any error reported by
            // createExpressDynamic aborts the whole bill.
            if(protransferout.equals(datasourcetype) || protransferin.equals(datasourcetype)){//表达式
            	if(!StringUtils.isEmpty(expStr)){
            		Map<String,Object> result = createExpressDynamic(m,expStr,index,autorowid);
            		if ((boolean) result.get("isright")) {
            			list.add((DynamicObject) result.get("dyn"));
					}else {
						throw new KDBizException((String)result.get("errormsg"));
					}
            	}else {
					throw new KDBizException(
							String.format(
									ResManager.loadKDString("编码为：%1$s的模板第%2$s条分录不存在表达式",
											"AutoTransEditPlugin_6", "fi-gl-formplugin", new Object[0]),
									billno, index));
				}
            }
        }
		// Saves all data-expression records, then all dimension-group records, collected over
		// every row of the bill.
		SaveServiceHelper.save(EntityMetadataCache.getDataEntityType(ENTITY_DATAEXP),list.toArray(new DynamicObject[0]));
		SaveServiceHelper.save(EntityMetadataCache.getDataEntityType(ENTITY_ASSGRP),assistList.toArray(new DynamicObject[0]));
	}

	/**
	 * For rows whose amount comes from a report value (in or out), and for rows whose quantity
	 * comes from a report, replaces the readable text with the serialized id map built by
	 * doRebuildRptStr; all other rows are left as they are.
	 */
	private void rebuildRptSetup(String billNo, int index, DynamicObject entryRow, Date curAcctDate) {
		String datasourcetype = entryRow.getString(dataType);
		// amtFromType 总账还是报表
		AutoTransAmtTypeEnum amtType = AutoTransAmtTypeEnum.valueOfHash(datasourcetype);
		if (AutoTransAmtTypeEnum.TRANS_OUT_RPT_VALUE == amtType
				|| AutoTransAmtTypeEnum.TRANS_IN_RPT_VALUE == amtType) {
			entryRow.set("rptexp", this.rebuildRptStr(billNo, index, entryRow.getString("rptexp"), curAcctDate));
		}
		// qtyfrom
		String qtyfrom = entryRow.getString("qtyfrom");
		AutoTransQtyTypeEnum qtyType = AutoTransQtyTypeEnum.valueOfHash(qtyfrom);
		if (AutoTransQtyTypeEnum.report == qtyType) {
			entryRow.set("qtyformula",
					this.rebuildRptStr(billNo, index, entryRow.getString("qtyformula"), curAcctDate));
		}
	}

	/**
	 * Blank input and text that cannot be resolved raise the same error, naming the bill number
	 * and 1-based row.
	 */
	private String rebuildRptStr(String billNo, int index, String inputRptStr, Date curAcctDate) {

		String res = "";
		if (StringUtils.isNotBlank(inputRptStr)) {
			res = doRebuildRptStr(inputRptStr, curAcctDate);
			if (StringUtils.isBlank(res)) {
				throw new KDBizException(String.format(ResManager.loadKDString("编码为：%1$s的模板第%2$s条分录的报表设置错误",
						"AutoTransEditPlugin_6", "fi-gl-formplugin", new Object[0]), billNo, index));
			}
		} else {
			throw new KDBizException(String.format(ResManager.loadKDString("编码为：%1$s的模板第%2$s条分录的报表设置错误",
					"AutoTransEditPlugin_6", "fi-gl-formplugin", new Object[0]), billNo, index));
		}
		return res;
	}

	/*
	 * query the data in database by number, construct SserializeToBase64str return
	 */
	private String doRebuildRptStr(String inputRptStr, Date curAcctDate) {
		// Input is "key:value" parts joined by ";", for example
		// "model:M01;scene:S01;template:T01;position:B5". Scene and template are looked up with
		// the model id found so far, so model must come before them in the text; otherwise they
		// are looked up with model id 0.
		String res = "";
		Long modelID = 0L;
		Long sceneID = 0L;
		Long templateID = 0L;
		String position = "";
		for (String dimension : inputRptStr.split(";")) {
			// Limit 2 keeps any further ":" inside the value.
			String[] typeArr = dimension.split(":", 2);
			// A part without ":" ends parsing with an empty result, except a bare "position",
			// which stands for an empty position.
			if (typeArr.length != 2 && !dimension.equals("position")) {
				return res;
			}
			if ("model".equals(typeArr[0])) {
				modelID = BcmRptHelper.findModelIDByNumber(typeArr[1]);
			}
			if ("scene".equals(typeArr[0])) {
				sceneID = BcmRptHelper.findScenarioIDByModelNumber(modelID, typeArr[1]);
			}
			if ("template".equals(typeArr[0])) {
				templateID = BcmRptHelper.findTemplateID(modelID, typeArr[1], curAcctDate);
			}
			if ("position".equals(typeArr[0])) {
				position = typeArr.length == 2 ? typeArr[1] : "";
			}
		}
		// Any of model, scene or template left at 0 gives an empty result, which rebuildRptStr
		// turns into an error.
		if (modelID.equals(0L) || sceneID.equals(0L) || templateID.equals(0L)) {
			return res;
		}

		Map<String, Object> rptSetup = new HashMap<>(4);
		rptSetup.put("templateid", templateID.toString());
		rptSetup.put("modelid", modelID.toString());
		rptSetup.put("scenarioid", sceneID.toString());
		rptSetup.put("position", position);
		// The four ids as strings are serialized to Base64; that string is what is stored in
		// rptexp or qtyformula.
		res = SerializationUtils.serializeToBase64(rptSetup);
		return res;
	}

	/**
	 * Parses dimension text such as "TypeA:n1,n2;TypeB:n3" into a new dimension-group record for
	 * the row. Only dimension types that are both named in the text and present on the account are
	 * used. The result holds "dyn" (the record) and "msg" (the text with each matched member
	 * number replaced by its name) only when at least one type produced an entry; otherwise the
	 * map is empty and the caller leaves the row's text alone.
	 */
	private Map<String,Object> newAmortassgrp(String assgrp,List<Long> assists,int index,IDataModel m,String autorowid) {
		Map<String,Object> result = new HashMap<>(2);
		String[] assgrpArray = assgrp.split(";");
		Map<String,String[]> map = new HashMap<>(assgrpArray.length);
		List<String> assgrpName = new ArrayList<>(assgrpArray.length);
		for(int i=0;i<assgrpArray.length;i++){
			String[] keyValue = assgrpArray[i].split(":");
			// Each part must split into exactly two pieces around ":"; "TypeA" or "TypeA:x:y" both
			// raise an error naming the bill number and row.
			if(keyValue.length!=2){
				throw new KDBizException(String.format(ResManager.loadKDString("编码为：%1$s的模板第%2$s条分录核算维度填写不正确","AutoTransEditPlugin_7", "fi-gl-formplugin", new Object[0]),m.getValue("billno"),index));
			}else{
				String[] values = keyValue[1].split(",");
				map.put(keyValue[0],values);
				assgrpName.add(keyValue[0]);
			}
		}
		
		List<QFilter> list = new ArrayList<>(2);
		// Restricting to the account's dimension ids and the named types means a type named in the
		// text but not on the account is ignored.
		list.add(new QFilter("id", "in", assists));
        list.add(new QFilter("name", "in", assgrpName));
        List<DynamicEntity> asstactTypeEntityList = new AsstactTypeConstant().loadEntity(list, new PropertyKey[]{
        		AsstactTypeConstant.Entity_ID,
        		AsstactTypeConstant.Entity_Name,
        		AsstactTypeConstant.Entity_Number,
        		AsstactTypeConstant.Entity_BaseDataType,
        		AsstactTypeConstant.Entity_AssistantType,
                AsstactTypeConstant.Entity_ValueType});
        
        
        if (!asstactTypeEntityList.isEmpty()) {
            int count = 0;
            MainEntityType autoExpEntityType = EntityMetadataCache.getDataEntityType(ENTITY_ASSGRP);
            DynamicObject assgrpEntity = (DynamicObject)autoExpEntityType.createInstance();
            assgrpEntity.set("org", m.getValue(orgKey));
            assgrpEntity.set(ASSGRPEXP_ROWID_KEY, autorowid);
            for (DynamicEntity asstactTypeEntity : asstactTypeEntityList) {
                String asstactTypeName = asstactTypeEntity.getLocalString(AsstactTypeConstant.Entity_Name);
                String[] asstactValueNumber = map.get(asstactTypeName);
                // Filter on the member numbers given for this type; it is narrowed below by the
                // scope of the value source.
                QFilter numberFilter = AssistantDataDetailConstant.Entity_Number.getFilter("in", asstactValueNumber);
                String valueSource = asstactTypeEntity.getInnerString(new PropertyKey[]{
                        AsstactTypeConstant.Entity_BaseDataType, BaseDataConstant.Entity_Number});
                String valueType = asstactTypeEntity.getString(AsstactTypeConstant.Entity_ValueType);
                // Base-data types add the org's base-data visibility filter; assistant-data types
                // switch the source to the assistant-data detail entity limited to the type's
                // group; types with no value type are logged and skipped without adding an entry.
                switch (AssistValueType.getTypeEnum(valueType)) {
	                case baseData: // 基础数据
	                    Optional<QFilter> baseDataF = Optional.ofNullable(
	                            BaseDataServiceHelper.getBaseDataFilter(valueSource, (Long) m.getValue("org_id")));
	                    baseDataF.ifPresent(numberFilter::and);
	                    break;
	                case assistData: // 辅助资料
	                    valueSource = "bos_assistantdata_detail";
	                    numberFilter.and(AssistantDataDetailConstant.Entity_Group.getFilter("=",
	                            asstactTypeEntity.getLong(AsstactTypeConstant.Entity_AssistantType)));
	                    break;
	                case none:
	                    logger.warn(asstactTypeName + "has an undefined value type with " + valueType);
	                    continue;
	                default:
	                    break;
                }

                DynamicObjectCollection entrys = assgrpEntity.getDynamicObjectCollection("entryentity");
                DynamicObject row = entrys.addNew();
                row.set("fieldname", asstactTypeEntity.getLong(AsstactTypeConstant.Entity_ID));
                // Manual-text types store the numbers joined by newlines; other types look up each
                // matching member and add its id to the multi-value field.
                if (AssistValueType.isManualTxt(valueType)) {
                    row.set("txtval", String.join("\n", asstactValueNumber));
                } else {
                    DynamicObjectCollection multiBaseDataValueEntry = row.getDynamicObjectCollection("value");
                    DynamicObjectCollection assistItemValueDOC = QueryServiceHelper.query(valueSource,
                            "id,name,number",
                            new QFilter[]{numberFilter});
                    for (DynamicObject assistItemValue : assistItemValueDOC) {
                        // Builds the display text returned as "msg" by swapping each found number
                        // for its name.
                        assgrp = assgrp.replace(assistItemValue.getString("number"),assistItemValue.getString("name"));
                        DynamicObject mulBaseRow = new DynamicObject(multiBaseDataValueEntry.getDynamicObjectType());
                        mulBaseRow.set("fbasedataid", assistItemValue.get("id"));
                        multiBaseDataValueEntry.add(mulBaseRow);
                    }
                }
                // count is the number of dimension types that added an entry row.
                count++;
            }
            if (count > 0) {
            	result.put("dyn",assgrpEntity);
            	result.put("msg",assgrp);
            }
            
        }
        return result;
	}

	/**
	 * Builds a data-expression record from expression text of exactly seven comma-separated
	 * fields: account number, dimensions, currency number, unit number, quantity, amount type,
	 * period range, e.g. "1001,,C01,,,1,0". Wrong field count or a badly formed dimension part
	 * throws; every other failure is returned as isright=false with errormsg so afterImportData
	 * throws it.
	 */
	private Map<String,Object> createExpressDynamic(IDataModel m,String expStr,int index,String autorowid) {
		MainEntityType autoExpEntityType = EntityMetadataCache.getDataEntityType(ENTITY_DATAEXP);
        DynamicObject autoExpEntity = (DynamicObject) autoExpEntityType.createInstance();
        Long orgId = (Long) m.getValue(Key_Orgid);
        Long booksTypeId = (Long) m.getValue(Key_Booktyepid);
        AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId.longValue(),booksTypeId.longValue());
        // Defaults to the book's base currency; a currency matched below replaces it.
        autoExpEntity.set("currency", accountBookInfo.getBaseCurrencyId());
        autoExpEntity.set("org", orgId);
        autoExpEntity.set(Key_Rowid, autorowid);
        
        //表达式
        String[] items = expStr.split(",");
        if(items.length !=7){
        	throw new KDBizException(String.format(ResManager.loadKDString("编码为：%1$s的模板第%2$s条分录表达式填写格式有误","AutoTransEditPlugin_8", "fi-gl-formplugin", new Object[0]),m.getValue("billno"),index));
        }
        
        String accountNumber = items[0];
        
		AutoTransService autoTransService = new AutoTransService(
				new AutoTransScheme(getModel().getDataEntity(true)));
		// The account is looked up by number within the account-table version that the current
		// scheme resolves to.
		QFBuilder qfBuilder=autoTransService.getAccountFilterInVersion(
				new QFilter("number", "=", accountNumber),false);
				
        List<QFilter> qfilters = new ArrayList<QFilter>(3);
		
		DynamicObject account =  BusinessDataServiceHelper.loadSingleFromCache("bd_accountview", "id,acctcurrency,measureunit,measureunitgroup,isqty,isassist,currencyentry,currencyentry.currency", qfBuilder.toArray());
		Map<String,Object> map = new HashMap<>(10);
        if(account == null){
        	map.put("errormsg", String.format(ResManager.loadKDString("编码为：%1$s的模板第%2$s条分录表达式科目编码填写有误","AutoTransEditPlugin_9", "fi-gl-formplugin", new Object[0]),m.getValue("billno"),index));
			map.put("isright", false);
			return map;
        }
        autoExpEntity.set("account", account.getLong("id"));
        
        String currencyNumber = items[2];
        if(StringUtils.isEmpty(currencyNumber)){
        	map.put("errormsg", String.format(ResManager.loadKDString("编码为：%1$s的模板第%2$s条分录表达式币别没填写","AutoTransEditPlugin_10", "fi-gl-formplugin", new Object[0]),m.getValue("billno"),index));
			map.put("isright", false);
			return map;
        }
        
        // For accounts of type "descurrency" only the account's listed currencies are accepted;
        // for any other account the currency may be any entry of bd_currency.
        if("descurrency".equals(account.getString("acctcurrency"))){//币别为指定币别
			List<Long> ids =  new ArrayList<>();
			for (DynamicObject dyn : account.getDynamicObjectCollection("currencyentry")) {
				Long acctCur = dyn.getLong("currency_id");
				ids.add(acctCur);
			}
			qfilters.add(new QFilter("id", "in", ids));
        }
		DynamicObjectCollection currencys = QueryServiceHelper.query("bd_currency", "id,number", qfilters.toArray(new QFilter[0]));
		if(currencys.isEmpty()){
			map.put("errormsg", String.format(ResManager.loadKDString("编码为：%1$s的模板第%2$s条分录表达式所填币别不符合条件","AutoTransEditPlugin_11", "fi-gl-formplugin", new Object[0]),m.getValue("billno"),index));
			map.put("isright", false);
			return map;
		}
		boolean flag = false;
		for (DynamicObject dyn : currencys) {
			if(currencyNumber.equals(dyn.getString("number"))){
				flag = true;
				autoExpEntity.set("currency", dyn.getLong("id"));
				break;
			}
		}
		if(!flag){
			map.put("errormsg", String.format(ResManager.loadKDString("编码为：%1$s的模板第%2$s条分录表达式所填币别不符合条件","AutoTransEditPlugin_11", "fi-gl-formplugin", new Object[0]),m.getValue("billno"),index));
			map.put("isright", false);
			return map;
		}
		// Quantity-tracked accounts require a unit and an integer quantity: "5" passes, "" and
		// "1.5" fail.
		if(account.getBoolean("isqty")){ //计量
			String unit = items[3];
			if(StringUtils.isEmpty(unit)){
				map.put("errormsg", String.format(ResManager.loadKDString("编码为：%1$s的模板第%2$s条分录表达式未填写计量单位","AutoTransEditPlugin_12", "fi-gl-formplugin", new Object[0]),m.getValue("billno"),index));
				map.put("isright", false);
				return map;
			}
			
			String qty = items[4];
			if(StringUtils.isEmpty(qty)){
				map.put("errormsg", String.format(ResManager.loadKDString("编码为：%1$s的模板第%2$s条分录表达式未填写数量","AutoTransEditPlugin_13", "fi-gl-formplugin", new Object[0]),m.getValue("billno"),index));
				map.put("isright", false);
				return map;
			}
			
			
			try{
				Integer.parseInt(qty);
			}catch(Exception e){
				map.put("errormsg", String.format(ResManager.loadKDString("编码为：%1$s的模板第%2$s条分录表达式数量填写不正确","AutoTransEditPlugin_14", "fi-gl-formplugin", new Object[0]),m.getValue("billno"),index));
				map.put("isright", false);
				return map;
			}
			
			long measureunitgroupid = account.getLong("measureunitgroup_id");
			
			qfilters.clear();
			// Units are limited to the account's unit group when it has one; with group 0 every
			// unit is a candidate.
			if(measureunitgroupid != 0l){
		        qfilters.add(new QFilter("group.id", "=", measureunitgroupid));
			}
			DynamicObjectCollection units = QueryServiceHelper.query("bd_measureunits", "id,number", qfilters.toArray(new QFilter[0]));
			// The literal text "null" skips the unit check and leaves the unit unset.
			if(!unit.equals("null")){
				if(units.isEmpty()){
					map.put("errormsg", String.format(ResManager.loadKDString("编码为：%1$s的模板第%2$s条分录表达式填写的计量单位不正确","AutoTransEditPlugin_15", "fi-gl-formplugin", new Object[0]),m.getValue("billno"),index));
					map.put("isright", false);
					return map;
				}
				
				flag = false;
				for (DynamicObject dyn : units) {
					if(unit.equals(dyn.getString("number"))){
						flag = true;
						autoExpEntity.set("unit", dyn.getLong("id"));
						break;
					}
				}
				if(!flag){
					map.put("errormsg", String.format(ResManager.loadKDString("编码为：%1$s的模板第%2$s条分录表达式填写的计量单位不正确","AutoTransEditPlugin_15", "fi-gl-formplugin", new Object[0]),m.getValue("billno"),index));
					map.put("isright", false);
					return map;
				}
			}
			
			
			autoExpEntity.set("qty", qty);
		}
		
		String amounttype = items[5];
		if(StringUtils.isEmpty(amounttype)){
			map.put("errormsg", String.format(ResManager.loadKDString("编码为：%1$s的模板第%2$s条分录表达式所未填写金额类型","AutoTransEditPlugin_16", "fi-gl-formplugin", new Object[0]),m.getValue("billno"),index));
			map.put("isright", false);
			return map;
		}
		// Amount type must be exactly "1", "2" or "3".
		if("1".equals(amounttype)||"2".equals(amounttype)||"3".equals(amounttype)){
			autoExpEntity.set("amounttype", amounttype);
		}else{
			map.put("errormsg", String.format(ResManager.loadKDString("编码为：%1$s的模板第%2$s条分录表达式填写的金额类型有误","AutoTransEditPlugin_17", "fi-gl-formplugin", new Object[0]),m.getValue("billno"),index));
			map.put("isright", false);
			return map;
		}
		
		boolean isassist = account.getBoolean("isassist");
		if(isassist){//核算维度
			String assist = items[1];
			// Dimensions are parsed only for accounts with dimensions and only when the text has a
			// ":"; parts are separated by "|", e.g. "TypeA:n1|TypeB:n2".
			if(!StringUtils.isEmpty(assist) && assist.indexOf(':') != -1){
				String[] assistArray = assist.split("\\|");
				Long assistId = buildAssistId(assistArray,index,m);
                autoExpEntity.set("assgrp", assistId);
			}
		}
		
		// 期间范围
		String periodRange = StringUtils.isEmpty(items[6]) ? "0" : items[6];
		Optional<String> optionalPeriodRange = IntStream.range(0, 5).boxed().map(Object::toString)
				.filter(range -> range.equals(periodRange)).findAny();

		if (!optionalPeriodRange.isPresent()) {
			map.put("errormsg", String.format(ResManager.loadKDString("编码为：%1$s的模板第%2$s条分录表达式填写的期间范围有误",
					"AutoTransEditPlugin_118", "fi-gl-formplugin", new Object[0]), m.getValue("billno"), index));
			map.put("isright", false);
			return map;
		}
		autoExpEntity.set("periodRange", periodRange);
		
		map.put("isright", true);
		map.put("dyn",autoExpEntity);
		return map;
	}

	/**
	 * Resolves "TypeName:number" pairs into a map from each type's flex field to a value and
	 * stores it as an assist record, returning its id. A type with a value source gets the id of
	 * the member with that number and is left out if no member has it; a type without a value
	 * source keeps the text itself.
	 */
	private Long buildAssistId(String[] assistArray,int index,IDataModel m) {
		Long assistId=0L;
        List<String> assist = new ArrayList<>(assistArray.length);
		Map<String, String> itemNameMap = new HashMap<>(assistArray.length);
		for (int i = 0; i < assistArray.length; i++) {
			String[] items = assistArray[i].split(":");
			// Each part must have exactly one ":", otherwise the row fails with an error naming
			// the bill and row.
			if(items == null || items.length != 2){
				throw new KDBizException(String.format(ResManager.loadKDString("编码为：%1$s的模板第%2$s条分录表达式填写核算维度格式不正确","AutoTransEditPlugin_18", "fi-gl-formplugin", new Object[0]),m.getValue("billno"),index));
			}
			assist.add(items[0]);
			itemNameMap.put(items[0], items[1]);
		}
		
		// Types are matched by name; a name that matches no type adds nothing.
		DynamicObjectCollection collection = QueryServiceHelper.query("bd_asstacttype", "valuesource,name,flexfield", new QFilter("name", "in", assist).toArray(),"index");
    	Map<String, String> itemNumberMap = new LinkedHashMap<>(collection.size());
		Map<String, String> flexfieldMap = new HashMap<>(collection.size());
    	for (DynamicObject dyn : collection) {
			itemNumberMap.put(dyn.getString("name"), dyn.getString("valuesource"));
			flexfieldMap.put(dyn.getString("name"), dyn.getString("flexfield"));
		}
    	Map<String,Object> map = new HashMap<>(itemNumberMap.size());

		for (Map.Entry<String, String> entry : itemNumberMap.entrySet()) {
			String name = entry.getKey();
			String number = entry.getValue();
			if (!StringUtils.isEmpty(number)) {
				DynamicObject dyn = QueryServiceHelper.queryOne(number, "id",
						new QFilter("number", "=", itemNameMap.get(name)).toArray());
				if (dyn != null) {
					map.put(flexfieldMap.get(name), dyn.get("id"));
				}
			} else {
				map.put(flexfieldMap.get(name), itemNameMap.get(name));
			}
		}
		assistId = rebuildAssgrpId(map);
		return assistId;
	}

	/**
	 * Lists the dimension item ids from the account's check-item entries; remove drops one 0 id
	 * from the list.
	 */
	private static List<Long> queryAccountAssist(Long accountId) {
        List<Long> idList = new ArrayList<>();
        DynamicObjectCollection dyns = QueryServiceHelper.query("bd_accountview", "checkitementry.asstactitem asstactitem",
                new QFilter("id", "=", accountId).toArray());
        for (DynamicObject dyn : dyns) {
            idList.add(dyn.getLong("asstactitem"));
        }
        idList.remove(Long.valueOf(0L));
        return idList;
    }

    /**
     * Turns flex field to value pairs into FlexData typed LONG for Long values and STRING for
     * String values, drops pairs with a null value, and stores them through FlexService against
     * the T_GL_ASSIST table on the "gl" route; the returned id is what gets set as the
     * expression's assgrp.
     */
    private static Long rebuildAssgrpId(Map<String, Object> flexFieldValueMap) {
        List<FlexEntireData.FlexData> flexDatas = new ArrayList<>();
        FlexEntireData flexEntireData = new FlexEntireData();
        for (Map.Entry<String, Object> entry : flexFieldValueMap.entrySet()) {
            FlexEntireData.FlexData flexData = flexEntireData.new FlexData();
            Object value = entry.getValue();
            if (value instanceof Long) {
                flexData.setDbType(FlexEntireData.FlexFieldDataType.LONG);
            } else if (value instanceof String) {
                flexData.setDbType(FlexEntireData.FlexFieldDataType.STRING);
            }
            flexData.setPropId(entry.getKey());
            flexData.setValue(value);
            if (value != null) {
                flexDatas.add(flexData);
            }
        }
        flexEntireData.setFlexDatas(flexDatas);
        MainEntityType mainEntity = new MainEntityType();
        mainEntity.setAlias("T_GL_ASSIST");
        mainEntity.setDBRouteKey("gl");
        Long assgrp = FlexService.saveFlexData(mainEntity, flexEntireData);
        return assgrp;
    }
    
    /**
     * Records the rows about to be deleted before they disappear: their row ids go to both
     * deleted-row lists (data expressions and dimension groups) and their percent-expression keys
     * to the percent list. The save operation receives these lists so the matching side records
     * can be removed with the bill.
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    	IDataModel model = this.getModel();
    	int[] rowIndexs = e.getRowIndexs();
		// 缓存被删除分录的行id及比例公式
    	if (rowIndexs.length > 0) {
    		List<Object> rowids = new ArrayList<>(rowIndexs.length);
			List<Object> expPks = new ArrayList<>(rowIndexs.length);
    		for (int i : rowIndexs) {
        		String rowid = model.getValue(Key_Rowid, i).toString();
        		rowids.add(rowid);
				Object exp= model.getValue(Key_PercentExp, i);
				expPks.add(exp);
        	}
    		AutoTransUtil.cacheDelRowids(this.getPageCache(), CACHE_KEY_DATADELROWIDS, rowids);
    		AutoTransUtil.cacheDelRowids(this.getPageCache(), CACHE_KEY_ASSGRPDELROWIDS, rowids);
			AutoTransUtil.cacheDelRowids(this.getPageCache(), CACHE_KEY_PERCENTDELROWIDS, expPks);
		}
    }
    
    @Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// 关闭时不检查数据变更
		e.setCheckDataChange(Boolean.FALSE);
	}
    
    /**
     * After a bill copy the rows still carry the source bill's row ids. Each row gets a new id;
     * the source's dimension-group records are cloned under the new ids and saved, data
     * expressions are copied into the page cache under the new ids, spreadsheet settings are
     * cloned and saved, and percent expressions are cloned by newPercentExp.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IDataModel model = this.getModel();
		long orgId = (long) model.getValue(Key_Orgid);
		// Records are loaded by the old row ids before genNewRowIDOnEntry is used, since the rows
		// are rewritten in the loop below.
		Map<Object, DynamicObject> originalRowID2Assgrp = getOriginalRowid2AssgrpAfterCopy(model);
		Map<String, String> old2NewRowID = genNewRowIDOnEntry((DynamicObjectCollection) model.getValue(Key_Entryentity));
		Map<String, String> newRowID2AssgrpDesc = new HashMap<>(originalRowID2Assgrp.size());
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(ENTITY_ASSGRP);
		CloneUtils cloneUtils = new CloneUtils(Boolean.FALSE, Boolean.TRUE);
		// The filter step only sets the new row id on each clone and records its description; it
		// keeps every element.
		Object[] newAssgrpDyos = originalRowID2Assgrp.values().stream()
				.map(assgrp -> (DynamicObject) cloneUtils.clone(dataEntityType, assgrp)).filter(newAssgrpDyo -> {
					String newRowID = old2NewRowID.get(newAssgrpDyo.getString(ASSGRPEXP_ROWID_KEY));
					newAssgrpDyo.set(ASSGRPEXP_ROWID_KEY, newRowID);
					String assgrpDesc = FPFormUtil
							.getDesc(newAssgrpDyo.getDynamicObjectCollection("entryentity"));
					newRowID2AssgrpDesc.put(newRowID, assgrpDesc);
					return true;
				}).toArray();
		SaveServiceHelper.save(dataEntityType, newAssgrpDyos);

		// Each iteration reads the old row id before the new one is written into the row, because
		// the cached expression and spreadsheet settings are found by the old id.
		int targetCount = model.getEntryRowCount(Key_Entryentity);
		for (int i = 0; i < targetCount; i++) {
			String oldAccountRowId = (String) model.getValue(Key_Rowid, i);
			String newAccountRowId = old2NewRowID.get(oldAccountRowId);
			String typeStr = (String) model.getValue(dataType, i);
			int typeInt = Integer.parseInt(typeStr);

			model.setValue(assgrpKey, newRowID2AssgrpDesc.get(newAccountRowId), i);
			// Types 5 and 6: the source row's expression (cache first, then database) is stored in
			// the page cache under the new id and saved with the bill; if none is found the row is
			// marked not set and a tip is shown.
			if (6 == typeInt || 5 == typeInt) {
				Object valueFromCache = AutoTransUtil.getValueFromCache(this.getPageCache(), CACHE_KEY_DATAEXP,
						oldAccountRowId, ENTITY_DATAEXP, getFilters(orgId, oldAccountRowId, Key_Rowid), Key_Rowid,
						CACHE_KEY_DATADELROWIDS, null);
				if (null != valueFromCache) {
					AutoTransUtil.updatePageCache(this.getPageCache(), CACHE_KEY_DATAEXP, newAccountRowId,
							valueFromCache, Key_Rowid, ENTITY_DATAEXP);
					model.setValue(Key_DataExpDesc, ResManager.loadKDString("已设置", "AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]), i);
				} else{
					this.getView().showTipNotification(ResManager.loadKDString("分录第","AutoTransEditPlugin_20", "fi-gl-formplugin", new Object[0]) + i + ResManager.loadKDString(ResManager.loadKDString("行公式丢失，改为第一个下拉值", "AutoTransEditPlugin_21", "fi-gl-formplugin", new Object[0]), "AutoTransEditPlugin_1", "fi-gl-formplugin", new Object[0]));
					model.setValue(Key_DataExpDesc, ResManager.loadKDString("未设置","AutoTransEditPlugin_22", "fi-gl-formplugin", new Object[0]), i);
				}
			}
			
			model.setValue(Key_Rowid,newAccountRowId,i);

			//复制excel引入设置
			if (11 == typeInt || 10 == typeInt) {
				Map<Object, DynamicObject> settings = BusinessDataServiceHelper.loadFromCache("gl_autotransexcelseting", new QFilter("autorowid", "=", oldAccountRowId).toArray());

				for(Map.Entry<Object, DynamicObject> setEntry : settings.entrySet()){
					DynamicObject dyo= setEntry.getValue();
					CloneUtils c=new CloneUtils(true, true);
					DynamicObject newAcct =(DynamicObject) c.clone(dyo);
					newAcct.set("autorowid",newAccountRowId);
					SaveServiceHelper.save(new DynamicObject[] {newAcct});
					model.setValue(Key_DataExpDesc, ResManager.loadKDString("已设置","AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]), i);
				}
			}
			
		}
		// Percent expressions are cloned after the loop so every row already has its new id.
		newPercentExp();
		initEnableAndVisible(); 
    }
	
	/**
	 * Maps each current row id to a new UUID; if two rows share an id, the later put wins and both
	 * map to the same new id.
	 */
	private Map<String, String> genNewRowIDOnEntry(DynamicObjectCollection entryCol) {
		Map<String, String> res = new HashMap<>(entryCol.size());
		entryCol.stream().map(entryDyo -> entryDyo.getString(Key_Rowid)).forEach(oldRowID -> {
			String s = res.put(oldRowID, getRowId());
		});
		return res;
	}

	/**
	 * Loads the dimension-group records of this org whose row ids appear on the bill, keyed by
	 * record primary key.
	 */
	private Map<Object, DynamicObject> getOriginalRowid2AssgrpAfterCopy(IDataModel model) {
		List<String> rowIDList = ((DynamicObjectCollection) model.getValue(Key_Entryentity)).stream()
				.map(entryDyo -> entryDyo.getString(Key_Rowid)).collect(Collectors.toList());
		QFilter orgFilter = new QFilter(orgKey, "=", model.getValue(Key_Orgid));
		QFilter rowIDFilter = new QFilter(ASSGRPEXP_ROWID_KEY, "in", rowIDList);
		Map<Object, DynamicObject> originalRowID2Assgrp = BusinessDataServiceHelper.loadFromCache(ENTITY_ASSGRP,
				new QFilter[] { orgFilter, rowIDFilter });
		return originalRowID2Assgrp;
	}
	
	/*
	 * 复制单据后，比例公式从数据库读取后另存一份，并回写新的主键
	 */
	private void newPercentExp(){
		// Rows whose percent type is not "1" have their percent expression cleared. For "1" rows
		// the referenced percent record is cloned and saved, and the new id written back; a
		// missing record resets the row to type "0". The row position is seq - 1.
		IDataModel model = this.getModel();
		DynamicObjectCollection entries = model.getEntryEntity(Key_Entryentity);
		Map<Long, Integer> pkToIndex=new HashMap<>(entries.size());
		for(DynamicObject row : entries) {
			int index = row.getInt("seq")-1;
			String ptype = row.getString(Key_PercentType);
			if(!"1".equals(ptype)) {//默认
				model.setValue(Key_PercentExpDesc, "",index);
				model.setValue(Key_PercentExp, 0L,index);
				continue;
			}
			long expPk=row.getLong(Key_PercentExp);
			// Keyed by primary key: if two rows point to the same record, only the last row is
			// kept in the map and updated.
			pkToIndex.put(expPk, index);
		}
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("gl_autotrans_percent");
		Map<Object, DynamicObject> exps = BusinessDataServiceHelper.loadFromCache(pkToIndex.keySet().toArray(), "gl_autotrans_percent");
		for (Map.Entry<Long, Integer> entry : pkToIndex.entrySet()) {
			DynamicObject dyn = exps.get(entry.getKey());
			if(dyn == null){
				model.setValue(Key_PercentExpDesc, "",entry.getValue().intValue());
				model.setValue(Key_PercentExp, 0L,entry.getValue().intValue());
				model.setValue(Key_PercentType, "0", entry.getValue().intValue());
				continue;
			}
			CloneUtils cloneUtils = new CloneUtils(Boolean.FALSE, Boolean.TRUE);
			Object clone = cloneUtils.clone(dataEntityType, dyn);
			Object[] save = SaveServiceHelper.save(dataEntityType, new Object[] {clone});
			if(save.length>0){
				DynamicObject newObj=(DynamicObject)save[0];
				model.setValue(Key_PercentExp, newObj.getLong("id"),entry.getValue().intValue());
			}
		}	
	}

	/**
	 * 拷贝某一行比例数据，如果有，需要重新储存一份信息
	 * @param rowIndex 拷贝行row
	 * @return 新的比例信息Id
	 */
	private Long getNewPercentExpOnLine(int rowIndex){
		// Clones one row's percent record for copyLine; returns 0 when the type is not "1", when
		// the record is missing or when the save returns nothing, so the new row then gets no
		// percent record.
		IDataModel model = this.getModel();
		DynamicObjectCollection entries = model.getEntryEntity(Key_Entryentity);
		Long pkToIndex = null;
		DynamicObject row = (DynamicObject)entries.get(rowIndex);
		int index = row.getInt("seq")-1;
		String ptype = row.getString(Key_PercentType);
		if(!"1".equals(ptype)) {
			return 0L;
		}
			pkToIndex=row.getLong(Key_PercentExp);
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("gl_autotrans_percent");
		DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache(pkToIndex, "gl_autotrans_percent");
		if(dyn == null){
			return 0L;
		}
		CloneUtils cloneUtils = new CloneUtils(Boolean.FALSE, Boolean.TRUE);
		Object clone = cloneUtils.clone(dataEntityType, dyn);
		Object[] save = SaveServiceHelper.save(dataEntityType, new Object[] {clone});
		if(save.length>0){
			DynamicObject newObj=(DynamicObject)save[0];
			return newObj.getLong("id");
		}
		return 0L;

	}

	/**
	 * Registers clicks on the like image and the row cells that open sub-forms, the toolbar
	 * listener that handles copyline, and before-lookup filters for org, account, voucher type,
	 * currency, unit and book type.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "imageap", assgrpType, assgrpKey, dataType, Key_DataExpDesc,Key_PercentExpDesc, AutoTransConstant.Entry_QTY_FormulaShow.key });// 绑定点击事件
		this.addItemClickListeners(new String[] { "advcontoolbarap" });

		// F7过滤
		addOrgF7SelecFilter(e);
		addAccountF7SelectFilter(e);
		addVchTypeF7SelectFilter(e);
		addCurrencyF7SelectFilter(e);
		addMeasureUnitF7SelectFilter(e);
		addBookTypeF7Filter(e);

	}

	/**
	 * 按组织过滤账簿
	 * 
	 * @param e
	 */
	private void addBookTypeF7Filter(EventObject e) {
		// Book types offered are limited to those the current org has books for, computed each
		// time the lookup opens so a changed org is followed.
		BasedataEdit book = (BasedataEdit)this.getControl(Key_BookType);
		book.addBeforeF7SelectListener(evt->{
			ListShowParameter showParam = (ListShowParameter)evt.getFormShowParameter();
			long orgId = (Long) this.getModel().getValue(Key_Orgid);
			Tuple2<Long, Map<Long, Long>> bookTypesByOrg = this.getBookTypesByOrg(orgId);
			Set<Long> bookTypes = new HashSet<Long>();
			
			bookTypes.addAll(bookTypesByOrg.t2.keySet());
			showParam.getListFilterParameter().getQFilters().add(new QFilter("id", "in", bookTypes));
		});
		
		
	}
	
	/**
	 * 计量单位过滤
	 * @param e
	 */
	private void addMeasureUnitF7SelectFilter(EventObject e) {
		// When the row's account has a unit group, units are limited to that group; without an
		// account or group no filter is added.
		BasedataEdit unitEdit = (BasedataEdit)this.getControl("measureunitid");
		unitEdit.addBeforeF7SelectListener(evt->{
		Long groupId;
		QFilter filter;
		DynamicObject accoutDyn = (DynamicObject)this.getModel().getValue(accountKey, evt.getRow());
		if(accoutDyn != null) {
			groupId = accoutDyn.getLong("measureunitgroup_id");
			filter=null;
			if(groupId != 0L) {
				filter=new QFilter("group.id","=",groupId);
				ListShowParameter showParam = (ListShowParameter)evt.getFormShowParameter();
				ListFilterParameter filterParam = showParam.getListFilterParameter();
				List<QFilter> filters = filterParam.getQFilters();
				filters.add(filter);
			}
		}
		});
	}
	/**
	 * 币别过滤
	 * @param e
	 */
	private void addCurrencyF7SelectFilter(EventObject e) {
		// Only "descurrency" accounts get a filter: their listed currencies plus the book's base
		// currency; other accounts leave the list open.
		BasedataEdit curEdit = (BasedataEdit)this.getControl("currencyid");
		curEdit.addBeforeF7SelectListener(evt->{
			QFilter filter;
			DynamicObject accoutDyn = (DynamicObject)this.getModel().getValue(accountKey, evt.getRow());
			if (accoutDyn != null) {
				List<Long> ids =  new ArrayList<>();
				if("descurrency".equals(accoutDyn.get("acctcurrency"))){//币别为指定币别
					DynamicObjectCollection coll = (DynamicObjectCollection)accoutDyn.get("currencyentry");
					for (DynamicObject dyn : coll) {
						Long acctCur = dyn.getLong("currency_id");
						ids.add(acctCur);
					}
					ids.add(getAcctBook().getBaseCurrencyId());
					filter = new QFilter("id", "in", ids);
					ListShowParameter showParam = (ListShowParameter)evt.getFormShowParameter();
					ListFilterParameter filterParam = showParam.getListFilterParameter();
					List<QFilter> filters = filterParam.getQFilters();
					filters.add(filter);
				} 
			} 
		});
	}

	/**
	 * 系统凭证类型过滤
	 * @param e
	 */
	private void addVchTypeF7SelectFilter(EventObject e) {
		// Voucher types are limited to those visible to the org through the base-data filter.
		BasedataEdit vouchertype = (BasedataEdit)this.getControl("vouchertypeid");
		vouchertype.addBeforeF7SelectListener(evt->{
			List<QFilter> qFilters=new ArrayList<>();
			long orgId = (long) getModel().getValue("org_Id");
			QFilter orgFilter=  BaseDataServiceHelper.getBaseDataFilter("gl_vouchertype", Long.valueOf(orgId));
			qFilters.add(orgFilter);
			ListShowParameter showParam = (ListShowParameter)evt.getFormShowParameter();
			ListFilterParameter filterParam = showParam.getListFilterParameter();
			List<QFilter> filters = filterParam.getQFilters();
			filters.addAll(qFilters);
		});
	}

	/**
	 * 按权限过滤核算组织
	 * 
	 * @param e
	 */
	private void addOrgF7SelecFilter(EventObject e) {
		// Orgs are limited to those the user may view for this form.
		BasedataEdit orgEdit = (BasedataEdit) getView().getControl(orgKey);
		if (orgEdit != null) {
			orgEdit.addBeforeF7SelectListener(evt -> {
				QFilter f = AccSysUtil.getAcctOrgFilter(getView().getEntityId(), Boolean.FALSE,PermissonType.VIEW);
				List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter()
						.getQFilters();
				filters.add(f);
			});
		}
	}

	/**
	 * 按科目表过滤科目
	 * 
	 * @param e
	 */
	private void addAccountF7SelectFilter(EventObject e) {
		
		// transType is read once here, when listeners register, not each time the lookup opens.
		AutoTransService autoTransService = new AutoTransService(
				new AutoTransScheme(getModel().getDataEntity(true)));

//		多版本科目表过滤
		BasedataEdit acctTarget = (BasedataEdit) getView().getControl(accountKey);
		Object transType = getModel().getValue(Key_TranType);
		acctTarget.addBeforeF7SelectListener(evt -> {
			// checkOrg and checkBook throw when org or book type is empty, which stops the lookup
			// from opening.
			checkOrg();
			checkBook();
			
			ListFilterParameter filterParam = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
			
			List<QFilter> qFilters = filterParam.getQFilters();
			// Filters matched by GLUtil.isLastVersionFilter are removed and the scheme's
			// account-version filter is added in their place.
			qFilters.removeIf(GLUtil::isLastVersionFilter);
			// For transfer type "2" only accounts of type "2" with ischangecurrency "0", or of
			// type "4", are offered.
			QFilter customFilter = "2".equals(transType) ?
					QFilter.of("(accounttype.accounttype=? and ischangecurrency='0') or accounttype.accounttype=?", new Object[]{"2", "4"})
					: null;
			QFBuilder filter = autoTransService.getAccountFilterInVersion(customFilter, false);
			qFilters.addAll(filter.toList());
		});
	}
	
	private void checkOrg() {
		DynamicObject orgDb = (DynamicObject) getModel().getValue(orgKey);
		if (null == orgDb) {
			throw new KDBizException(ResManager.loadKDString("核算组织为空，请先选择核算组织", "TransPLProgramsEdit_1", "fi-gl-formplugin", new Object[0]));
		}
	}
	
	private void checkBook() {
		DynamicObject bookDb = (DynamicObject) getModel().getValue(Key_BookType);
		if (null == bookDb) {
			throw new KDBizException(ResManager.loadKDString("账簿类型为空，请先选择账簿类型", "TransPLProgramsEdit_4", "fi-gl-formplugin", new Object[0]));
		}
	}	

	/**
	 * Handles the copyline toolbar item: the first selected row is copied; with nothing selected a
	 * tip is shown.
	 */
	@Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "copyline":
                EntryGrid grid = (EntryGrid) this.getControl(Key_Entryentity);
                int[] rows = grid.getSelectRows();
                if (rows.length > 0) {
                	int curIndex = rows[0];
                    if (curIndex >= 0) {
                        copyLine(curIndex,grid);
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行操作。", "AutoTransEditPlugin_24", "fi-gl-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }

    }
    
    /**
     * Inserts a row directly below curIndex and copies its fields into it. The "copy" page-cache
     * flag is set while the data source and formula fields are written, so preShowExeFrom and
     * afterQtyFromChanged do not open editors or reset values. Side records follow the new row id:
     * cached data expression and dimension-group values are copied in the page cache, spreadsheet
     * settings are cloned and saved, and the percent record is cloned.
     */
    private void copyLine(int curIndex,EntryGrid grid) {
    	IDataModel m = this.getModel();
    	// 在当前分录下面插入一行，并复制当前行的数据到插入行

    	// 插入行
    	int newIndex = m.insertEntryRow("autotransentry", curIndex + 1);
    	grid.selectRows(newIndex);

    	// 摘要
    	m.setValue("autodescription", m.getValue("autodescription", curIndex), newIndex);
    	// 科目
    	m.setValue("accountid", m.getValue("accountid", curIndex), newIndex);
    	// 币种
    	m.setValue("currencyid", m.getValue("currencyid", curIndex), newIndex);


		// 数据来源
		getPageCache().put("copy", "copy");
		m.setValue("datasourcetype", m.getValue("datasourcetype", curIndex), newIndex);
		getPageCache().remove("copy");

		// 自动比例
    	m.setValue("autopercent", m.getValue("autopercent", curIndex), newIndex);
    	m.setValue("percent", m.getValue("percent", curIndex), newIndex);
    	// 核算维度类型
    	m.setValue("assisttranstype", m.getValue("assisttranstype", curIndex), newIndex);
    	// 核算维度
    	m.setValue(assgrpKey, m.getValue(assgrpKey, curIndex), newIndex);
    	//数量单位
    	m.setValue("measureunitid", m.getValue("measureunitid", curIndex), newIndex);
    	// 数量
    	m.setValue("qty", m.getValue("qty", curIndex), newIndex);

    	// 金额
    	m.setValue("originalamount", m.getValue("originalamount", curIndex), newIndex);
    	

        String oldAutorowid = (String) m.getValue("autorowid", curIndex);
        String newAutorowid = getRowId(); // 生成新的，否则会与新增分录的时候冲突
        
        m.setValue(Key_Rowid,newAutorowid, newIndex);
        
    	// 表达式恢复
        String rptexp = (String) m.getValue("rptexp", curIndex);
		// Set again for the second batch of copied fields, which also fire change handlers.
		getPageCache().put("copy", "copy");

    	String datasourcetype = (String) m.getValue("datasourcetype",curIndex);
    	m.setValue("datasourcetype", datasourcetype, newIndex);

		Object bcmFormula = m.getValue("bcmformulajson", curIndex);
		m.setValue("bcmformulajson", bcmFormula, newIndex);
		Object qtyFormula = m.getValue(AutoTransConstant.Entry_QTY_FORMULA.toString(), curIndex);
		m.setValue(AutoTransConstant.Entry_QTY_FORMULA.toString(), qtyFormula, newIndex);
		Object qtyFrom = m.getValue(AutoTransConstant.Entry_QTY_FROM.toString(), curIndex);
		m.setValue(AutoTransConstant.Entry_QTY_FROM.toString(), qtyFrom, newIndex);
		String percentType=(String) m.getValue(Key_PercentType,curIndex);
		m.setValue(Key_PercentType, percentType,newIndex);
		// A new percent record is cloned rather than sharing the source row's key, so editing or
		// deleting one row does not touch the other.
		Long newPercentExp=getNewPercentExpOnLine(curIndex);
		m.setValue(Key_PercentExp, newPercentExp,newIndex);
		String percentdesc=(String) m.getValue(Key_PercentExpDesc,curIndex);
		m.setValue(Key_PercentExpDesc, percentdesc,newIndex);

		String percent=(String) m.getValue(Key_Percent,curIndex);
		m.setValue(Key_Percent, percent,newIndex);

		String dc=(String) m.getValue("dc",curIndex);
		m.setValue("dc", dc,newIndex);

		getPageCache().remove("copy");

		setFormulaSetStatus(AutoTransConstant.Entry_QTY_FORMULA.toString());

		// The row is marked set if either report text or an amount formula was copied.
		if(kd.bos.util.StringUtils.isNotEmpty(rptexp)
			|| kd.bos.util.StringUtils.isNotEmpty((String) bcmFormula))
        {
            m.setValue("rptexp", rptexp, newIndex);
            m.setValue(Key_DataExpDesc, ResManager.loadKDString("已设置","AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]), newIndex);
        }
        
        //复制excel引入设置
        if (11 == Integer.parseInt(datasourcetype) || 10 == Integer.parseInt(datasourcetype)) {
			Map<Object, DynamicObject> settings = BusinessDataServiceHelper.loadFromCache("gl_autotransexcelseting", new QFilter("autorowid", "=", oldAutorowid).toArray());

			for(Map.Entry<Object, DynamicObject> setEntry : settings.entrySet()){
				DynamicObject dyo= setEntry.getValue();
				CloneUtils c=new CloneUtils(true, true);
				DynamicObject newAcct =(DynamicObject) c.clone(dyo);
				newAcct.set("autorowid",newAutorowid);
				SaveServiceHelper.save(new DynamicObject[] {newAcct});
				m.setValue(Key_DataExpDesc, ResManager.loadKDString("已设置","AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]), newIndex);
			}
		}
		
		long orgId = (long) m.getValue(Key_Orgid);
    	// The source row's data expression (page cache first, database second) is copied to the
    	// page cache under the new row id so it is saved with the bill.
    	Object valueFromCache = AutoTransUtil.getValueFromCache(this.getPageCache(), CACHE_KEY_DATAEXP, oldAutorowid,
    			ENTITY_DATAEXP, getFilters(orgId, oldAutorowid, DATAEXP_ROWID_KEY), DATAEXP_ROWID_KEY, CACHE_KEY_DATADELROWIDS, null);
    	if(valueFromCache != null){
    		AutoTransUtil.updatePageCache(this.getPageCache(), CACHE_KEY_DATAEXP, newAutorowid, valueFromCache, DATAEXP_ROWID_KEY, ENTITY_DATAEXP);	
			m.setValue(Key_DataExpDesc, ResManager.loadKDString("已设置","AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]), newIndex);
    	}
		Object assgrpFromCache = AutoTransUtil.getValueFromCache(this.getPageCache(), CACHE_KEY_ASSGRPEXP, oldAutorowid,
				ENTITY_ASSGRP, getFilters(orgId, oldAutorowid, ASSGRPEXP_ROWID_KEY), ASSGRPEXP_ROWID_KEY,
				CACHE_KEY_ASSGRPDELROWIDS, null);
		if (assgrpFromCache != null) {
			AutoTransUtil.updatePageCache(this.getPageCache(), CACHE_KEY_ASSGRPEXP, newAutorowid, assgrpFromCache,
					ASSGRPEXP_ROWID_KEY, ENTITY_ASSGRP);
		}
		
	}

	/**
	 * Fills defaults for a new bill: book type and voucher type from the org, voucher date type
	 * "1", transfer type and entry sort 1, creation time, one default entry row and the creator's
	 * department. Everything is skipped when the page cache key PeriodEndingSolveUtil_exchangeBook
	 * holds "true".
	 */
	@Override
    public void afterCreateNewData(EventObject e) {
    	IDataModel dataModel = getModel();
        DynamicObject info = dataModel.getDataEntity();//单据数据
        //切换账簿后重新创建的页面不再初始化默认值
        IPageCache cache = this.getPageCache();
        String exchangeBookCache = cache.get("PeriodEndingSolveUtil_exchangeBook");
        if(!"true".equals(exchangeBookCache)) {
        	
        	long orgId = (long) dataModel.getValue(Key_Orgid);
        	setDefaultValueByOrg(orgId,Boolean.FALSE);
        	this.getModel().setValue("voucherdatetype", "1");
        	info.set("transfertype", 1);//生成模式 默认1
        	info.set("voucherentrysort", 1);//分录排序 默认1

        	info.set("createtime", new Date());

        	createNewEntryData(dataModel);

        	setCreatorInfo();
        	
        	initEnableAndVisible();
        }
    }

    /**
     * Shows the creator's department names in dptnames; nothing happens without a creator.
     */
    private void setCreatorInfo() {
        DynamicObject creator = (DynamicObject)this.getModel().getValue("creator");
        if (creator != null) {
            Long creatorId = creator.getLong("id");
            Map<String, Object> dpt = GlFormUtil.getDptNameByUserId(creatorId);
            this.getModel().setValue("dptnames",dpt.get("dpt"));
        }
    }
    
    /**
     * For each row, sets quantity and currency editing by account and enables the dimension cell
     * only for accounts with dimensions. The dimension column is shown when any row's account has
     * dimensions, then percent column visibility is set from the percent types.
     */
    private void initEnableAndVisible(){
    	IDataModel model = getModel();
		IFormView view = getView();
		DynamicObjectCollection coll = model.getEntryEntity(Key_Entryentity);
		boolean flag=false;
		boolean hasExp = false;
		for (int i =0 ; i<coll.size();i++) {
			DynamicObject row = (DynamicObject)coll.get(i);
			final DynamicObject accountDyn = row.getDynamicObject(accountKey);
			enableMUT(accountDyn,i);
			enableCurrency(i);
			if (accountDyn != null && accountDyn.getBoolean("isassist")) {
				flag = true;
				view.setEnable(Boolean.TRUE, i, assgrpKey);
			} else {
				view.setEnable(Boolean.FALSE, i, assgrpKey);
			}
			
			final String dtype = row.getString(dataType);
			if (StringUtils.isNumeric(dtype)) {
				int type = Integer.parseInt(dtype);
				switch (type) {
					case 5:
					case 6:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
						hasExp = true;
						break;
					default:
						break;
				}
			}
			
		}	
		
		//有科目启用核算维度时显示核算维度列
		view.setVisible(flag, assgrpKey);
		setPercentVisible();
	}
    
	/**
	 * Returns the flex fields used by accounts of "in" rows that no "out" row account uses. Rows
	 * of data type 2 to 5 count as out, all others as in. An account used on both an out and an in
	 * row counts only as out, because the out set is checked first for each query row.
	 */
	private Set<String> analyzeAccountAssgrp() {
		Set<Long> outAcctIds = new HashSet<>();
		Set<Long> inAcctIds = new HashSet<>();
		
		IDataModel model = getModel();
		DynamicObjectCollection coll = model.getEntryEntity(Key_Entryentity);
		for (DynamicObject row : coll) {
			long accountId = row.getLong("accountid_id");
			int rowDataType = row.getInt(dataType);
			if (5 == rowDataType || 4 == rowDataType || 3 == rowDataType || 2 == rowDataType) {
				outAcctIds.add(accountId);
			} else {
				inAcctIds.add(accountId);
			}
		}
			
		Set<String> transInFlexField = new HashSet<>();
		Set<String> transOutFlexField = new HashSet<>();
		QFilter fid = new QFilter("id", "in", outAcctIds).or(new QFilter("id", "in", inAcctIds));
		String sel = "checkitementry.asstactitem.flexfield flexfield, id";
		DataSet acctSet = QueryServiceHelper.queryDataSet("getAccountAssist", "bd_accountview", sel,
				   new QFilter[] { fid }, null);
		try {
			for(Row row : acctSet) {
				String flexfield = row.getString("flexfield");
				// A null flex field means the account has no dimension items.
				if (flexfield == null) { // null就表示科目没有传入传出核算维度
					continue;
				}
				long acctId = row.getLong("id");
				if (outAcctIds.contains(acctId)) {
					transOutFlexField.add(flexfield);
				} else {
					transInFlexField.add(flexfield);
				}
			}
		}finally {
			if(acctSet != null)
				acctSet.close();
		}
		
		Set<String> notIncludeFlexField = new HashSet<>();
		for (String flexField : transInFlexField) {
			if (!transOutFlexField.contains(flexField)) {
				notIncludeFlexField.add(flexField);
			}
		}
		return notIncludeFlexField;
	}

	/**
	 * After binding, remembers the current book type so a cancelled book change can be rolled
	 * back, then sets editing and visibility, fills missing row ids and sets the "set" labels.
	 * Rows of report types 8 and 9 get every comassist* field locked.
	 */
	@Override
    public void afterBindData(EventObject eventobject) {
        super.afterBindData(eventobject);
        enableEntryMUT();//加载完数据即enable数量和单位
        
        DynamicObject book = (DynamicObject)getModel().getValue("bookstype");
        if( book != null){
            String bookId = book.getString("id");
            getPageCache().put(CacheKey_OldBookType,bookId);
        }
        
        initEnableAndVisible();      
        customSelIn(-1);
        setCreatorInfo();
        setRowIdByAccountChanged();
        setExpDesc();
        final DynamicObjectCollection autoTransEntry = this.getModel().getEntryEntity(Key_Entryentity);
        final List<String> allComAssistKeys = ((List<String>) this.getModel().getDataEntityType().getAllFields().keySet().stream()
                .filter(field -> field.startsWith("comassist"))
                .collect(Collectors.toList()));
        //按报表取数的分录，公共维度不可编辑
        for (int index = 0; index < autoTransEntry.size(); index++) {
            final String dataSourceType = ((DynamicObject) autoTransEntry.get(index)).getString("datasourcetype");
            if ("8".equals(dataSourceType) || "9".equals(dataSourceType)) {
                this.getView().setEnable(Boolean.FALSE, index, allComAssistKeys.toArray(new String[0]));
            }
        }
    }
    
    /*
     * 加载完数据以后，更新表达式描述
     */
    private void setExpDesc(){
    	// Labels are set only once an org is chosen.
    	IDataModel model = this.getModel();
    	long orgid = (Long)model.getValue(Key_Orgid);
    	if(orgid>0){
    		DynamicObjectCollection entries = model.getEntryEntity(Key_Entryentity);
			for (DynamicObject entry : entries) {
				qtyShowSet(entry);
				amountShowSet(entry, orgid);
        	}
    	}
    }

	/**
	 * Marks the quantity formula as set when the row's quantity source reports it as set for the
	 * stored formula.
	 */
	private void qtyShowSet(DynamicObject entry) {
		IDataModel model = this.getModel();
		AutoTransQtyTypeEnum curQtyType = AutoTransQtyTypeEnum.valueOfHash(entry.getString(AutoTransConstant.Entry_QTY_FROM.toString()));
		if (curQtyType.haveSet(entry.getString(AutoTransConstant.Entry_QTY_FORMULA.toString()))) {
			model.setValue(AutoTransConstant.Entry_QTY_FormulaShow.toString(), ResManager.loadKDString("已设置", "AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]), entry.getInt("seq") -1);
		}
	}

	/**
	 * Sets the data-source label by type: 5 and 6 when an expression exists in the page cache or
	 * database, 8 and 9 when rptexp is non-empty, 10 and 11 when a spreadsheet setting exists, 12
	 * and 13 from the amount formula. Percent type "1" with a positive key shows set; any other
	 * type has its key reset to 0. Row positions are seq - 1.
	 */
	private void amountShowSet(DynamicObject entry, long orgid) {
		IDataModel model = this.getModel();
		String type = entry.getString(dataType);

		if(protransferout.equals(type) || protransferin.equals(type)){
			String autoRowId = entry.getString(Key_Rowid);
			if(StringUtils.isNotBlank(autoRowId)){
				Object valueFromCache = AutoTransUtil.getValueFromCache(this.getPageCache(), CACHE_KEY_DATAEXP, autoRowId,
						ENTITY_DATAEXP, getFilters(orgid, autoRowId, DATAEXP_ROWID_KEY), DATAEXP_ROWID_KEY, CACHE_KEY_DATADELROWIDS, null);
				if (StringUtils.isNotBlank(valueFromCache)) {
					model.setValue(Key_DataExpDesc, ResManager.loadKDString("已设置","AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]), entry.getInt("seq")-1);
				}
			}
		}
		switch (type) {
		case "8":
		case "9":
			String exp = (String) model.getValue("rptexp", entry.getInt("seq")-1);
			if(kd.bos.util.StringUtils.isNotEmpty(exp)){
			model.setValue(Key_DataExpDesc, ResManager.loadKDString("已设置","AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]), entry.getInt("seq")-1);
			}
			break;
		case "10":
		case "11":
			String autorowid = (String) model.getValue(Key_Rowid, entry.getInt("seq")-1);
			List<Object> ids = QueryServiceHelper.queryPrimaryKeys("gl_autotransexcelseting",
					 new QFilter("autorowid", "=", autorowid).toArray(),
					 null, 1);

			if(!ids.isEmpty()){
				model.setValue(Key_DataExpDesc, ResManager.loadKDString("已设置","AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]), entry.getInt("seq")-1);
			}
			break;
		case "13" :
		case "12" : 
			setBCMFormulaSetedStatus(entry.getInt("seq") - 1, AutoTransConstant.Entry_AMT_FORMULA);
			break;
		default:
			break;
		}

		
		String ptype = entry.getString(Key_PercentType);
		if("1".equalsIgnoreCase(ptype)){
			long percentExp = entry.getLong(Key_PercentExp);
			if(percentExp>0 ){
				model.setValue(Key_PercentExpDesc, ResManager.loadKDString("已设置","AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]), entry.getInt("seq")-1);
			}
		}else{
			model.setValue(Key_PercentExp, 0L,entry.getInt("seq")-1);
		}
		
	}

	/**
	 * Dispatches sub-form results by the action id given when the form was opened. Null return
	 * data changes nothing. The current row index is read before dispatch and used by the report,
	 * percent and spreadsheet branches.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		if (e.getReturnData() == null) {
			return;
		}
		IDataModel model = this.getModel();
		int curIndex = model.getEntryCurrentRowIndex(Key_Entryentity);
		if ("gl_autotransexpression".equals(actionId)) { // 数据来源

			// 表达式内容未改变时不更新缓存
			Map<String, Object> resultMap = (Map<String, Object>) e.getReturnData();
			if (resultMap.get("value") != null) {
				String strObj = (String) resultMap.get("value");
				String autoRowId = (String) resultMap.get("autoRowId");
				long orgid = (Long) model.getValue(Key_Orgid);
				Object oldVal = AutoTransUtil.getValueFromCache(this.getPageCache(), CACHE_KEY_DATAEXP, autoRowId,
						ENTITY_DATAEXP, getFilters(orgid, autoRowId, DATAEXP_ROWID_KEY), DATAEXP_ROWID_KEY, CACHE_KEY_DATADELROWIDS, null);
				// The cache is written only when the returned expression differs from what the
				// cache or database already holds.
				if (!strObj.equals(oldVal)) {
					AutoTransUtil.updatePageCache(this.getPageCache(), CACHE_KEY_DATAEXP, autoRowId, strObj,
							DATAEXP_ROWID_KEY, ENTITY_DATAEXP);
				}
				int index = model.getEntryCurrentRowIndex(Key_Entryentity);
				model.setValue(Key_DataExpDesc, ResManager.loadKDString("已设置","AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]), index);
			}
		} else if (ENTITY_ASSGRP.equals(actionId)) { // 核算维度
			Map<String, Object> resultMap = (Map<String, Object>) e.getReturnData();
			if (resultMap.get("value") != null) {
				String expression = (String) resultMap.get("express");
				String strObj = (String) resultMap.get("value");
				String indexStr = (String) resultMap.get("index");
				int index=0;
				if (StringUtils.isBlank(indexStr)) {
					this.getView().showTipNotification(ResManager.loadKDString("返回数据有误，请重新编辑表达式","AutoTransEditPlugin_25", "fi-gl-formplugin", new Object[0]));
					return ;
				}else{
					index = Integer.parseInt(indexStr);
				}
				String columnKey = (String) resultMap.get(ASSGRPEXP_ROWID_KEY);
				// Long text is cut to its first 100 characters plus "...", e.g. 130 characters
				// become 103.
				if(expression.length()>100){
					expression=expression.substring(0, 100)+"...";
				}
				model.setValue(assgrpKey, expression, index);
				this.getPageCache().remove(columnKey);
				long orgid = (Long) model.getValue(Key_Orgid);
				Object oldVal = AutoTransUtil.getValueFromCache(this.getPageCache(), CACHE_KEY_ASSGRPEXP, columnKey, ENTITY_ASSGRP,
						getFilters(orgid, columnKey, ASSGRPEXP_ROWID_KEY), ASSGRPEXP_ROWID_KEY, CACHE_KEY_ASSGRPDELROWIDS,null);
				if (!strObj.equals(oldVal)) {
					AutoTransUtil.updatePageCache(this.getPageCache(), CACHE_KEY_ASSGRPEXP, columnKey, strObj, ASSGRPEXP_ROWID_KEY, ENTITY_ASSGRP);
				}
			}
		}else if("reporttovoucher".equals(actionId)){
			String jsonresult = (String)e.getReturnData();
			if(StringUtils.isNotBlank(jsonresult)){
				model.setValue("rptexp", jsonresult, curIndex);
				model.setValue(Key_DataExpDesc, ResManager.loadKDString("已设置","AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]), curIndex);
			}
		}else if("gl_autotrans_percent".equals(actionId)){
			Map<String, Object> data = (Map<String, Object>) e.getReturnData();
			if(data!=null){
				model.setValue(Key_PercentExpDesc, ResManager.loadKDString("已设置","AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]), curIndex);
				model.setValue(Key_PercentExp, data.get("data-pk"), curIndex);
			}
		}else if("excelvoucher".equals(actionId)){
			model.setValue(Key_DataExpDesc, ResManager.loadKDString("已设置","AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]), curIndex);
			
		}else if("openedperiod-closecallback".equals(actionId)){
			Object returnData = e.getReturnData();
			if(returnData instanceof ListSelectedRowCollection ) {
				ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection) returnData;
				Object[] periodIds = selectedRowCollection.getPrimaryKeyValues();
				IFormView view = getView();
				Object[] schemePkValues = new Object[]{this.getModel().getDataEntity().getPkValue()};
				// The first selected period is used, or 0 when none was selected, and voucher
				// generation runs for this scheme with it.
				Long openedPeriod = periodIds.length > 0 ? Long.parseLong(periodIds[0].toString()) : 0L;
				FPFormUtil.doGenerateVoucherWithSpecifiedPeriod(view,view.getEntityId(), schemePkValues, openedPeriod);
			}
		}  else if(AutoTransConstant.Entry_BCM_FormulaPicker.key.equals(actionId)) {
			// isAmountTypeChanged reads and clears the flag set when the picker was opened for an
			// amount formula; without it the result goes to the quantity formula.
			final String formulaFieldKey = isAmountTypeChanged() ? AutoTransConstant.Entry_AMT_FORMULA.key : AutoTransConstant.Entry_QTY_FORMULA.key;
			this.getModel().setValue(formulaFieldKey, e.getReturnData());
			setFormulaSetStatus(formulaFieldKey);
		}
	}

	/**
	 * Shows "set" for the current row when the formula field is non-empty, otherwise clears the
	 * label. The quantity formula maps to its own display field; any other key maps to the amount
	 * display field.
	 */
	private void setFormulaSetStatus(String fieldKey) {
        final int curIndex = this.getModel().getEntryCurrentRowIndex(Key_Entryentity);
        final String formulaStr = (String) this.getModel().getValue(fieldKey, curIndex);
        final String statusStr = StringUtils.isEmpty(formulaStr) ?
                "" :
                ResManager.loadKDString("已设置", "AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]);
        final String showFieldKey = AutoTransConstant.Entry_QTY_FORMULA.toString().equals(fieldKey) ?
				AutoTransConstant.Entry_QTY_FormulaShow.toString() :
                AutoTransConstant.Entry_AMT_FormulaShow.toString();
        this.getModel().setValue(showFieldKey, statusStr);
    }

	/**
	 * Reads and removes the flag, so a second call returns false.
	 */
	private boolean isAmountTypeChanged() {
		final String formOpenType = getPageCache().get("bcm-form-open-type");
		getPageCache().remove("bcm-form-open-type");
		return "amount".equals(formOpenType);
	}

	private void cacheFormOpenType(boolean isAmountChanged) {
		getPageCache().put("bcm-form-open-type", isAmountChanged ? "amount" : "qty");
	}

	/**
	 * On save, every pending cached value and deleted-row list is serialized as JSON into an
	 * option variable named after its cache key, plus the org id when deleted-row lists are
	 * passed. On voucher generation, when the scheme has periods returned by
	 * getGeneratePeriodByFinalProcessScheme, a period list is shown and this operation is
	 * cancelled; generation continues from closedCallBack with the chosen period.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		AbstractOperate operate = (AbstractOperate) args.getSource();
		if ("save".equals(operate.getOperateKey())) { // 保存时，将缓存的表达式及删除行信息传给操作
			OperateOption operateOption = OperateOption.create();
			Map<String, Object> allAssgrpExpFromCache = AutoTransUtil.getAllExpFromCache(this.getPageCache(),
					CACHE_KEY_ASSGRPEXP);
			if (!allAssgrpExpFromCache.isEmpty()) {
				operateOption.setVariableValue(CACHE_KEY_ASSGRPEXP, SerializationUtils.toJsonString(allAssgrpExpFromCache));
			}
			Map<String, Object> allDataExpFromCache = AutoTransUtil.getAllExpFromCache(getPageCache(),
					CACHE_KEY_DATAEXP);
			if (!allDataExpFromCache.isEmpty()) {
				operateOption.setVariableValue(CACHE_KEY_DATAEXP, SerializationUtils.toJsonString(allDataExpFromCache));
			}
			List<Object> datarowids = AutoTransUtil.getDelRowidsFromCache(this.getPageCache(), CACHE_KEY_DATADELROWIDS);
			if (datarowids != null && !datarowids.isEmpty()) {
				operateOption.setVariableValue(CACHE_KEY_DATADELROWIDS, SerializationUtils.toJsonString(datarowids));
				operateOption.setVariableValue(OPTION_KEY_ORG, this.getModel().getValue(Key_Orgid).toString());
			}
			List<Object> assgrprowids = AutoTransUtil.getDelRowidsFromCache(this.getPageCache(),
					CACHE_KEY_ASSGRPDELROWIDS);
			if (assgrprowids != null && !assgrprowids.isEmpty()) {
				operateOption.setVariableValue(CACHE_KEY_ASSGRPDELROWIDS, SerializationUtils.toJsonString(assgrprowids));
				operateOption.setVariableValue(OPTION_KEY_ORG, this.getModel().getValue(Key_Orgid).toString());
			}
			
			List<Object> perectexpids = AutoTransUtil.getDelRowidsFromCache(this.getPageCache(),
					CACHE_KEY_PERCENTDELROWIDS);
			if (perectexpids != null && !perectexpids.isEmpty()) {
				operateOption.setVariableValue(CACHE_KEY_PERCENTDELROWIDS, SerializationUtils.toJsonString(perectexpids));
			}
			operate.setOption(operateOption);
		}else if("glcreatevoucher".equals(operate.getOperateKey())) {
			IFormView view = this.getView();
			String billFormId = view.getEntityId();
			Object[] pkValues = new Object[] {this.getModel().getDataEntity().getPkValue()};
			//如果指定方案有已结账的期间，则弹出期间选择界面
			Set<Long> openedPeriods = FPFormUtil.getGeneratePeriodByFinalProcessScheme(billFormId, pkValues);
			if(openedPeriods.size() > 0) {
				FPFormUtil.showOpenedPeriodListOnFinalProcessView(view, openedPeriods, new CloseCallBack(this,"openedperiod-closecallback"));
				args.setCancel(Boolean.TRUE);
			}
		}
	}

	/**
	 * After a successful save, deletes spreadsheet settings whose row id appears in no entry row
	 * of the entry table, then clears every pending cache and refreshes the view. A failed save
	 * leaves the caches so the edits are still there for another attempt.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String operateKey = args.getOperateKey();
		if ("save".equals(operateKey)) {
			boolean success = args.getOperationResult().isSuccess();
			if (success) {
				// The query runs over the whole table, not only this bill's rows.
				String sql = "select fid from t_gl_autotransexcel where fautorowid not in (select fautorowid from t_gl_autotransentry)";
				List<Object> ids = DB.query(DBRoute.of("gl"), sql,new ResultSetHandler<List<Object>>() {

					@Override
					public List<Object> handle(ResultSet rs) throws Exception {
						List<Object> list = new ArrayList<>();
						try {
							while (rs.next()) {
								list.add(rs.getLong("fid"));
							}
							return list;
						} catch (SQLException e) {
							throw new KDException(e, BosErrorCode.sQL,
									new Object[] { String.format("Error:%s", e.getMessage()) });
						}
					}
				});
				
				if(!ids.isEmpty()){
					OperationServiceHelper.executeOperate("delete", "gl_autotransexcelseting",ids.toArray(), OperateOption.create());
				}

				AutoTransUtil.clearCache(this.getPageCache(), CACHE_KEY_ASSGRPEXP, CACHE_KEY_DATAEXP,
						CACHE_KEY_DATADELROWIDS, CACHE_KEY_ASSGRPDELROWIDS,CACHE_KEY_PERCENTDELROWIDS);	
				this.getView().updateView();
			}
		}else if("glcreatevoucher".equalsIgnoreCase(operateKey)){
			if(args.getOperationResult().isSuccess())
				FPFormUtil.queryVcouherAfterDoGenVchOp(getView(), args);	
		}else if("queryvoucher".equalsIgnoreCase(operateKey)){
			if(args.getOperationResult().isSuccess())
				FPFormUtil.queryVcouher(getView());
		}
	}
    
    /**
     * Yes with a real book type switches the book; Yes with none ("0", the field was cleared)
     * warns and restores the old value; No restores the old value.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);

        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        
        switch (callBackId) {
            case Key_Confirm_ChangeBookType:
                String newBookTypeId = getPageCache().get(CacheKey_NewBookType);
                String oldBookTypeId = getPageCache().get(CacheKey_OldBookType);
                if(MessageBoxResult.Yes == result && !"0".equals(newBookTypeId)){
                	 IFormView formView = (IFormView) e.getSource();
                    PeriodEndingSolveUtil.exchangeBook(formView,newBookTypeId, Key_BookType);//切换账簿
                    
                }else if(MessageBoxResult.Yes == result && "0".equals(newBookTypeId)){
                	 this.getView().showTipNotification(ResManager.loadKDString("请选择账簿类型！", "AutoTransEditPlugin_26", "fi-gl-formplugin", new Object[0]));
                	 rollBackValue(Key_BookType,oldBookTypeId);
                	
                }else {
                	rollBackValue(Key_BookType,oldBookTypeId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * False only inside rollBackValue, so the setValue that restores the old book type does not
     * raise the confirm box again.
     */
    private boolean isPropertyChanged = true;
    
    /*
     * 还原字段值，还原期间不执行值变更处理，避免循环调用
     */
    private void rollBackValue(String field,String odlValue) {
    	isPropertyChanged = false;
    	this.getModel().setValue(field, odlValue);
    	isPropertyChanged =  true;
    }
    
	/*
	 * 加载完数据后，对应行的数据如果是数量加锁
	 */

	private void enableEntryMUT() {
		// Applies the quantity-field rules of enableMUT to every row after binding.
		DynamicObjectCollection coll = getModel().getEntryEntity(Key_Entryentity);
		for (int i = 0; i < coll.size(); i++) {
			DynamicObject row = (DynamicObject) coll.get(i);
			enableMUT(row.getDynamicObject(accountKey), i);
		}
	}
	
	

	/**
	 * 数量相关字段加锁
	 * 
	 * @param acct
	 * @param rowIndex
	 */
	private void enableMUT(DynamicObject acct, int rowIndex) {
		// The unit field is enabled for quantity accounts whose data type is not 2, 3 or 4. The
		// five quantity-related fields are then enabled only when the account is also a leaf and
		// the row's amount source is a formula kind; every other case disables all five.
		final String[] qtyRelatedKey = new String[]{AutoTransConstant.Entry_MeasureUnit.toString(),
				AutoTransConstant.Entry_PRICE.toString(), AutoTransConstant.Entry_QTY.toString(),
				AutoTransConstant.Entry_QTY_FROM.toString(), AutoTransConstant.Entry_QTY_FormulaShow.toString()};
		// 只有公式类取数的行允许编辑数量相关字段
		final AutoTransScheme scheme = this.getScheme();
		final boolean isFormulaKind = AutoTransAmtTypeEnum.checkIfFormulaKind(scheme.getAmtFromType(rowIndex));

		if (acct != null) {
			final String srcTypeStr = (String) this.getModel().getValue(dataType, rowIndex);
			final int srcType = Integer.parseInt(srcTypeStr);
			// Example: data type 3 gives false, so quantity fields stay locked; data type 5 gives
			// true.
			final boolean notTransOutByRate = srcType < 2 || srcType > 4;
			if (acct.getBoolean("isqty") && notTransOutByRate) {
				getView().setEnable(Boolean.TRUE, rowIndex, new String[] { "measureunitid" });
				if (acct.getBoolean("isleaf") && isFormulaKind) {
					getView().setEnable(Boolean.TRUE, rowIndex, qtyRelatedKey);
				} else {
					getView().setEnable(Boolean.FALSE, rowIndex, qtyRelatedKey);
				}
				return;
			}

		}
		getView().setEnable(Boolean.FALSE, rowIndex, qtyRelatedKey);
	}

	/**
	 * A new scheme is built from the current data each call, so it reflects the latest edits.
	 */
	private AutoTransScheme getScheme() {
		return new AutoTransScheme(getModel().getDataEntity(true));
	}

	/**
     * 创建新分录数据
     * 
     * @param dataModel IDataModel
     * @return 分录序号
     */
    protected int createNewEntryData(IDataModel dataModel) {
        // Creates one entry row and sets its defaults; returns its index.
        int rowindex = dataModel.createNewEntryRow(Key_Entryentity);// 创建一条新的分录行数据
        initEntryDefaultData(rowindex);
        return rowindex;
    }

    /**
     * 初始化分录默认值
     * 
     * @param rowIndex 行索引
     */
    protected void initEntryDefaultData(int rowIndex) {
        // Defaults for a row: data source 2, dimension type 2 and percent "100%". Returns without
        // change when rowIndex is past the last row.
        IDataModel dataModel = getModel();
        if (dataModel.getDataEntity(true).getDynamicObjectCollection("autotransentry").size() < rowIndex + 1) {
            return;
        }

        if (rowIndex > -1) {
            dataModel.setValue("datasourcetype", 2, rowIndex);
            dataModel.setValue("assisttranstype",  2, rowIndex);
            dataModel.setValue("percent",  "100%", rowIndex);
        }

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // 设置默认值
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        for (RowDataEntity rowData : rowDataEntities) {
            int rowIndex = rowData.getRowIndex();
            initEntryDefaultData(rowIndex);
        }
        enableEntryMUT();
        setRowIdByAccountChanged();
    }

    /**
     * 为没有行id的分录行生成行id
     */
    private void setRowIdByAccountChanged(){
        // Gives every row with a blank row id a new UUID; rows that have one keep it.
        IDataModel model = this.getModel();
        DynamicObjectCollection coll = model.getEntryEntity(Key_Entryentity);
        int i=0;
        for (DynamicObject row : coll) {
            String rowId = row.getString(Key_Rowid);
            if(StringUtils.isBlank(rowId)){
            	model.setValue(Key_Rowid, getRowId(), i);
            }
            i=i+1;
        }
    }

    /**
     * Random UUID used as the link between a row and its side records.
     */
    private String getRowId() {
        return UUID.randomUUID().toString();
    }
    
    /*
     * 字段值变更处理
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change of the change set is handled, with its row index and values.
        super.propertyChanged(e);
        if(!isPropertyChanged){
        	return;
        }
		IDataModel model = getModel();

		String propName = e.getProperty().getName();
		ChangeData changeData = e.getChangeSet()[0];
		int rowIndex = changeData.getRowIndex();
		Object newValue = changeData.getNewValue();
		Object oldValue = changeData.getOldValue();
		switch (propName) {
			// A changed org sets book type and voucher type again; true lets a book type left in
			// the page cache by a book change override the default.
			case orgKey:

				if (newValue instanceof DynamicObject) {
					DynamicObject newOrg = (DynamicObject) newValue;
					long orgId = newOrg.getLong("id");
					setDefaultValueByOrg(orgId, Boolean.TRUE);
				}
				break;
			// A changed dimension type opens the dimension editor, clears the row's group and
			// refreshes editing and visibility.
			case assgrpType:
				handleShowAssgrpValue(model, rowIndex);
				changedAcctClearAssist(rowIndex);
				initEnableAndVisible();
				break;
			
			case assgrpKey:
				// Clearing the text clears the stored group too, through changedAcctClearAssist.
				if (newValue instanceof String && "".equals(String.valueOf(newValue))) {
					changedAcctClearAssist(rowIndex);
				}
				break;
			case dataType: {
				final String type = (String) newValue;
				preShowExeFrom(type, rowIndex);
				break;
			}
			case accountKey: {

				// Row ids are filled first because clearing dimensions and spreadsheet settings
				// below find records by row id.
				setRowIdByAccountChanged();
				initMUT(rowIndex);
				enableCurrency(rowIndex);
				DynamicObject account = (DynamicObject) newValue;
				// With the account cleared, the currency is cleared too and the rest is skipped.
				if (account == null) {
					this.getModel().setValue("currencyid", null, rowIndex);
					return;
				}
				// 当科目换了，同时科目有核算维度，核算维度的值改为空
				initEnableAndVisible();
				setDefaultCurrency(rowIndex);

				// 之前的科目
				DynamicObject oldaccount = (DynamicObject) oldValue;
				// 换科目时判断是否需要清空核算维度
				boolean isNeedClearAssist = isNeedClearAssist(account, oldaccount);
				// Dimensions are cleared when the two accounts' item id lists differ; for
				// spreadsheet types 10 and 11 the saved setting is deleted and the settings form
				// reopens.
				if (isNeedClearAssist) {
					changedAcctClearAssist(rowIndex);
					String type = (String) model.getValue(dataType, rowIndex);
					if (11 == Integer.parseInt(type) || 10 == Integer.parseInt(type)) {
						String autorowid = (String) model.getValue(Key_Rowid, rowIndex);
						List<Object> ids = QueryServiceHelper.queryPrimaryKeys("gl_autotransexcelseting",
								new QFilter("autorowid", "=", autorowid).toArray(), null, 1);

						if (!ids.isEmpty()) {
							OperationServiceHelper.executeOperate("delete", "gl_autotransexcelseting", ids.toArray(),
									OperateOption.create());
						}

						showExcelExp(rowIndex);
					}
				}
				break;
			}
			case Key_Percent: {
				// The value is read from the current row, or the last row if there is no current
				// row. Examples: "80" becomes "80%", which fires this handler again and is
				// accepted in the "%" branch; "120" is cleared with a tip; "120%" and "-5%" become
				// 0 with a tip; "abc" becomes 100 with a tip; empty text and "0%" are kept.
				int currentRowIndex = model.getEntryCurrentRowIndex(Key_Entryentity);
				if (currentRowIndex < 0) {
					currentRowIndex = model.getEntryRowCount(Key_Entryentity) - 1;
				}
				String percent = (String) model.getValue(Key_Percent, currentRowIndex);
				BigDecimal hundred = new BigDecimal("100");
				if (percent.trim().isEmpty() || percent.equals("0%")) {
					return;
				} else {
					try {
						if (percent.indexOf('%') == -1) {
							if(hundred.compareTo(new BigDecimal(percent))<0) {
								model.setValue(Key_Percent, null, currentRowIndex);
								this.getView().showTipNotification(
										ResManager.loadKDString("转账比例不能超过100%，请重新输入。",
												"AutoTransEditPlugin_27", "fi-gl-formplugin",
												new Object[0]));
								return;
							}else {
								model.setValue(Key_Percent, percent + "%", currentRowIndex);
							}
						} else {
							String[] percetStr = percent.split("%");
							if(percetStr.length<=0) {
								return;
							}
							if(hundred.compareTo(new BigDecimal(percetStr[0]))<0) {
								model.setValue(Key_Percent, BigDecimal.ZERO, currentRowIndex);
								this.getView().showTipNotification(
										ResManager.loadKDString("转账比例不能超过100%，请重新输入。",
												"AutoTransEditPlugin_27", "fi-gl-formplugin",
												new Object[0]));
								return;
							}else if(BigDecimal.ZERO.compareTo(new BigDecimal(percetStr[0]))>0) {
								model.setValue(Key_Percent, BigDecimal.ZERO, currentRowIndex);
								this.getView().showTipNotification(
									ResManager.loadKDString("比例不能为负数", "AutoTransEditPlugin_33", "fi-gl-formplugin", new Object[0]));
								return;
							}


						}
					} catch (Exception e2) {
						this.getView().showTipNotification(
								ResManager.loadKDString("请输入数值", "AutoTransEditPlugin_28", "fi-gl-formplugin", new Object[0]));
						model.setValue(Key_Percent, hundred, currentRowIndex);
						return;
					}
				}
				break;
			}
			// Stores the new and old ids and asks for confirmation; the decision is handled in
			// confirmCallBack.
			case Key_BookType: {
				long newBookTypeId = 0,oldBookTypeId=0;
				if( newValue instanceof DynamicObject){
					newBookTypeId = ((DynamicObject) newValue).getLong("id");
				}
				if( oldValue instanceof  DynamicObject){
					oldBookTypeId =((DynamicObject) oldValue).getLong("id");
				}
				getPageCache().put(CacheKey_NewBookType,String.valueOf(newBookTypeId));
				getPageCache().put(CacheKey_OldBookType,String.valueOf(oldBookTypeId));

				this.getView().showConfirm(
						ResManager.loadKDString("账簿切换，将清除单据信息，是否确认切换？", "AutoTransEditPlugin_29", "fi-gl-formplugin", new Object[0]),
						MessageBoxOptions.YesNo,new ConfirmCallBackListener(Key_Confirm_ChangeBookType,this));

				break;
			}
			case Key_PercentType:
				// Any type other than "1" clears the expression label.
				if (newValue == null || (!"1".equalsIgnoreCase((String)newValue))) {
					model.setValue(Key_PercentExpDesc, "", rowIndex);
				}
				setPercentVisible();
				break;
	       case ENTRY_QTY:
	    	   // Setting a quantity resets the price of that row to 0 inside beginInit and
	    	   // endInit.
	    	   model.beginInit();
	    	   model.setValue(ENTRY_PRICE, 0, rowIndex);
	    	   model.endInit();
	    	   break;
	       case ENTRY_PRICE:
	    	   afterPriceChanged(rowIndex);
	    	   break;
		// Quantity source and formula changes are handled by their own methods below.
		case "qtyfrom":
		    afterQtyFromChanged(e);
		    break;
		case "bcmformulajson":
		case "qtyformula":
			afterFormulaChanged(e);
			break;
		default:
			break;
        }
    }

	/**
	 * With a fixed-value quantity source, entering a price zeroes the quantity; with any other
	 * source the price itself is set back to 0. The quantity source is read without a row index.
	 */
	private void afterPriceChanged(int rowIndex) {
		IDataModel model = getModel();
		final AutoTransQtyTypeEnum qtyFrom = AutoTransQtyTypeEnum.valueOfHash((String)getModel().getValue(AutoTransConstant.Entry_QTY_FROM.toString()));
		final PropertyKey propToSetZero = qtyFrom == AutoTransQtyTypeEnum.fixValue ?
				AutoTransConstant.Entry_QTY :
				AutoTransConstant.Entry_PRICE;
		model.beginInit();
		model.setValue(propToSetZero.key, 0, rowIndex);
		model.endInit();
		this.getView().updateView(Key_Entryentity);
	}

	/**
	 * Marks the matching display field set when the amount or quantity formula gets a non-null
	 * value; clearing the formula does not reset the label here.
	 */
	private void afterFormulaChanged(PropertyChangedArgs e) {
    	final Map<String, PropertyKey>  formula2ShowFieldMap = new HashMap<>(4);
    	formula2ShowFieldMap.put(AutoTransConstant.Entry_AMT_FORMULA.key, AutoTransConstant.Entry_AMT_FormulaShow);
    	formula2ShowFieldMap.put(AutoTransConstant.Entry_QTY_FORMULA.key, AutoTransConstant.Entry_QTY_FormulaShow);
		final int rowIndex = e.getChangeSet()[0].getRowIndex();
		final String changedProp = e.getProperty().getName();
        if (e.getChangeSet()[0].getNewValue() != null) {
            setFormulaSetStatus(rowIndex, formula2ShowFieldMap.get(changedProp));
        }
    }

	/*
	 * 数量来源变更后切换数量与数量公式的可编辑状态
	 */
	private void afterQtyFromChanged(PropertyChangedArgs e) {
		// Skipped while copyLine copies values. Formula source enables the formula field, zeroes
		// quantity and opens the picker; fixed value enables quantity and clears the formula.
		if (getPageCache().get("copy") != null) {
			return;
		}
		final ChangeData changeData = e.getChangeSet()[0];
		int rowIndex = changeData.getRowIndex();
		AutoTransQtyTypeEnum changedValue = AutoTransQtyTypeEnum.valueOfHash((String) changeData.getNewValue());

		switch (changedValue) {
		case formula:
			dealEditChangeAfterQtyFromChanged(false, rowIndex);
			showBcmFormularEdit(changeData.getRowIndex(), false);
			break;
		case fixValue:
			dealEditChangeAfterQtyFromChanged(true, rowIndex);
			break;
		default:
			break;
		}
	}

	/*
	 * 设置数量与数量公式的可编辑状态，并清空另一方的值
	 */
	private void dealEditChangeAfterQtyFromChanged(boolean changeToFixValue, int rowIndex) {
		// Exactly one of quantity and quantity formula is editable, and the other one is cleared.
		this.getView().setEnable(changeToFixValue, rowIndex, AutoTransConstant.Entry_QTY.key);
		this.getView().setEnable(!changeToFixValue, rowIndex, AutoTransConstant.Entry_QTY_FormulaShow.key);
		if (changeToFixValue) {
			this.getModel().setValue("qtyformula", null);
			this.getModel().setValue(AutoTransConstant.Entry_QTY_FormulaShow.key, null);
		} else {
			this.getModel().setValue(AutoTransConstant.Entry_QTY.key, 0);
		}
	}

	/**
	 * The percent column is shown when any row's type is not "1"; the expression column when any
	 * row's type is not "0". Example: types "0" and "1" on two rows show both; all rows "1" hide
	 * the percent column.
	 */
	private void setPercentVisible(){
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(Key_Entryentity);
		Boolean visible =false;
		Boolean visibleExp =false;
		for (DynamicObject row : entryEntity) {
			String type= row.getString(Key_PercentType);
			if (!"0".equalsIgnoreCase(type)) {
				visibleExp = true;
			}
			if(!"1".equalsIgnoreCase(type)) {
				visible =true;
			}
		}

		this.getView().setVisible(visible, Key_Percent);
		this.getView().setVisible(visibleExp, Key_PercentExpDesc);
	}

	/**
	 * 是否需要清空核算维度
	 *
	 * @param account
	 * @param oldaccount
	 * @return
	 */
	private boolean isNeedClearAssist(DynamicObject account, DynamicObject oldaccount) {
		// True when there was no old account, when either account has no dimension items, or when
		// the two item id lists differ in content or order. Example: [1,2] against [2,1] gives
		// true; [1,2] against [1,2] gives false.
		boolean flag = true;
		if (oldaccount == null) {
			return flag;
		} else {
			// 之前的会计科目对应的核算维度
			List<Long> oldAssistId = new ArrayList<>();
        	DynamicObjectCollection oldAssists = oldaccount.getDynamicObjectCollection("checkitementry");
			for (DynamicObject oldAssist : oldAssists) {
                oldAssistId.add(oldAssist.getDynamicObject("asstactitem").getLong("id"));
			}
			// 新的会计科目对应的核算维度
			List<Long> newAssistId = new ArrayList<>();
        	DynamicObjectCollection newAssists = account.getDynamicObjectCollection("checkitementry");
			for (DynamicObject newAssist : newAssists) {
                newAssistId.add(newAssist.getDynamicObject("asstactitem").getLong("id"));
			}
			if (oldAssistId.isEmpty() || newAssistId.isEmpty()) {
				return flag;
			} else {
				final Long[] oldArray = oldAssistId.toArray(new Long[0]);
				final Long[] newArray = newAssistId.toArray(new Long[0]);
				flag = !Arrays.equals(oldArray, newArray);
			}
		}
		return flag;
	}

	// 根据数据来源打开对应的设置界面
         private void preShowExeFrom(final String type, final int rowIndex) {
		 // Opens the editor for the row's data-source type unless the "copy" flag is set; types
		 // without an editor clear the label. Report types 8 and 9 clear and lock every comassist*
		 // field, and every other type unlocks them. Dimension-type and percent editing are
		 // updated for the row last.
		 initEnableAndVisible();
		final IDataModel model = this.getModel();
		if (!StringUtils.isBlank(type)) {
			final int typeInt = Integer.parseInt(type);
			switch (typeInt) {
				case 5:
				case 6:
					if (getPageCache().get("copy") == null) {
						this.showAccountExp(rowIndex);
					}
					break;
				case 8:
				case 9:
					if (getPageCache().get("copy") == null) {
						this.showUnSupportComAssistTip();
						this.showRptExp(rowIndex);
					}
					break;
				case 10:
				case 11:
					if (getPageCache().get("copy") == null) {
						this.showExcelExp(rowIndex);
					}
					break;
				case 12:
				case 13:
					if (getPageCache().get("copy") == null) {
						this.cacheFormOpenType(true);
						this.showBcmFormularEdit(rowIndex, true);
						this.setBCMFormulaSetedStatus(rowIndex, AutoTransConstant.Entry_AMT_FORMULA);
					}
					break;
				default:
					model.setValue(Key_DataExpDesc, "", rowIndex);
					break;
			}
			final List<String> allComAssistKeys = ((List<String>) this.getModel().getDataEntityType().getAllFields().keySet().stream()
					.filter(field -> field.startsWith("comassist"))
					.collect(Collectors.toList()));
			if (typeInt != 9 && typeInt != 8) {
				this.getView().setEnable(Boolean.TRUE, rowIndex, allComAssistKeys.toArray(new String[0]));
			} else {
				for (String comAssistKey : allComAssistKeys) {
					this.getModel().setValue(comAssistKey, null, rowIndex);
				}
				this.getView().setEnable(Boolean.FALSE, rowIndex, allComAssistKeys.toArray(new String[0]));
			}
		}
		customSelIn(rowIndex);

	}

	/**
	 * Shows set when the formula field holds text, otherwise clears the data-source label.
	 */
	private void setBCMFormulaSetedStatus(int rowIndex, PropertyKey prop) {
    	final String curFormulaJson = (String)this.getModel().getValue(prop.toString(), rowIndex);
    	String statusStr = "";
    	if (!StringUtils.isEmpty(curFormulaJson)) {
    		statusStr = ResManager.loadKDString("已设置","AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]);
		}
    	this.getModel().setValue(Key_DataExpDesc, statusStr, rowIndex);
	}

	/**
	 * Always shows set; callers use it only when a formula value arrived.
	 */
	private void setFormulaSetStatus(int rowIndex, PropertyKey prop) {
    	final String statusStr = ResManager.loadKDString("已设置","AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]);
    	this.getModel().setValue(prop.toString(), statusStr, rowIndex);
	}

	/**
	 * For quantity the picker opens only when the row's quantity source is formula. The current
	 * formula is passed as txtadvance, and the result returns through closedCallBack under the
	 * picker's form id.
	 */
	private void showBcmFormularEdit(int rowIndex, boolean isAmountValue) {
		final AutoTransQtyTypeEnum qtyFrom = AutoTransQtyTypeEnum.valueOfHash(
				(String)this.getModel().getValue(AutoTransConstant.Entry_QTY_FROM.key, rowIndex));
    	if (!isAmountValue && qtyFrom != AutoTransQtyTypeEnum.formula) {
    		return;
		}

		final String formulaFieldKey = isAmountValue ?
				AutoTransConstant.Entry_AMT_FORMULA.toString() :
				AutoTransConstant.Entry_QTY_FORMULA.toString();
		FormShowParameter formShowParameter;
		formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(AutoTransConstant.Entry_BCM_FormulaPicker.toString());
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setStatus(OperationStatus.EDIT);
		formShowParameter.setCustomParam("txtadvance",
				this.getModel().getValue(formulaFieldKey, rowIndex));
		formShowParameter.setCloseCallBack(
				new CloseCallBack(this, AutoTransConstant.Entry_BCM_FormulaPicker.toString()));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 根据数据来源设置核算维度类型及比例字段的可编辑状态
	 * @param index 行，-1表示全部分录
	 */
	private void customSelIn(int index) {
		// Index -1 applies the rule to every row. Types 7 and 13 force dimension type "2" and lock
		// it; type 7 also locks percent at "100%" with type "0"; all other types unlock those
		// fields.
		final IDataModel model = this.getModel();
		final IFormView view = this.getView();
		if (index == -1) {
			final int count = model.getEntryRowCount(Key_Entryentity);
			for (int i = 0; i < count; i++) {
				final String type = (String) model.getValue(dataType, i);
				if (!StringUtils.isBlank(type)) {
					int typeInt = Integer.parseInt(type);
					if (7 != typeInt && 13 != typeInt) {
						this.getView().setEnable(Boolean.TRUE, i, "assisttranstype");
					} else {
						model.setValue("assisttranstype", "2", i);
						view.setEnable(Boolean.FALSE, i, "assisttranstype");
					}

					if(7 == typeInt) {
						view.setEnable(Boolean.FALSE, i, Key_Percent,Key_PercentType);
						model.setValue(Key_Percent, "100%", i);
						model.setValue(Key_PercentType, "0", i);
					}else {
						view.setEnable(Boolean.TRUE, i, Key_Percent,Key_PercentType);
					}
				}

			}
		} else {
			String type = (String) model.getValue(dataType, index);
			if (!StringUtils.isBlank(type)) {
				int typeInt = Integer.parseInt(type);
				if (7 != typeInt && 13 != typeInt) {
					this.getView().setEnable(Boolean.TRUE, index, "assisttranstype");
				} else {
					model.setValue("assisttranstype", "2", index);
					view.setEnable(Boolean.FALSE, index, "assisttranstype");
				}
				if(7 == typeInt) {
					view.setEnable(Boolean.FALSE, index, Key_Percent,Key_PercentType);
					model.setValue(Key_Percent, "100%", index);
					model.setValue(Key_PercentType, "0", index);
				}else {
					view.setEnable(Boolean.TRUE, index, Key_Percent,Key_PercentType);
				}
			}
		}
	}

	/**
	 * 判断科目变化，清空核算维度相关信息
	 * @param index
	 */
	private void changedAcctClearAssist(int index) {
		// Clears the row's dimension text, drops any cached value and records the row id as
		// deleted so save removes the stored group.
		IDataModel model = this.getModel();
		model.setValue(assgrpKey, "", index);
		String rowIdVal = (String) model.getValue(Key_Rowid, index);
		AutoTransUtil.removePageCache(this.getPageCache(), CACHE_KEY_ASSGRPEXP, rowIdVal);
		List<Object> rowids = new ArrayList<>();
		rowids.add(rowIdVal);
		AutoTransUtil.cacheDelRowids(this.getPageCache(), CACHE_KEY_ASSGRPDELROWIDS, rowids);
	}
	
	/**
     * 设置分录默认币别：账簿本位币，指定币别科目取第一个币别
     *
     * @param currentRowIndex
     */
    private void setDefaultCurrency(int currentRowIndex) {
        // Picks the book's base currency, 0 when there is no book, or for "descurrency" accounts
        // the first listed currency.
        IDataModel model = this.getModel();
        long orgId = (long) model.getValue(Key_Orgid);
        long bookTypeId = (long) model.getValue(Key_Booktyepid);
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        long defaultCrrc = book == null ? 0L : book.getBaseCurrencyId();
        
        DynamicObject accoutDyn = (DynamicObject)this.getModel().getValue(accountKey, currentRowIndex);
		if(accoutDyn != null ) {
			if("descurrency".equals(accoutDyn.get("acctcurrency"))){
				DynamicObjectCollection coll = (DynamicObjectCollection)accoutDyn.get("currencyentry");
				if(coll.size() > 0){
					defaultCrrc = ((DynamicObject) coll.get(0)).getLong("currency_id");
				}
			}
		} 
        
        model.setValue("currencyid", defaultCrrc, currentRowIndex);
    }

	/**
	 * Finds the book from the current org and book type.
	 */
	private AccountBookInfo getAcctBook() {
		IDataModel model = this.getModel();
        long orgId = (long) model.getValue(Key_Orgid);
        long bookTypeId = (long) model.getValue(Key_Booktyepid);
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
		return book;
	}

	private void initMUT(int rowIndex) {
		// Resets quantity fields after an account change: the unit becomes the account's own unit
		// only for quantity accounts on formula-kind rows; price, quantity source and quantity are
		// cleared.
		DynamicObject acctDyo = (DynamicObject)this.getModel().getValue(AutoTransConstant.Entry_Key_Account.toString(), rowIndex);
		final AutoTransScheme scheme = getScheme();
		final boolean isFormulaKind = AutoTransAmtTypeEnum.checkIfFormulaKind(scheme.getAmtFromType(rowIndex));
		Object measureUnitToSet = null;
		if (acctDyo != null && acctDyo.getBoolean("isqty") && isFormulaKind) {
			measureUnitToSet = acctDyo.get("measureunit");
		}
		this.getModel().setValue(AutoTransConstant.Entry_MeasureUnit.toString(), measureUnitToSet, rowIndex);
		this.getModel().setValue(AutoTransConstant.Entry_PRICE.toString(), null, rowIndex);
		this.getModel().setValue(AutoTransConstant.Entry_QTY_FROM.toString(), null, rowIndex);
		this.getModel().setValue(AutoTransConstant.Entry_QTY.toString(), null, rowIndex);
	}

	/**
	 * Accounts of type "nocurrency" lock the currency; all others allow it.
	 */
	private void enableCurrency(int rowIndex) {
		final DynamicObject account =  (DynamicObject)this.getModel().getValue(accountKey, rowIndex);
		if(account != null && "nocurrency".equals(account.getString("acctcurrency"))) {
			this.getView().setEnable(Boolean.FALSE, rowIndex, "currencyid");
		}else {
			this.getView().setEnable(Boolean.TRUE, rowIndex, "currencyid");
		}
	}

	@Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IDataModel model = this.getModel();
        int index = model.getEntryCurrentRowIndex(Key_Entryentity);
        if ("imageap".equals(key)) {
            long creator = ((DynamicObject) getModel().getValue("creator")).getLong("id");
			if(GLFabulousOperation.isCanThumbUp(creator, "gl_autotrans")){
				GLFabulousOperation.createFabulous(creator, "gl_autotrans");
				setDefaultHeart();
			}
        } else if (assgrpKey.equals(key)) { // 核算维度
			handleShowAssgrpValue(model, index);
		} else if (Key_DataExpDesc.equals(key)) { // 数据来源
			String type = (String) model.getValue(dataType, index);
			preShowExeFrom(type, index);
		}else if(Key_PercentExpDesc.equalsIgnoreCase(key)){
			showPercentExp(index);
		}else if(AutoTransConstant.Entry_QTY_FormulaShow.toString().equals(key)) {
			showBcmFormularEdit(index,false);
		}
	}

	/**
	 * Opens only when org and book type are set; an existing key is passed so the record is
	 * edited, and the result comes back as data-pk in closedCallBack.
	 */
	private void showPercentExp(int index) {
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId("gl_autotrans_percent");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		
		IDataModel model = this.getModel();
		long orgId = (long) model.getValue(Key_Orgid);
		long bookstypeId = (long) model.getValue(Key_Booktyepid);
		if (orgId > 0l && bookstypeId > 0l) {
			long pk= (long) model.getValue(Key_PercentExp,index);
			if(pk>0) {
				parameter.setPkId(pk);
			}
			Map<String, Object> map = new HashMap<>();
			map.put("param-org", orgId);
			map.put("param-book", bookstypeId);
			parameter.setCustomParams(map );
			parameter.setCloseCallBack(new CloseCallBack(this, "gl_autotrans_percent"));
			this.getView().showForm(parameter);
		}
	}

	/**
	 * Only for accounts with dimensions. Type "2" opens the editor directly; otherwise it opens
	 * only when some flex fields of in rows are missing on out rows and the row's data type is 1,
	 * 5, 6 or 7.
	 */
	private void handleShowAssgrpValue(IDataModel model, int index) {
		String type = (String) model.getValue(assgrpType, index);
		DynamicObject accountDyn = (DynamicObject) model.getValue(accountKey, index);
		boolean isAssist = false;
		if (accountDyn != null && accountDyn.getBoolean("isassist")) {
			isAssist = true;
		}
		if (isAssist) {
			getView().setVisible(Boolean.TRUE, "assgrp");
			// 传入科目中传出科目没有的核算维度
			Set<String> notIncludeFlexField = analyzeAccountAssgrp();
			if ("2".equals(type)) {
				showAssgrpValue(index, new HashSet<>());
			} else if (!notIncludeFlexField.isEmpty()) {
				String data = (String) model.getValue(dataType, index);
				int dataTypeInt = Integer.parseInt(data);
				if (6 == dataTypeInt 
						|| 5 == dataTypeInt
						|| 7 == dataTypeInt
						|| 1 == dataTypeInt) {
					showAssgrpValue(index, notIncludeFlexField);
				}
			}
		}
	}

	/**
	 * 打开Excel引入设置
	 * @param index
	 */
	private void showExcelExp(int index){
		// Without an account a tip is shown and the data source reset to 1. Otherwise the
		// spreadsheet settings form opens for this row id, editing the existing record when one is
		// found.
		final IFormView view = this.getView();
		final IDataModel model = this.getModel();
		final DynamicObject acct = (DynamicObject)model.getValue(accountKey, index);
		if (acct == null) {
			view.showTipNotification(ResManager.loadKDString("请先选择科目", "AutoTransEditPlugin_30", "fi-gl-formplugin", new Object[0]));
			model.setValue(dataType, 1, index);
			return;
		}

		final BillShowParameter param = new BillShowParameter();
		param.setCustomParam(accountKey, acct.getLong("id"));
		final String autorowid = (String)model.getValue(Key_Rowid, index);
		final List<Object> ids = QueryServiceHelper.queryPrimaryKeys("gl_autotransexcelseting",
				 new QFilter("autorowid", "=", autorowid).toArray(),
				 null, 1);

		if(!ids.isEmpty()){
			param.setPkId(ids.get(0));
		}
		param.setCustomParam("autorowid", autorowid);
		param.setFormId("gl_autotransexcelseting");
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCloseCallBack(new CloseCallBack(this, "excelvoucher"));
		this.getView().showForm(param);
	}

	/*
	 * 报表设置action
	 */
	private void showRptExp(int index) {
		// Passes the current report setting text, if any, to the report form; the result returns
		// as reporttovoucher.
		FormShowParameter param = new FormShowParameter();
        String rptexp = (String) getModel().getValue("rptexp", index);

        if(rptexp!=null){
			param.setCustomParam("rptexp", rptexp);
        }

        param.setFormId("bcm_reporttovoucher");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this, "reporttovoucher"));
        getView().showForm(param);
	}

	/**
	 * 表达式编辑
	 *
	 * @param index 行
	 */
	private void showAccountExp(int index) {
		// Needs org and book type; without a book it returns silently. The expression entity type
		// is adjusted for the account table's common-dimension table, and each comassist* field on
		// the row passes its ids so the editor starts from them.
		IDataModel model = this.getModel();
		IFormView view = this.getView();
        long orgId = (long) model.getValue(Key_Orgid);
		long bookTypeId = (long) model.getValue(Key_Booktyepid);
        if(orgId == 0){
        	view.showTipNotification(ResManager.loadKDString("核算主体不能为空", "AutoTransEditPlugin_31", "fi-gl-formplugin", new Object[0]));
        	return;
        }
        if(bookTypeId == 0){
        	view.showTipNotification(ResManager.loadKDString("账簿类型不能为空", "AutoTransEditPlugin_32", "fi-gl-formplugin", new Object[0]));
        	return;
        }
		AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
		if (bookInfo == null) {
			return;
		}
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId(ENTITY_DATAEXP);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
        String accountRowId = (String) model.getValue(Key_Rowid, index);
		MainEntityType dataExpEntityType = EntityMetadataCache.getDataEntityType(ENTITY_DATAEXP);
		long accountTableId = bookInfo.getAccountTableId();
		dataExpEntityType = (MainEntityType) ComAssistTableService
				.modifyEntityType(ComAssistTable.get(Long.valueOf(accountTableId)), dataExpEntityType);
		Map<String, Object> map = new HashMap<>(16);
		Object valueFromCache = AutoTransUtil.getValueFromCache(this.getPageCache(), CACHE_KEY_DATAEXP, accountRowId,
				ENTITY_DATAEXP, getFilters(orgId, accountRowId, DATAEXP_ROWID_KEY), DATAEXP_ROWID_KEY, CACHE_KEY_DATADELROWIDS, dataExpEntityType);
		map.put("value", valueFromCache);
		map.put("org", orgId);
		map.put("accountTableId", accountTableId);
		map.put("baseCurrency", bookInfo.getBaseCurrencyId());
		map.put("index", index);
		map.put("autoRowId", accountRowId);
		Set<String> comAssistFieldSet = (Set) dataExpEntityType.getAllFields().keySet().stream()
				.filter(field -> field.startsWith("comassist")).collect(Collectors.toSet());
		for (String comAssistField : comAssistFieldSet) {
			DynamicObjectCollection values = (DynamicObjectCollection) model.getValue(comAssistField, index);
			List<Long> comAssistIdList = new ArrayList<>(8);
			if (CollectionUtils.isNotEmpty(values)) {
				for (DynamicObject value : values) {
					comAssistIdList.add(value.getLong("fbasedataid_id"));
				}
			}
			map.put(comAssistField, comAssistIdList);
		}
		parameter.setCustomParams(map);
		parameter.setCloseCallBack(new CloseCallBack(this,ENTITY_DATAEXP));

		this.getView().showForm(parameter);
	}

	/**
	 * 核算维度的编辑
	 *
	 * @param index 行
	 */
	public void showAssgrpValue(int index,Set<String> notIncludeFlexField) {
		// The editor receives the row index as text and the row id; a cached value is passed as
		// value, otherwise donotquery is set.
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(ENTITY_ASSGRP);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		IDataModel model = this.getModel();
		long orgId = (long) model.getValue(Key_Orgid);
		String accountRowId = (String) model.getValue(Key_Rowid, index);
		long bookstypeId = (long) model.getValue(Key_Booktyepid);
		Map<String, Object> map = new HashMap<>();
		map.put("type", Key_Entryentity);
		map.put("index", index + "");
		map.put("orgId", orgId);
		map.put("accountId", model.getValue(accountKey + "_id") + "");
		map.put("accountRowId", accountRowId);
		map.put("bookstypeId", bookstypeId);
		
		Object valueFromCache = AutoTransUtil.getValueFromCache(this.getPageCache(), CACHE_KEY_ASSGRPEXP, accountRowId,
				ENTITY_ASSGRP, getFilters(orgId, accountRowId, ASSGRPEXP_ROWID_KEY), ASSGRPEXP_ROWID_KEY, CACHE_KEY_ASSGRPDELROWIDS, null);
		if (valueFromCache != null) {
			map.put("value", valueFromCache);
		} else {
			map.put("donotquery", true);
		}

		parameter.setCustomParams(map);
		parameter.setCloseCallBack(new CloseCallBack(this,ENTITY_ASSGRP));
		this.getView().showForm(parameter);
	}

	/**
	 * Filters for the side record of this org with the given row id; rowidKey names the link field
	 * in that entity.
	 */
	private QFilter[] getFilters(long orgid, String rowId, String rowidKey) {
		return new QFilter[] { new QFilter("org.id", "=", orgid), new QFilter(rowidKey, "=", rowId) };
	}

	/**
	 * Shows the creator's like count, 0 when the creator id is 0, and switches the image to the
	 * praised icon when isThumbUp returns false.
	 */
	private void setDefaultHeart() {
	    Label heart = (Label) getControl("heart");
	    long creator = ((DynamicObject)getModel().getValue("creator")).getLong("id");
	    if (creator != 0) {
	        int heartQu = 0;
	        heartQu = GLFabulousOperation.getFabulousOne(creator, null, Boolean.FALSE, Boolean.TRUE);
            heart.setText(String.valueOf(heartQu));
        }else{
            heart.setText(String.valueOf(0));
        }
		if (!GLFabulousOperation.isThumbUp(creator, "gl_autotrans")) {
			Image img = (Image) getControl("imageap");
			img.setUrl("/icons/pc/state/praised.png");
		}
	}

	/**
	 * 组织账簿启用了公共维度时，提示按报表设置暂不支持公共维度
	 */
	private void showUnSupportComAssistTip() {
		// The tip appears only when the org and book have a common-dimension table with at least
		// one common dimension.
		final long orgId = (long) this.getModel().getValue(Key_Orgid);
		final long bookTypeId = (long) this.getModel().getValue(Key_Booktyepid);
		ComAssistTable.get(Long.valueOf(orgId), Long.valueOf(bookTypeId)).ifPresent(commonAssistTable -> {
			if (CollectionUtils.isNotEmpty(commonAssistTable.getCommonAssists())) {
				this.getView().showTipNotification(
						ResManager.loadKDString("按报表设置暂不支持公共维度功能。", "AutoTransEditPlugin_34", "fi-gl-formplugin", new Object[0]));
			}
		});
	}

}
