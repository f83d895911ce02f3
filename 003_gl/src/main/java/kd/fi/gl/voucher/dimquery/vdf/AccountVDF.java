/*
 * Turns a voucher filter on account ids into a balance filter on account master ids.
 */
package kd.fi.gl.voucher.dimquery.vdf;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.vo.SimpleFilter;

public class AccountVDF extends VchDimFilterService{
	public static final String VCH_ACCT_MID_DIM = "entries.account.masterid";
	
	protected AccountVDF() {
		super(VCH_ACCT_MID_DIM);
	}

	@Override
	public boolean isExtFilter(List<String> vchQueryDims) {
		// This is an extra filter only when the voucher query does not already carry the account
		// master dimension.
		return !vchQueryDims.contains(VCH_ACCT_MID_DIM);
	}

	@Override
	public Optional<QFilter> getBalDimFilter(VDFContext context, SimpleFilter oriVchFilter) {
		return Optional.of(convertAcctF(oriVchFilter));
	}
	
	/**
	 * Runs the original operator and value against "id" in bd_accountview through the cache. It
	 * then puts each matching account's masterid into an "in" filter on the balance field
	 * "account".
	 */
	private static QFilter convertAcctF(SimpleFilter vchAcctF) {
		QFilter idF = new QFilter("id", vchAcctF.getCP(), vchAcctF.getValue());
		List<Long> mids = BusinessDataServiceHelper
			.loadFromCache("bd_accountview", "masterid", idF.toArray())
			.values()
			.stream()
			.map(acct -> acct.getLong("masterid"))
			.collect(Collectors.toList());
		return new QFilter("account", "in", mids);
	}
}
