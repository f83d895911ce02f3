/*
 * Handles dimensions whose voucher and balance names map one-to-one in VDFFactory. It copies the
 * filter's operator and value onto the balance field name.
 */
package kd.fi.gl.voucher.dimquery.vdf;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Optional;

import kd.bos.orm.query.QFilter;
import kd.fi.gl.vo.SimpleFilter;

public class SimpleVDF extends VchDimFilterService {

	public SimpleVDF(String vchDim) {
		super(vchDim);
		// Rejects any dimension that has no balance counterpart in VDFFactory.
		Preconditions.checkArgument(VDFFactory.getBalDim(vchDim) != null);
	}

	@Override
	public boolean isExtFilter(List<String> vchQueryDims) {
		return !vchQueryDims.contains(getVchDim());
	}
	
	@Override
	public Optional<QFilter> getBalDimFilter(VDFContext context, SimpleFilter oriVchFilter) {
		return Optional.of(new QFilter(VDFFactory.getBalDim(oriVchFilter.getProperty()), 
				oriVchFilter.getCP(), 
				oriVchFilter.getValue()));
	}
}
