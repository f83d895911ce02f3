/*
 * Rebuilds current-account balance detail rows under a new account. `handle` walks each old row,
 * works out the accounting-dimension combination it needs under the new account, and builds a copy
 * that points at the new account. Combinations not already in the context's assist cache are
 * gathered into one list and saved in a single batch through `FlexSaveService`, and the returned
 * ids are cached. Only after that save does `addInsertDatas` resolve each new row's assgrp id from
 * the cache and queue the row for insert, so the two passes must run in this order. Each old row
 * also gets an end-of-validity date equal to the context date.
 */
package kd.fi.gl.accountref.handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntireData.FlexData;
import kd.bos.entity.flex.FlexEntireData.FlexFieldDataType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.AssGrpDefaultVal;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.accountref.constant.AbstractBalData;
import kd.fi.gl.accountref.constant.AcccurrentData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.reciprocal.FlexSaveService;

/**
 * 来往余额表处理器
 */
public class AcccurrentTransHandler extends AbstractBalDataHandler {

	@Override
	public void handle(SingleAccountRefContext context) {
        Collection<AbstractBalData> oldBalDatas = context.getOldBalDatas();
        AccountTableRef accountTableRef = context.getAcctTblRef();
        List<FlexEntireData> flexEntireDatas = new ArrayList<>(1024);
        List<AcccurrentData> newbalDatas = new ArrayList<>(1024);
        for (AbstractBalData oldData : oldBalDatas){
        	AcccurrentData oldAcccurrentData = (AcccurrentData)oldData;
        	Long oldAccountId = oldAcccurrentData.getAcctPKId();
        	Long newAccountId = accountTableRef.getNewAccountId(oldAccountId);
        	
        	//拼核算维度
        	this.collectAssvals(context, accountTableRef, oldAcccurrentData, flexEntireDatas);
			// `collectAssvals` must run first, because it sets the match flag and the new assval
			// on the old row, and `buildAcccurrentData` copies both.
			AcccurrentData newbalData = buildAcccurrentData(context, oldAcccurrentData, newAccountId);
			newbalDatas.add(newbalData);
        }
        //批量保存核算维度flex实体并缓存返回的id
        createAndCacheNewAssgrpIds(context, flexEntireDatas);
        //保存余额明细数据
        addInsertDatas(context, newbalDatas);
	}
	
	/**
	 * Resolves each row's assgrp id in three steps. A matched row keeps its old id. A row with an
	 * empty assval gets 0. Any other row looks its assval up in the cache filled by the batch
	 * save, and a missing entry aborts the whole handling with `KDBizException`.
	 */
	private void addInsertDatas(SingleAccountRefContext context, Collection<AcccurrentData> newbalDatas) {
		for(AcccurrentData balData : newbalDatas){
			Long assgrpId;
			String newAssval = balData.getAssval();
			if(balData.isAssgrpMatch()){
				assgrpId = balData.getAssgrpId();
			}else if(StringUtils.isEmpty(newAssval)){
				assgrpId = 0L;
			}else{
				assgrpId = context.getAssistCache().getNewAssgrpId(newAssval);
				if(assgrpId == null){
               	 	throw new KDBizException(String.format(ResManager.loadKDString("核算维度组合%s找不到对应的assgrpid，余额生成失败。","AcccurrentTransHandler_0", "fi-gl-common"), newAssval));
				}
			}
			balData.setAssgrpId(assgrpId);
			context.addInsertBalData(balData);
		}
	}
	
	/**
	 * The entity alias `T_GL_ASSIST` and the route key `gl` tell the flex save which table and
	 * database to write to. Each returned entry is cached so `addInsertDatas` can find ids by the
	 * same assval string.
	 */
	private void createAndCacheNewAssgrpIds(SingleAccountRefContext context, List<FlexEntireData> flexEntireDatas) {
		MainEntityType mainEntity = new MainEntityType();
        mainEntity.setAlias("T_GL_ASSIST");
        mainEntity.setDBRouteKey("gl");
		Map<String, Long> valAndAssgrpIdMap = FlexSaveService.batchSaveFlexData(mainEntity, flexEntireDatas);
		for(Entry<String, Long> entry : valAndAssgrpIdMap.entrySet()){
			context.getAssistCache().cacheAssvalAndAssgrp(entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * Copies the old row's business fields onto a new row for the new account. The account master
	 * id comes from the account cache, so the new account must already be present there. An
	 * unmatched row gets a placeholder assgrp id of 0, which `addInsertDatas` replaces later.
	 */
	private AcccurrentData buildAcccurrentData(SingleAccountRefContext context,
            AcccurrentData oldAcccurrentData, Long newAccountId) {
    	AcccurrentData acccurrentData = new AcccurrentData();
    	acccurrentData.setMasterId(oldAcccurrentData.getMasterId());
        acccurrentData.setAcctPKId(newAccountId);
        acccurrentData.setAcctMasterId(context.getAccountCache().getNewAccountDetails(newAccountId).getMasterId());
        if(oldAcccurrentData.isAssgrpMatch()){
            acccurrentData.setAssgrpId(oldAcccurrentData.getAssgrpId());
            acccurrentData.setAssgrpMatch(true);
        }else{
            acccurrentData.setAssgrpId(0L);
        }
        acccurrentData.setAssval(oldAcccurrentData.getAssval());
        acccurrentData.setCurrencyId(oldAcccurrentData.getCurrencyId());
        acccurrentData.setLocalCurrency(oldAcccurrentData.getLocalCurrency());
        acccurrentData.setPeriodId(oldAcccurrentData.getPeriodId());
        acccurrentData.setAmount(oldAcccurrentData.getAmount());
        acccurrentData.setAmountFor(oldAcccurrentData.getAmountFor());
        acccurrentData.setAmountBal(oldAcccurrentData.getAmountBal());
        acccurrentData.setAmountBalFor(oldAcccurrentData.getAmountBalFor());
        acccurrentData.setBizDate(oldAcccurrentData.getBizDate());
        acccurrentData.setBizNum(oldAcccurrentData.getBizNum());
        acccurrentData.setDescription(oldAcccurrentData.getDescription());
        acccurrentData.setExpireDate(oldAcccurrentData.getExpireDate());
        acccurrentData.setSourceType(oldAcccurrentData.getSourceType());
        acccurrentData.setStatus(oldAcccurrentData.getStatus());
        acccurrentData.setVchEntryId(oldAcccurrentData.getVchEntryId());
        acccurrentData.setVoucherId(oldAcccurrentData.getVoucherId());
        
		// The old row stops being valid on the context date and the new row starts on that same
		// date, so their validity windows meet without a gap. The new row stays open until
		// `BalanceTransferUtils.getEndDate()`.
		oldAcccurrentData.setUneffectivedate(context.getDate());
		acccurrentData.setEffectivedate(context.getDate());
		acccurrentData.setUneffectivedate(BalanceTransferUtils.getEndDate());
        return acccurrentData;
    }
	
    /**
     * Fails at once if the new account has no flex fields. The old combination is reused only when
     * it has exactly as many entries as the new account has fields and contains every one of them.
     * For example, with new fields {A,B}, an old combination {A,B} matches, while {A,C} or {A}
     * leads to a rebuilt combination.
     */
    private void collectAssvals(SingleAccountRefContext context, AccountTableRef accountTableRef, AcccurrentData oldBalData,
		List<FlexEntireData> flexEntireDatas) {
		FlexEntireData flexEntireData = new FlexEntireData();
		Long oldAccountId = oldBalData.getAcctPKId();
        AssGrpDefaultVal newAssgrpVals = accountTableRef.getNewDefaultAssgrp(oldAccountId);
		Long newAccountId = accountTableRef.getNewAccountId(oldAccountId);
		Set<String> newFlexFields = context.getAccountCache().getNewAccountDetails(newAccountId).getFlexFields();
		if(newFlexFields == null || newFlexFields.isEmpty()){
			DynamicObject acct = BusinessDataServiceHelper.loadSingleFromCache(newAccountId, "bd_accountview");
			throw new KDBizException(String.format(ResManager.loadKDString("往来科目新科目%s的往来核算纬度类型为空，请检查新科目属性是否包含往来核算维度。", "AcccurrentTransHandler_1",
					"fi-gl-common"), acct != null? acct.getString("number") : newAccountId));
		}

		Map<String, Object> oldAssgrpVals = context.getAssistCache().getOldAssvalFromCache(oldBalData.getAssgrpId());
		// If the old assgrp id has no cached values, the match check is skipped and a new
		// combination is always built.
		if(oldAssgrpVals != null){
            boolean isAllMatch = true;
            if(newFlexFields.size() == oldAssgrpVals.size()){
                for(String newFlexField : newFlexFields){
                    if(!oldAssgrpVals.containsKey(newFlexField)){
                    	isAllMatch = false;
                        break;
                    }
                }
            }else{
            	isAllMatch = false;
            }
            if(isAllMatch){
            	oldBalData.setAssgrpMatch(true);
            	return;
            }
		}
		buildAssvalWithNoZeorAssgrp(context, oldBalData, flexEntireDatas, flexEntireData, oldAccountId, newAssgrpVals,
				newAccountId, newFlexFields);
	}
	
    /**
	 * 构造核算维度数据，字段内容不全为“0”时的处理
	 */
	private void buildAssvalWithNoZeorAssgrp(SingleAccountRefContext context, AcccurrentData oldBalData,
			List<FlexEntireData> flexEntireDatas, FlexEntireData flexEntireData, Long oldAccountId,
			AssGrpDefaultVal newAssgrpVals, Long newAccountId, Set<String> newFlexFields) {
		// When at least one dimension value is found, the values are concatenated into the new
		// assval and stored on the old row. The combination is queued for the batch save only if
		// the new-combination cache does not already hold it.
		List<FlexData> flexDatas = buildFlexData(context, newAccountId, flexEntireData, newAssgrpVals,
				newFlexFields, oldBalData);
		if(!flexDatas.isEmpty()){
			flexEntireData.setFlexDatas(flexDatas);
			String newAssval = flexEntireData.concatFlexData();
			oldBalData.setAssval(newAssval);
			if(!context.getAssistCache().existsNewAssgrpCache(newAssval)){
				flexEntireDatas.add(flexEntireData);
			}
		}else{
			logError(String.format(ResManager.loadKDString("往来科目旧科目%1$s，纬度值%2$s，对新科目%3$s的映射失败，找不到对应的组合","AcccurrentTransHandler_2", "fi-gl-common"),oldAccountId ,oldBalData.getAssgrpId(), newAccountId));
            // The error message shows account numbers, or an empty string when an account cannot
            // be loaded from the cache.
            DynamicObject oldAcct = BusinessDataServiceHelper.loadSingleFromCache(oldAccountId, "bd_accountview");
            String oldNumber = oldAcct != null? oldAcct.getString("number") : "";
            DynamicObject newAcct = BusinessDataServiceHelper.loadSingleFromCache(newAccountId, "bd_accountview");
            String newNumber = newAcct != null? newAcct.getString("number") : "";
            throw new KDBizException(String.format(ResManager.loadKDString("往来科目旧科目%1$s，对新科目%2$s的映射失败，找不到对应的组合", "AcccurrentTransHandler_3",
            		"fi-gl-common"), oldNumber, newNumber));
		}
	}

	/**
	 * Picks a value for each new flex field in priority order. It first takes the value from the
	 * row's voucher-entry combination, then the value from the row's old combination, then the new
	 * account's default. For example, if field A is absent from the voucher combination but
	 * present as 5 in the old combination, A gets 5. A field with none of the three stops the
	 * transfer with an exception.
	 */
	private List<FlexData> buildFlexData(SingleAccountRefContext context, Long newAccountId, FlexEntireData flexEntireData,
			AssGrpDefaultVal newAssgrpVals, Set<String> newFlexFields, AcccurrentData oldBalData) {
		List<FlexData> flexDatas = new ArrayList<>(32);
		Long oldAssgrpId = oldBalData.getAssgrpId();
		Map<String, Object> oldAssgrpVals = context.getAssistCache().getOldAssvalFromCache(oldAssgrpId);
		if(oldAssgrpVals == null){
			oldAssgrpVals = new HashMap<>(32);
		}
		Map<String,Object> oldVchAssgrpVals = null;
		// A voucher entry id of 0 skips the voucher lookup, and the voucher map then stays empty.
		if(!oldBalData.getVchEntryId().equals(0L)){
			Long oldVchAssgrpId = context.getAssgrpByVchEntry(oldBalData.getVchEntryId());
			if(oldVchAssgrpId != null){
				oldVchAssgrpVals = context.getAssistCache().getOldAssvalFromCache(oldVchAssgrpId);
			}
		}
		if(oldVchAssgrpVals == null){
			oldVchAssgrpVals = new HashMap<>(32);
		}
		for(String flexField : newFlexFields){
			FlexData flexData = null;
			Object vchAssval = oldVchAssgrpVals.get(flexField);
			if(vchAssval != null){
				flexData = buildFlexData(flexField, vchAssval, flexEntireData);
			} else {
				Object assval = oldAssgrpVals.get(flexField);
				if(assval != null){
					flexData = buildFlexData(flexField, assval, flexEntireData);
				} else {
					Object defaultAssval = newAssgrpVals.getDefaultAssgrpId(flexField);
					if(defaultAssval == null){
						logError(String.format(ResManager.loadKDString("当前往来科目%1$s的核算维度%2$s找不到对应值，请检查原科目维度%3$s，或未设置维度默认值。","AcccurrentTransHandler_4", "fi-gl-common"),
								newAccountId, flexField, oldAssgrpId));
						DynamicObject newAcct = BusinessDataServiceHelper.loadSingleFromCache(newAccountId, "bd_accountview");
						String newNumber = newAcct != null? newAcct.getString("number") : "";
						throw new KDBizException(String.format(ResManager.loadKDString("当前往来科目%s的核算维度找不到对应值，请检查原科目维度，或未设置维度默认值。", "AcccurrentTransHandler_5",
								"fi-gl-common"), newNumber));
					}
					flexData = buildFlexData(flexField, defaultAssval, flexEntireData);
				}
			}
			if(flexData != null){
				flexDatas.add(flexData);
			}
		}
		return flexDatas;
	}

	/**
	 * The value's Java type decides the stored type: a `String` value is written as `STRING`, and
	 * a value of any other type as `LONG`.
	 */
	private FlexEntireData.FlexData buildFlexData(String flexField, Object assval, FlexEntireData flexEntireData) {
		FlexData flexData = flexEntireData.new FlexData();
		if(assval instanceof String){
			flexData.setDbType(FlexFieldDataType.STRING);
		}else{
			flexData.setDbType(FlexFieldDataType.LONG);
		}
		flexData.setPropId(flexField);
		flexData.setValue(assval);
		return flexData;
	}
}
