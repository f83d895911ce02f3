/*
 * Handles the bill status filter, which always counts as extra but yields no balance filter.
 */
package kd.fi.gl.voucher.dimquery.vdf;

import java.util.List;
import java.util.Optional;

import kd.bos.orm.query.QFilter;
import kd.fi.gl.vo.SimpleFilter;

public class StatusVDF extends VchDimFilterService {

	protected StatusVDF() {
		super("billstatus");
	}

	@Override
	public boolean isExtFilter(List<String> vchQueryDims) {
		return true;
	}

	@Override
	public Optional<QFilter> getBalDimFilter(VDFContext context, SimpleFilter oriVchFilter) {
		// An empty result means status adds no balance condition.
		return Optional.empty();
	}
	
}
