/*
 * Synchronizes the numbers of vouchers that were collaborated into a destination book with the
 * numbers of their source vouchers. A validator pairs each selected source voucher with its
 * related destination voucher. It builds a new destination number by putting the source's sequence
 * portion in place of the destination's, and it drops vouchers that need no change or whose new
 * number is already taken. Pairs that pass are kept in synDynMap, which beginOperationTransaction
 * then reads to write the new numbers with batched SQL and to save one log record per change. The
 * validator must run before the transaction step, in the same plugin instance.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.coderule.util.CodeRuleSerialNumUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.voucher.VoucherNumberUtils;

public class VoucherNumSynOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(VoucherNumSynOp.class);
	  /**
	   * Keyed by the proposed new destination number. Each value holds the source voucher, the
	   * destination voucher and that voucher's index in dataEntities, so a message can still be
	   * attached to it later. The validator fills the map and beginOperationTransaction consumes
	   * it. If two vouchers propose the same number they share one key, so the later one replaces
	   * the earlier.
	   */
	  private Map<String, Object[]> synDynMap = new HashMap<String, Object[]>(16);

	  /**
	   * Entity type of the synchronization log, resolved once when the class loads and used to
	   * create one log record per renumbered voucher.
	   */
	  private static final DynamicObjectType logType = EntityMetadataCache.getDataEntityType("gl_syncnumvoucher_log");
	  
    @Override
    public void onAddValidators(AddValidatorsEventArgs e)
    {
        e.addValidator(new AbstractValidator()
        {
            @Override
            public void validate()
            {
                // Destination book chosen by the caller through the operation option; when the
                // option is absent the value falls back to 0.
                long selectDestBookId = Long.parseLong(this.getOption().getVariableValue("Option_DestBookId", "0"));
                List<Long> srcVoucherIdList = new ArrayList<Long>(dataEntities.length);
                for(int i = 0; i < dataEntities.length; i++) {
                	Long srcVoucherId = (Long) dataEntities[i].getDataEntity().getPkValue();
                	srcVoucherIdList.add(srcVoucherId);
                }
                // Relations link a source voucher to the voucher collaborated from it in a
                // destination book; only relations for the chosen book are read.
                DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("gl_voucher_relation", "srcvoucherid,destvoucherid", 
                		new QFilter[] {new QFilter("srcvoucherid", "in", srcVoucherIdList).and("destbook", "=", selectDestBookId)});
                List<Long> destVoucherIdList = new ArrayList<Long>(dynamicObjectCollection.size());
                // Keyed by destination id so that each loaded destination voucher can find its
                // source. If one source has several destination vouchers, the one loaded last
                // fills the pair slot.
                Map<Long, Long> voucherRelationMap = new HashMap<Long, Long>(srcVoucherIdList.size());
                for( DynamicObject dynamicObject : dynamicObjectCollection) {
                	Long srcVchId = dynamicObject.getLong("srcvoucherid");
                	Long destVchId = dynamicObject.getLong("destvoucherid");
                	destVoucherIdList.add(destVchId);
                	voucherRelationMap.put(destVchId, srcVchId);
                }
                Map<Long, DynamicObject[]> srcVchDynMap = new HashMap<Long, DynamicObject[]>(srcVoucherIdList.size());
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("gl_voucher");
                DynamicObject[] srcVchCollection = BusinessDataServiceHelper.load(srcVoucherIdList.toArray(), dataEntityType);
                for(DynamicObject dyn : srcVchCollection) {
                	// Slot 0 holds the source voucher and slot 1 its destination voucher, which
                	// stays null when no relation was found.
                	srcVchDynMap.put(dyn.getLong("id"), new DynamicObject[]{dyn, null});
                }
                DynamicObject[] destVchCollection = BusinessDataServiceHelper.load(destVoucherIdList.toArray(), dataEntityType);
                Long destBookTypeId = null;
                for(DynamicObject dyn : destVchCollection) {
                	if(destBookTypeId == null) {
                		// The book type of the first loaded destination voucher is used in every
                		// duplicate-number query, so all destinations are taken to share one book
                		// type.
                		destBookTypeId = dyn.getLong("booktype.id");
                	}
                	Long destVchId = dyn.getLong("id");
                	Long srcVchId = voucherRelationMap.get(destVchId);
                	if(srcVchId != null) {
                		DynamicObject[] dynamicObjects = srcVchDynMap.get(srcVchId);
                		dynamicObjects[1] = dyn;
                	}
                }
                // The first selected voucher's org supplies the coding rule and the org filter for
                // every voucher in the batch.
                Long orgId = dataEntities[0].getDataEntity().getLong("org.id");
                CodeRuleInfo codeRuleInfo = VoucherNumberUtils.getCodeRuleInfo(orgId, "B");
                boolean hasOtherRule = false;
                for(int i = 0; i < dataEntities.length; i++) { //构建同步后凭证号
                	Long srcVoucherId = (Long) dataEntities[i].getDataEntity().getPkValue();
                	DynamicObject[] dynamicObjects = srcVchDynMap.get(srcVoucherId);
	                DynamicObject srcVoucher = dynamicObjects[0];
	                DynamicObject destVoucher = dynamicObjects[1];
	                String srcVoucherNumber = srcVoucher.getString("billno");
	                // Each check that fails adds a message and skips the voucher, so that voucher
	                // never enters synDynMap.
	                if(destVoucher == null) {
	                  addMessage(dataEntities[i], String.format(ResManager.loadKDString("凭证号%s，没有协同过凭证，无需同步。", 
	                		  "VoucherNumSynOp_1", GLApp.instance.formpluginModule()), srcVoucherNumber));
	                  continue;
	                }
	                String destVoucherNumber = destVoucher.getString("billno");
	                if("A".equals(destVoucher.getString("billstatus"))) {
	                  addMessage(dataEntities[i], String.format(ResManager.loadKDString("凭证号%s，为暂存凭证，不允许同步。", 
	                		  "VoucherNumSynOp_2", GLApp.instance.formpluginModule()), destVoucherNumber));
	                  continue;
	                }
	                if (srcVoucherNumber.equals(destVoucherNumber))
	                {
	                  addMessage(dataEntities[i], String.format(ResManager.loadKDString("凭证号%s，与主账簿凭证号相同，无需同步。",
	                		  "VoucherNumSynOp_3", GLApp.instance.formpluginModule()), destVoucherNumber));
	                  continue;
	                }
	                // Each array holds the length of the text after the sequence at index 0 and
	                // the sequence length at index 1. Both come from the same org rule, evaluated
	                // against each voucher's own fields.
	                int[] srcVchNumIndexs = getVchNumIndexByCodeRule(srcVoucher, codeRuleInfo);
	                int[] destVchNumIndexs = getVchNumIndexByCodeRule(destVoucher, codeRuleInfo);
	                String srcVchNum = srcVoucher.getString("billno");
	                String destVchNum = destVoucher.getString("billno");
	                // A number shorter than the trailing text plus the sequence cannot hold the
	                // sequence where the rule places it, and the substring in getVchNumByCodeRule
	                // would fail, so such vouchers are rejected here.
	                if(srcVchNum.length() < srcVchNumIndexs[0] + srcVchNumIndexs[1]) {
	                	addMessage(dataEntities[i], String.format(ResManager.loadKDString("凭证号%s，编码规则已改变，请先调整凭证号。", 
	                			"VoucherNumSynOp_5", GLApp.instance.formpluginModule()), srcVchNum));
	                	continue;
	                }
	                if(destVchNum.length() < destVchNumIndexs[0] + destVchNumIndexs[1]) {
	                	addMessage(dataEntities[i], String.format(ResManager.loadKDString("凭证号%s，编码规则已改变，请先调整凭证号。", 
	                			"VoucherNumSynOp_5", GLApp.instance.formpluginModule()), srcVchNum));
	                	continue;
	                }
	                String synVchNum = getVchNumByCodeRule(srcVchNum, destVchNum, srcVchNumIndexs, destVchNumIndexs);
	                // Happens when both numbers already carry the same sequence, so the
	                // replacement changes nothing.
	                if (synVchNum.equals(destVchNum))
	                {
	                  addMessage(dataEntities[i], String.format(ResManager.loadKDString("凭证号%s，流水号已协同一致无需调整。", 
	                		  "VoucherNumSynOp_6", GLApp.instance.formpluginModule()), srcVchNum));
	                  continue;
	                }
	                //取编码规则中不可见的日期项和字段项在当前凭证上的取值
	                Map<String, Object> otherRule = getOtherRule(destVoucher, codeRuleInfo);
	                if(!CollectionUtils.isEmpty(otherRule)){ //存在不可见规则项时，带上这些取值逐张查重
	                	// Once any voucher has hidden rule items this flag stays true. The batch
	                	// check after the loop is then skipped for the whole selection, and only
	                	// these per-voucher queries guard against duplicates.
	                	hasOtherRule = true;
	                	// The filters combine the hidden rule values with the new number, the org,
	                	// the book type and a source type other than "a". Only a voucher matching
	                	// all of them blocks the change.
	                	List<QFilter> qFilters = new ArrayList<QFilter>(otherRule.size() + 3);
	                	for(Map.Entry<String, Object> entry : otherRule.entrySet()) {
	                		qFilters.add(new QFilter(entry.getKey(), "=", entry.getValue()));
	                	}
	                	qFilters.add(new QFilter("billno", "=", synVchNum));
	                	qFilters.add(new QFilter("org", "=", orgId));
	                	qFilters.add(new QFilter("booktype", "=", destBookTypeId));
	                	qFilters.add(new QFilter("sourcetype", "!=", "a"));
	                	DynamicObject dyn = QueryServiceHelper.queryOne("gl_voucher", "billno", qFilters.toArray(new QFilter[0]));
	                	if(dyn != null) {
	                		addMessage(dataEntities[i], String.format(ResManager.loadKDString("凭证号%s，已被占用，请先人工调整该凭证号。",
		                        "VoucherNumSynOp_4", GLApp.instance.formpluginModule()), synVchNum));
	                		continue;
	                	}
	                }
	                if (DebugTrace.enable()) {
                        logger.info("validate hasOtherRule : " + hasOtherRule + ", synDynMap add : synVchNum = " 
                        		+ synVchNum + ", srcVoucher: " + srcVoucher.getLong("id")
                        		+ ", destVoucher: " + destVoucher.getLong("id"));
                    }
	                synDynMap.put(synVchNum, new Object[]{srcVoucher, destVoucher, i});
                }
                // Without hidden rule items, one query over all proposed numbers replaces the
                // per-voucher lookups. Each clash removes its entry from synDynMap and reports it
                // on the voucher whose index was stored at slot 2.
                if(!hasOtherRule) { // 对当前凭证修改后的凭证号进行校验
                	DynamicObjectCollection srcVchNumCollection = QueryServiceHelper.query("gl_voucher", "billno", 
                			new QFilter[]{new QFilter("billno", "in", synDynMap.keySet()).and("org", "=", orgId)
                			.and("booktype", "=", destBookTypeId).and("sourcetype", "!=", "a")}); // 查询目标账簿中是否已存在同步后的凭证号
                	for(DynamicObject dyn : srcVchNumCollection) {
                		String vchNum = dyn.getString("billno");
                		if(synDynMap.containsKey(vchNum)) {
                			Object[] objects = synDynMap.remove(vchNum);
                			addMessage(dataEntities[(int) objects[2]], String.format(ResManager.loadKDString("凭证号%s，已被占用，请先人工调整该凭证号。", 
                					"VoucherNumSynOp_4", GLApp.instance.formpluginModule()), vchNum));
                		}
                	}
                }
            }
        });
    }
    
    /**
     * Runs inside the operation transaction and writes only the pairs that the validator left in
     * synDynMap. The number column of t_gl_voucher is updated directly by id instead of saving the
     * voucher entity.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e)
    {
      super.beginOperationTransaction(e);
      String updateSql = "update t_gl_voucher set fnumber = ? where fid = ? ";
      List<Object[]> batchParams = new ArrayList<>(1024);
      List<DynamicObject> lstSaveDatas = new ArrayList<>(synDynMap.size());
      for (Map.Entry<String, Object[]> entry : this.synDynMap.entrySet()) {
    	String synVchNum = entry.getKey();
        Object[] dynamicObjects = entry.getValue();
        DynamicObject srcVoucher = (DynamicObject) dynamicObjects[0];
        DynamicObject destVoucher = (DynamicObject) dynamicObjects[1];
    	String destVoucherNumber = destVoucher.getString("billno");
        batchParams.add(new Object[] {synVchNum, destVoucher.getLong("id")});
        if (DebugTrace.enable()) {
	        logger.info("VoucherNumSynOp batchParams add : [" + synVchNum + "," + destVoucher.getLong("id") + "]");
	    }
        // One log row per change: srcvouchernum records the destination's old number,
        // destvouchernum its new one, and mainvouchernum the source voucher's number. adjustdate
        // is the current time and adjuster the current user.
        DynamicObject saveObj = (DynamicObject) logType.createInstance();
        saveObj.set("org", destVoucher.getLong("org.id"));
        saveObj.set("booktype", destVoucher.getLong("booktype.id"));
        saveObj.set("period", destVoucher.getLong("period.id"));
        saveObj.set("vouchertype", destVoucher.getLong("vouchertype.id"));
        saveObj.set("bizdate", destVoucher.getDate("bizdate"));
        saveObj.set("bookeddate", destVoucher.getDate("bookeddate"));
        saveObj.set("srcvouchernum", destVoucherNumber);
        saveObj.set("destvouchernum", synVchNum);
        saveObj.set("adjustdate", new Date());
        saveObj.set("adjuster", ContextUtil.getUserId());
        saveObj.set("mainvouchernum", srcVoucher.getString("billno"));
        lstSaveDatas.add(saveObj);
        // Flushes once more than 1000 updates are pending, that is at 1001. It sends the SQL batch
        // and the matching log rows together, then clears both lists.
        if(batchParams.size() > 1000) {
        	batchUpdateVch(updateSql, batchParams);
        	batchParams.clear();
        	SaveServiceHelper.save(logType, lstSaveDatas.toArray(new DynamicObject[0])); //提交同步日志记录
        	lstSaveDatas.clear();
        }
      }
      // Writes the remainder. Both lists grow in step, so a non-empty batchParams always has log
      // rows to save with it.
      if(batchParams.size() > 0) {
    	batchUpdateVch(updateSql, batchParams);
    	SaveServiceHelper.save(logType, lstSaveDatas.toArray(new DynamicObject[0])); //提交同步日志记录
      }
    }
    
    /**
     * Runs the parameterized update on the "fi" database route with one parameter row per voucher.
     */
    public void batchUpdateVch(String updateSql, List<Object[]> batchParams) {
    	DB.executeBatch(new DBRoute("fi"), updateSql, batchParams);
    }

    /**
     * 根据编码规则将从凭证号中的流水号替换为主凭证号中的流水号,
     * 例如:主:记-####-0001, 从:记-####-0002, 得到结果: 记-####-0001
     */
    private String getVchNumByCodeRule(String srcVchNum, String destVchNum,
			int[] srcVchNumIndexs, int[] destVchNumIndexs) {
    	// The begin index counts back from the end by the trailing length plus the sequence
    	// length. For example, with a trailing length of 0 and a sequence length of 4,
    	// "记-####-0001" (length 11) gives begin 7 and srcSeq "0001". The destination gives destSeq
    	// "0002" the same way.
    	int srcBeginIndex = srcVchNum.length() - (srcVchNumIndexs[0] + srcVchNumIndexs[1]);
    	int destBeginIndex = destVchNum.length() - (destVchNumIndexs[0] + destVchNumIndexs[1]);
    	String srcSeq = srcVchNum.substring(srcBeginIndex, srcBeginIndex + srcVchNumIndexs[1]);
    	String destSeq = destVchNum.substring(destBeginIndex, destBeginIndex + destVchNumIndexs[1]);
    	// Only the last occurrence of the destination sequence is replaced, so identical text
    	// earlier in the prefix is left alone.
    	return replaceLast(destVchNum, destSeq, srcSeq);
	}

    /**
     * Walks the rule entries in order. indexs[1] becomes the length of the last sequence entry
     * seen, or 8 for a random-number entry. indexs[0] becomes the formatted length of the final
     * entry's value, which is taken as the text that follows the sequence.
     */
    private int[] getVchNumIndexByCodeRule(DynamicObject vchDyn, CodeRuleInfo codeRuleInfo) {
    	int[] indexs = new int[2];
    	Iterator codeRule = codeRuleInfo.getRuleEntry().iterator();
  		StringBuilder number = new StringBuilder();
  		String entryValue = "";
  		boolean isFirst = true;
  		while (codeRule.hasNext()) {
	      CodeRuleEntryInfo codeRuleEntry = (CodeRuleEntryInfo)codeRule.next();
	      boolean isVisable = codeRuleEntry.getVisable();
	      if (isFirst) {
	        isFirst = false;
	      }else if ((StringUtils.isNotBlank(codeRuleEntry.getSplitSign())) && (isVisable)){
	        number.append(codeRuleEntry.getSplitSign());
	      }
	      CodeRuleEntryTypeEnum enums = CodeRuleEntryTypeEnum.getEnums(codeRuleEntry.getAttributeType());
	      switch (enums) {
		      case TYPE_FIX_TEXT: 
		          entryValue = codeRuleEntry.getFormat();
		          break;
		      case TYPE_SYSTEM_TIME_FIELD: 
		          entryValue = CodeRuleSerialNumUtil.getSystemDateEntry(codeRuleEntry);
		          break;
		      case TYPE_DATE_FIELD: 
		          entryValue = CodeRuleSerialNumUtil.getDateEntry(codeRuleEntry, vchDyn);
		          break;
		      case TYPE_ITEM_FIELD: 
		          entryValue = CodeRuleSerialNumUtil.getItemEntry(codeRuleEntry, vchDyn);
		          break;
		      case TYPE_SEQ: 
		          // A sequence entry contributes no text here; only its length is recorded.
		          entryValue = "";
		          indexs[1] = codeRuleEntry.getLength();
		          break;
		      case TYPE_RANDOM_NUMBER: 
		        entryValue = "";
		        indexs[1] = 8;
		        break;
	      }
	      entryValue = CodeRuleSerialNumUtil.formatString(codeRuleEntry, entryValue);
	      if (StringUtils.isNotBlank(entryValue)) {
	        if (isVisable) {
	          number.append(entryValue);
	        }
	      }
    	}
    	// After the loop, entryValue belongs to the last rule entry. If that entry is the
    	// sequence, its length is whatever formatting an empty value produces.
    	indexs[0] = entryValue.length();
    	return indexs;
	}

	/**
	 * Collects the destination voucher's values for rule entries that are hidden from the number,
	 * keyed by field. This lets the duplicate query match only vouchers that share those hidden
	 * parts. Visible entries and other entry types add nothing.
	 */
	private Map<String, Object> getOtherRule(DynamicObject vchDyn, CodeRuleInfo codeRuleInfo) {
		Iterator codeRule = codeRuleInfo.getRuleEntry().iterator();
  		Map<String, Object> map = new HashMap<String, Object>(1);
  		while (codeRule.hasNext()) {
  			String entryValue = "";
  			CodeRuleEntryInfo codeRuleEntry = (CodeRuleEntryInfo)codeRule.next();
  			boolean isVisable = codeRuleEntry.getVisable();
  			if(isVisable) {
  				continue;
  			}
  			CodeRuleEntryTypeEnum enums = CodeRuleEntryTypeEnum.getEnums(codeRuleEntry.getAttributeType());
		    switch (enums) {
		    case TYPE_DATE_FIELD: 
		          entryValue = CodeRuleSerialNumUtil.getDateEntry(codeRuleEntry, vchDyn);
		          if(StringUtils.isNotEmpty(entryValue)) {
		        	  // A date entry is added only when it formats to non-empty text and its raw
		        	  // field is non-null; the raw value is what gets compared.
		        	  if(vchDyn.get(codeRuleEntry.getValueAtribute()) != null) {
		        		  map.put(codeRuleEntry.getValueAtribute(), vchDyn.get(codeRuleEntry.getValueAtribute()));
		        	  }
		          }
		          break;
		      case TYPE_ITEM_FIELD: 
		          entryValue = CodeRuleSerialNumUtil.getItemEntry(codeRuleEntry, vchDyn);
		          if(StringUtils.isNotEmpty(entryValue)) {
		        	  // Date-valued item fields keep their raw value so the filter compares dates;
		        	  // other item fields use the formatted rule text.
		        	  if(CodeRuleSerialNumUtil.getAttributeObject(vchDyn, codeRuleEntry.getValueAtribute()) instanceof Date) {
		        		  map.put(codeRuleEntry.getValueAtribute(), vchDyn.get(codeRuleEntry.getValueAtribute()));
		        	  }else {
		        		  map.put(codeRuleEntry.getValueAtribute(), entryValue);
		        	  }
		          }
		          break;
  			}
  		}
  		return map;
	}
  
	/**
	 * The (?s) flag lets . match line breaks, and the negative lookahead matches strToReplace only
	 * where it does not occur again later, so replaceFirst hits the last occurrence. Both
	 * arguments are used as regex and replacement syntax as given. Example:
	 * replaceLast("0002-0002", "0002", "0001") gives "0002-0001".
	 */
	private String replaceLast(String text, String strToReplace, String replaceWithThis) {
		return text.replaceFirst("(?s)" + strToReplace + "(?!.*?" + strToReplace + ")", replaceWithThis);
	}

	
}
