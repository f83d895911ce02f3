/*
 * Maps voucher dimension names to balance dimension names and picks the filter-conversion service
 * for a voucher filter or a balance dimension. Fixed dimensions come from a static two-way table.
 * Common assist dimensions are recognised by "comassist" in the name or by membership in
 * ComAssistTable's maximum key set. Filters without a service count as custom: existCustomFilter
 * reports them and getVDFService rejects them.
 */
package kd.fi.gl.voucher.dimquery.vdf;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.vo.SimpleFilter;

public class VDFFactory {
	private static final Map<String, String> VCH_2_BAL = new HashMap<String, String>(4) {{
		put("org", "org");
		put("booktype", "booktype");
		put("period", "period");
		put("entries.account.masterid", "account");
		put("entries.currency", "currency");
		put("entries.measureunit", "measureunit");
	}};
	
	/**
	 * This is the reversed view of VCH_2_BAL. Building it fails with IllegalStateException if two
	 * voucher names share one balance name.
	 */
	private static final Map<String, String> BAL_2_VCH = VCH_2_BAL.entrySet().stream()
		.collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
	
	public static String getVchDim(String balDim) {
		String vchDim = BAL_2_VCH.get(balDim);
		// Assist names override the table lookup, so "comassist1" becomes "entries.comassist1".
		if (balDim.contains("comassist")) {//核算辅助项维度
			vchDim = "entries." + balDim;
		} 
		return vchDim;
	}
	
	public static String getBalDim(String vchDim) {
		String balDim = VCH_2_BAL.get(vchDim);
		if (vchDim.contains("comassist")) {//核算辅助项维度
			// A name containing "comassist" but no dot throws ArrayIndexOutOfBoundsException here.
			balDim = vchDim.split("\\.")[1];
		} 
		return balDim;
	}
	
	public static boolean existCustomFilter(SimpleFilter[] oriVchFilters) {
		return Arrays.stream(oriVchFilters)
				.map(VDFFactory::getOptionalVDFService)
				.anyMatch(vdf -> !vdf.isPresent());
	}

	/**
	 *  获取过滤对应的转换服务，自定义过滤（如科目日期过滤）不支持，抛出异常
	 */
	public static VchDimFilterService getVDFService(SimpleFilter vchFilter) {
		return getOptionalVDFService(vchFilter)
				.orElseThrow(() -> new IllegalArgumentException(String.format("nonsupport custom filter %s such as account-date-filter.", vchFilter.getProperty())));
	}

	static Optional<VchDimFilterService> getOptionalVDFService(SimpleFilter vchFilter) {
		String filterKey = vchFilter.getProperty();
		switch (filterKey) {
		case "entries.eorg":
		case "entries.eperiod":
			// Entry-level org and period filters are already satisfied, so they map to a service
			// that adds nothing.
			return Optional.of(new VchDimFilterService.RedundancyVDF(filterKey));
		case "org":
		case "booktype":
		case "period":
		case "entries.measureunit":
		case "entries.currency":
			return Optional.of(new SimpleVDF(filterKey));
		case "entries.account":
			return Optional.of(new AccountVDF());
		case "billstatus":
			// Normalises the value into a set of strings, whether it is an array, a collection or
			// a single object.
			Set<String> statusSet = new HashSet<>(4);
			Object value = vchFilter.getValue();
			if (value instanceof String[]) {
				statusSet.addAll(Arrays.asList((String[]) value));
			} else if (value instanceof Collection) {
				((Collection<?>) value).forEach(x -> statusSet.add(x.toString()));
			} else {
				statusSet.add(value.toString());
			}
			// Only the exact set {B, C} gets a service. For example, ["B","C","C"] becomes {B,C}
			// and passes, while ["B"] or ["A","B","C"] fall through to empty and count as custom.
			if (statusSet.size() == 2 && statusSet.remove("B") && statusSet.remove("C")) {
				return Optional.of(new StatusVDF());
			}
			return Optional.empty();
		default:
			// Any other property is an assist filter only if it equals "entries." plus one of the
			// maximum assist keys.
			Set<String> vchComAssistKeys = ComAssistTable.getMaxCommonAssistKeys()
					.stream()
					.map(k -> "entries." + k)
					.collect(Collectors.toSet());
			if (vchComAssistKeys.contains(filterKey)) {
				return Optional.of(new ComAssistVDF(filterKey));
			}
			break;
		}
		return Optional.empty();
	}
	
	public static VchDimFilterService getVDFServiceByBalDim(String balDim) {
		String vchDim = getVchDim(balDim);
		switch (balDim) {
		case "org":
		case "booktype":
		case "period":
		case "measureunit":
		case "currency":
			return new SimpleVDF(vchDim);
		case "account":
			return new AccountVDF();
		default:
			Set<String> vchComAssistKeys = new HashSet<>(ComAssistTable.getMaxCommonAssistKeys());
			if (vchComAssistKeys.contains(balDim)) {
				return new ComAssistVDF(vchDim);
			}
			// Unknown balance dimensions throw IllegalArgumentException with no message.
			throw new IllegalArgumentException();
		}
	}

	
}
