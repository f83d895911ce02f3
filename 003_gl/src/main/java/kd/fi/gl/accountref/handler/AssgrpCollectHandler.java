/*
 * Loads the dimension values for every assgrp id that the old balance rows or voucher entries in
 * the context refer to and that the assist cache does not yet hold. It reads both `gl_assist_bd`
 * and `gl_assist_txt` and caches each row by its hg, asstype and assval, so later steps can read
 * these values from the cache.
 */
package kd.fi.gl.accountref.handler;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accountref.constant.AbstractBalData;
import kd.fi.gl.accountref.constant.AssistCache;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;

/**
 * 核算维度收集器，用于收集老的核算维度值到缓存与余额明细的核算维度都会收集到内存中，后期的批量操作使用
 */
public class AssgrpCollectHandler extends AbstractBalDataHandler {
	
    private static final String GL_ASSIST_BD = "gl_assist_bd";
    private static final String GL_ASSIST_TXT = "gl_assist_txt";

    @Override
	public void handle(SingleAccountRefContext context) {
		Collection<AbstractBalData> balDatas = context.getOldBalDatas();
		// Using a set removes duplicate ids before they go into the "in" filter.
		Set<Long> assgrpIds = new HashSet<>(1024);
		for(AbstractBalData balData : balDatas){
			Long assgrpId = balData.getAssgrpId();
			if(!context.getAssistCache().existsOldAssvalCache(assgrpId)){
				assgrpIds.add(assgrpId);
			}
		}
		for(Long assgrpId : context.getVchEntryAssgrps()){
			if(!context.getAssistCache().existsOldAssvalCache(assgrpId)){
				assgrpIds.add(assgrpId);
			}
		}
		//组合表中，查找核算维度相关信息
		AssistCache cache = context.getAssistCache();
		DataSet assistSet = QueryServiceHelper.queryDataSet(getClass().getName() + ".handle", GL_ASSIST_BD,
				"hg, asstype, assval",
				new QFilter[] { new QFilter("hg", "in", assgrpIds)}, null);
		// The `finally` block closes the data set even if caching throws partway through.
		try {
            for (Row row : assistSet) {
                cache.cacheOldAssval(row.getLong("hg"), row.getString("asstype"), row.get("assval"));
            }
        } finally {
            if (assistSet != null) {
                assistSet.close();
            }
        }
		// The second table is queried with the same id filter, and its rows go into the same
		// cache.
		DataSet assistTxtSet = QueryServiceHelper.queryDataSet(getClass().getName() + ".handle", GL_ASSIST_TXT,
				"hg, asstype, assval",
				new QFilter[] { new QFilter("hg", "in", assgrpIds)}, null);
		try {
            for (Row row : assistTxtSet) {
                cache.cacheOldAssval(row.getLong("hg"), row.getString("asstype"), row.get("assval"));
            }
        } finally {
            if (assistTxtSet != null) {
                assistTxtSet.close();
            }
        }
		
	}
}
