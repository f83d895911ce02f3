/*
 * Map key pairing an account master id with an assist-value map. The hash is computed once from
 * the id and the map contents, so the map must not change after the key is built, and acctId must
 * be non-null.
 */
package kd.fi.gl.acccurrent.constant;

import java.util.Map;

public class AcctAssistKey {
	private Long acctId;
	private Map<String,Object> assistGroup;
	private int hashcode=0;
	
	public AcctAssistKey(Long acctId,Map<String,Object> assistGroup) {
		this.acctId = acctId;
		this.assistGroup = assistGroup;
		hashcode=calcHashCode();
	}
	
	private int calcHashCode() {
		int result = 1;
		result =31*result + this.acctId.hashCode();
		result =31*result + (this.assistGroup ==null?0:this.assistGroup.hashCode());
		return result;
		
	}
	@Override
	public int hashCode() {
		return hashcode;
	}
	@Override
	public boolean equals(Object obj) {
		if (null == obj) {
			return false;
		}
		if (!(obj instanceof AcctAssistKey)) {
			return false;
		}
		AcctAssistKey e = (AcctAssistKey) obj;
		// Maps compare by content, so two keys built from separate HashMaps holding the same
		// entries are equal.
		return (e.acctId.compareTo(this.acctId) ==0 && e.assistGroup.equals(this.assistGroup));
	}
}
