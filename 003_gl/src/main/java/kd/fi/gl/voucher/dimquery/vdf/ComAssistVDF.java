/*
 * Converts filters on a common assist dimension between voucher-side ids and balance-side master
 * ids. The assist's source entity is resolved through the account table named in the context. Both
 * directions split the dimension name on "." and take the second part as the assist key, so
 * "entries.comassist1" gives "comassist1".
 */
package kd.fi.gl.voucher.dimquery.vdf;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.vo.SimpleFilter;

public class ComAssistVDF extends VchDimFilterService {
	
	protected ComAssistVDF(String vchDim) {
		super(vchDim);
		// Any dimension name without "comassist" fails construction with IllegalArgumentException.
		Preconditions.checkArgument(vchDim.contains("comassist"));
	}

	@Override
	public boolean isExtFilter(List<String> vchQueryDims) {
		// This always reports an extra filter, whatever the voucher query dimensions are.
		return true;
	}
	
	@Override
	public QFilter getVchDimFilter(VchDimFilterService.VDFContext context, Set<Long> mids) {
		String comAssistKey = getVchDim().split("\\.")[1];
		String comAssistEntity = ((CommonAssist) ComAssistTable.get(context.getAcctTableID()).getCommonAssist(comAssistKey).get()).valueSource;
		Set<Object> ids = BusinessDataServiceHelper.loadFromCache(comAssistEntity, "id", new QFilter("masterid", "in", mids).toArray()).keySet();
		return new QFilter(getVchDim(), "in", ids);
	}
	
	@Override
	public Optional<QFilter> getBalDimFilter(VDFContext context, SimpleFilter oriVchFilter) {
		// The incoming filter must be on this service's own voucher dimension, or
		// IllegalArgumentException is thrown.
		Preconditions.checkArgument(oriVchFilter.getProperty().equals(getVchDim()));
		String comAssistKey = getVchDim().split("\\.")[1];
		String comAssistEntity = ((CommonAssist) ComAssistTable.get(context.getAcctTableID()).getCommonAssist(comAssistKey).get()).valueSource;
		// Applies the original operator and value to "id" in the source entity and collects the
		// distinct master ids of the matches.
		Set<Long> mids = BusinessDataServiceHelper.loadFromCache(comAssistEntity, "masterid", 
				new QFilter("id", oriVchFilter.getCP(), oriVchFilter.getValue()).toArray()).values().stream().map(dyo -> dyo.getLong("masterid")).collect(Collectors.toSet());
		return Optional.of(new QFilter(comAssistKey, "in", mids));
	}

}
