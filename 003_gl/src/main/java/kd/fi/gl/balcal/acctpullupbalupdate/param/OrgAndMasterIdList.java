/*
 * Serializable group of old and new account ID pairs tied to one organization and book type. The
 * ID fields are primitive longs, so an unset org or book type reads as 0, not null. The pair list
 * is stored by reference and stays null unless given through the constructor or its setter.
 */
package kd.fi.gl.balcal.acctpullupbalupdate.param;

import java.io.Serializable;
import java.util.List;

/**
 * Optional direct setter of the group list, equal in effect to the no-argument constructor
 * followed by setOrgAndMasterIdLists.
 */
public class OrgAndMasterIdList implements Serializable {

	private static final long serialVersionUID = 2294465939633182127L;
	
	private long orgId;
	/**核算体系*/
	private long bookTypeId;

	private List<MasterIdNewAndOld> masterIdGroups;

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public long getBookTypeId() {
		return bookTypeId;
	}

	public void setBookTypeId(long bookTypeId) {
		this.bookTypeId = bookTypeId;
	}

	public List<MasterIdNewAndOld> getMasterIdGroups() {
		return masterIdGroups;
	}

	public void setMasterIdGroups(List<MasterIdNewAndOld> masterIdGroups) {
		this.masterIdGroups = masterIdGroups;
	}

	public OrgAndMasterIdList() {
		
	}
	
	/**
	 * Full constructor; the service's rebuild step instead fills instances through the setters.
	 */
	public OrgAndMasterIdList(long orgId,long bookTypeId,List<MasterIdNewAndOld> masterIdGroups) {
		this.orgId = orgId;
		this.bookTypeId = bookTypeId;
		this.masterIdGroups = masterIdGroups;
	}

}
