/*
 * Serializable request wrapper for the account repointing service, holding only the list of
 * per-org groups of old and new account ID pairs. Both constructors store the given list reference
 * as is, and the field stays null until it is set.
 */
package kd.fi.gl.balcal.acctpullupbalupdate.param;

import java.io.Serializable;
import java.util.List;

public class AcctBalanceVersionUpdateParam implements Serializable {

	private static final long serialVersionUID = -1648204001949447265L;

	/**新旧科目master对应关系List*/
	private List<OrgAndMasterIdList> orgAndMasterIdLists;

	public List<OrgAndMasterIdList> getOrgAndMasterIdLists() {
		return orgAndMasterIdLists;
	}

	public void setOrgAndMasterIdLists(List<OrgAndMasterIdList> orgAndMasterIdLists) {
		this.orgAndMasterIdLists = orgAndMasterIdLists;
	}
	
	public AcctBalanceVersionUpdateParam() {
		
	}
	
	public AcctBalanceVersionUpdateParam(List<OrgAndMasterIdList> orgAndMasterId) {
		this.orgAndMasterIdLists = orgAndMasterId;
	}
}
