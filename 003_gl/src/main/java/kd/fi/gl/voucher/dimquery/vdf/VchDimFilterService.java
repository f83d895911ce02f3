/*
 * Base for services that translate one voucher dimension filter into balance terms. Subclasses
 * decide whether the filter is extra and build the balance filter, while the base builds an "in"
 * filter on the voucher dimension. VDFContext carries the account table id and the voucher and
 * balance query dimensions as read-only lists.
 */
package kd.fi.gl.voucher.dimquery.vdf;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.fi.gl.vo.SimpleFilter;

import org.apache.commons.collections4.list.UnmodifiableList;

/**
 * 凭证域维度过滤转换服务
 */
public abstract class VchDimFilterService {
	private final String vchDim;
	
	public VchDimFilterService(String vchDim) {
		this.vchDim = vchDim;
	}
	
	public abstract boolean isExtFilter(List<String> vchQueryDims);
	public abstract Optional<QFilter> getBalDimFilter(VDFContext context, SimpleFilter oriVchFilter);
	/**
	 * By default the values are used as-is on the voucher field; subclasses override this when
	 * voucher ids differ from the given values.
	 */
	public QFilter getVchDimFilter(VDFContext context, Set<Long> values) {
		return new QFilter(vchDim, "in", values);
	}
	
	public String getVchDim() {
		return this.vchDim;
	}
	
	public static class VDFContext {
		private final Long acctTableID;
		private final List<String> vchQueryDims;
		private final List<String> balQueryDims;
		
		private VDFContext(Long acctTableID, List<String> vchQueryDims, List<String> balQueryDims) {
			this.acctTableID = acctTableID;
			// The wrappers stop changes through the context, but changes to the caller's own list
			// still show through.
			this.vchQueryDims = new UnmodifiableList<>(vchQueryDims);
			this.balQueryDims = new UnmodifiableList<>(balQueryDims);
		}
		
		public static VDFContext createByVch(Long acctTableID, List<String> vchQueryDims) {
			// Balance dimensions line up index by index with the voucher ones. A name with no
			// mapping gives null at its position.
			List<String> balQueryDims = vchQueryDims.stream()
					.map(VDFFactory::getBalDim)
					.collect(Collectors.toList());
			return new VDFContext(acctTableID, vchQueryDims, balQueryDims);
		}

		public Long getAcctTableID() {
			return acctTableID;
		}

		public List<String> getVchQueryDims() {
			return vchQueryDims;
		}

		public List<String> getBalQueryDims() {
			return balQueryDims;
		}
		
	}
	
	/**
	 * 已经满足的冗余过滤，无需转换为余额维度过滤
	 */
	public static class RedundancyVDF extends VchDimFilterService {

		public RedundancyVDF(String vchDim) {
			super(vchDim);
		}

		/**
		 * This is never an extra filter and never contributes a balance filter.
		 */
		@Override
		public boolean isExtFilter(List<String> vchQueryDims) {
			return false;
		}

		@Override
		public Optional<QFilter> getBalDimFilter(VDFContext context, SimpleFilter oriVchFilter) {
			return Optional.empty();
		}
		
	}
}
