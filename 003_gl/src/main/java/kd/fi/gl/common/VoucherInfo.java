/*
 * Builds a general-ledger voucher header and its entry rows in memory and saves it. The
 * constructor draws a primary key from the gl_voucher sequence at once. Entries made through
 * createNewEntry or added through the entry collection land both in the wrapper list and in the
 * header's entries rows. setOrg and setBookType each try to resolve the book and local currency.
 * appendSave writes the current rows in their own transaction and then empties them, so a large
 * voucher can be saved in batches; if the enclosing transaction later rolls back, the voucher is
 * deleted by its key.
 */
package kd.fi.gl.common;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.DateUtil;

public class VoucherInfo {
	private static final String SUFFIX_ID = "_id";
	private DynamicObject dynObj;
	/**
	 * Created with this voucher, so its add and clear also change the header's entries rows.
	 */
	private VoucherEntryCollection entries;
	private Map<Object, Object> expand;
	/**
	 * Next seq for createNewEntry; starts at 1 and is never reset, not even by appendSave.
	 */
	private int entrySeq;
	private static final Log logger = LogFactory.getLog(VoucherInfo.class);
	/**
	 * Set by the first appendSave that has rows, which also registers the rollback delete.
	 */
	private boolean bigEntryMode;

	public VoucherInfo() {
		this(EntityMetadataCache.getDataEntityType("gl_voucher"));
	}

	/**
	 * The key is drawn before the entry collection exists; each construction, copy included, reads
	 * a fresh id from the sequence.
	 */
	private VoucherInfo(DynamicObjectType dt) {
		entrySeq = 1;
		bigEntryMode = false;
		dynObj = new DynamicObject(dt);
		setAndGetPK();
		entries = new VoucherEntryCollection(this);
	}

	public DynamicObject toDynamicObject() {
		return dynObj;
	}

	public VoucherEntryInfo createNewEntry() {
		try {
			DynamicObjectCollection objColl = dynObj.getDynamicObjectCollection("entries");
			VoucherEntryInfo entry = VoucherEntryInfo.newEntryInfo(objColl.getDynamicObjectType());
			entries.add(entry);
			// Seq is taken and then incremented: the third entry gets 3, and after two saved
			// batches of 500 the next entry gets 1001.
			entry.setSeq(entrySeq++);
			return entry;
		} catch (Exception e) {
			// Logs with the entry count and rethrows, so the caller still sees the failure.
			logger.error("createNewEntry_error,entries.size(): {}", entries.size(), e);
			throw e;
		}
	}

	public Map<Object, Object> getExpand() {
		return this.expand;
	}

	public void setExpand(Map<Object, Object> p) {
		this.expand = p;
	}

	public Object getAttr(Object t) {
		if (this.expand == null) {
			return null;
		} else {
			return this.expand.get(t);
		}
	}

	public void setAttr(Object k, Object v) {
		if (this.expand != null) {
			this.expand.put(k, v);
		}
	}

	public void setPeriod(Long id) {
		dynObj.set("period_id", id);
	}

	public Long getPeriod() {
		return dynObj.getLong("period_id");
	}

	public void setOrg(Long id) {
		dynObj.set("org_id", id);
		setBook();
	}

	public Long getOrg() {
		return dynObj.getLong("org_id");
	}

	public void setBookType(Long id) {
		dynObj.set("booktype_id", id);
		setBook();
	}

	public Long getBookType() {
		return dynObj.getLong("booktype_id");
	}

	/**
	 * Fills book and local currency only when both ids are nonzero, so whichever of setOrg and
	 * setBookType runs second completes them.
	 */
	private void setBook() {
		long org = getOrg().longValue();
		long bookType = getBookType().longValue();
		if (org != 0L && bookType != 0L) {
			AccountBookInfo book = AccSysUtil.getBookFromAccSys(org, bookType);
			dynObj.set("book_id", book.getId());
			dynObj.set("localcur_id", book.getBaseCurrencyId());
		}
	}

	public Long getBook() {
		return dynObj.getLong("book_id");
	}

	public void setStatus(String status) {
		this.dynObj.set("billstatus", status);
	}

	public String getStatus() {
		return this.dynObj.getString("billstatus");
	}

	public void setVoucherType(Long id) {
		this.dynObj.set("vouchertype_id", id);
	}

	public Long getVoucherType() {
		return this.dynObj.getLong("vouchertype_id");
	}

	public void setCreator(Long id) {
		this.dynObj.set("creator_id", id);
	}

	public Long getCreator() {
		return this.dynObj.getLong("creator_id");
	}

	public void setAuditor(Long id) {
		this.dynObj.set("auditor_id", id);
	}

	public Long getAuditor() {
		return this.dynObj.getLong("auditor_id");
	}

	public void setCashier(Long id) {
		this.dynObj.set("cashier_id", id);
	}

	public Long getCashier() {
		return this.dynObj.getLong("cashier_id");
	}

	public void setPoster(Long id) {
		this.dynObj.set("poster_id", id);
	}

	public Long getPoster() {
		return this.dynObj.getLong("poster_id");
	}

	public int getAttachMent() {
		return this.dynObj.getInt("attachment");
	}

	public void setAttachMent(int c) {
		this.dynObj.set("attachment", c);
	}

	public void setBizDate(Date date) {
		dynObj.set("bizdate", DateUtil.makeDateOnDayStrart(date));
	}

	public Date getBizDate() {
		return dynObj.getDate("bizdate");
	}

	public void setBookedDate(Date date) {
		dynObj.set("bookeddate", DateUtil.makeDateOnDayStrart(date));
	}

	public Date getBookedDate() {
		return dynObj.getDate("bookeddate");
	}

	public String getNum() {
		return this.dynObj.getString("billno");
	}

	public void setNum(String num) {
		this.dynObj.set("billno", num);
	}

	public void setDesc(String desc) {
		this.dynObj.set("description", desc);
	}

	public String getDesc() {
		return this.dynObj.getString("description");
	}

	public void setVDesc(String desc) {
		this.dynObj.set("vdescription", desc);
	}

	public String getVDesc() {
		return this.dynObj.getString("vdescription");
	}

	public void setDebitLocAmt(BigDecimal total) {
		this.dynObj.set("debitlocamount", total);
	}

	public BigDecimal getDebitLocAmt() {
		return this.dynObj.getBigDecimal("debitlocamount");
	}

	public void setCreditLocAmt(BigDecimal total) {
		this.dynObj.set("creditlocamount", total);
	}

	public BigDecimal geCreditLocAmt() {
		return this.dynObj.getBigDecimal("creditlocamount");
	}

	public void setSourceBill(Long id) {
		this.dynObj.set("sourcebill", id);
	}

	public Long getSourceBill() {
		return this.dynObj.getLong("sourcebill");
	}

	public void setSourceType(String t) {
		this.dynObj.set("sourcetype", t);
	}

	public String getSourceType() {
		return this.dynObj.getString("sourcetype");
	}

	public void setSourceSys(String bizAppId) {
		this.dynObj.set("sourcesys_id", bizAppId);
	}

	public String getSourceSys() {
		return this.dynObj.getString("sourcesys_id");
	}

	public void setSourceBillType(String t) {
		this.dynObj.set("sourcebilltype_id", t);
	}

	public String getSourceBillType() {
		return this.dynObj.getString("sourcebilltype_id");
	}

	/**
	 * Also appends the entry's row to the header; no seq is assigned here.
	 */
	public void addEntry(VoucherEntryInfo entry) {
		this.entries.add(entry);
	}

	public void addEntries(VoucherEntryCollection entries) {
		this.entries.addAll(entries);
	}

	public VoucherEntryCollection getEntries() {
		return this.entries;
	}

	public void loadRefence() {
		BusinessDataReader.loadRefence(new DynamicObject[] {this.dynObj}, dynObj.getDataEntityType());
	}

	public VoucherInfo copy() {
		// The new voucher gets its own primary key and an empty entry list; the header fields
		// below are copied by their reference properties, and entries must be copied separately
		// with copyEntries.
		VoucherInfo newVoucher = new VoucherInfo(dynObj.getDynamicObjectType());

		DynamicObject dynObject = newVoucher.toDynamicObject();
		dynObject.set("org", dynObj.get("org"));
		dynObject.set("booktype", dynObj.get("booktype"));
		dynObject.set("book", dynObj.get("book"));
		dynObject.set("period", dynObj.get("period"));
		dynObject.set("vouchertype", dynObj.get("vouchertype"));
		dynObject.set("bizdate", dynObj.get("bizdate"));
		dynObject.set("bookeddate", dynObj.get("bookeddate"));
		dynObject.set("billno", dynObj.get("billno"));
		dynObject.set("description", dynObj.get("description"));
		dynObject.set("attachment", dynObj.get("attachment"));
		dynObject.set("localcur", dynObj.get("localcur"));
		dynObject.set("sourcesys", dynObj.get("sourcesys"));
		dynObject.set("sourcetype", dynObj.get("sourcetype"));
		dynObject.set("sourcebill", dynObj.get("sourcebill"));
		dynObject.set("debitlocamount", dynObj.get("debitlocamount"));
		dynObject.set("creditlocamount", dynObj.get("creditlocamount"));
		dynObject.set("vdescription", dynObj.get("vdescription"));
		dynObject.set("creator", dynObj.get("creator"));
		dynObject.set("auditor", dynObj.get("auditor"));
		dynObject.set("poster", dynObj.get("poster"));
		dynObject.set("cashier", dynObj.get("cashier"));
		dynObject.set("billstatus", dynObj.get("billstatus"));

		return newVoucher;
	}

	/**
	 * The three ids joined by "-", e.g. book 10, period 20 and type 3 give "10-20-3".
	 */
	public String getGruopKey() {
		return getBook() + "-" + getPeriod() + "-" + getVoucherType();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder().append("VoucherInfo{\n");
		// Lists only the entries, not the header fields.
		for (VoucherEntryInfo entry : entries) {
			sb.append(entry.toString()).append("\n");
		}
		return sb.append("\n}").toString();
	}

	public Object getPK() {
		return dynObj.getPkValue();
	}

	/**
	 * Sets the key directly, without reading the sequence.
	 */
	public void setPK(Object pk) {
		IDataEntityType dataEntityType = this.dynObj.getDataEntityType();
		ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
		primaryKey.setValue(dynObj, pk);
	}

	/**
	 * Reads one id from the gl_voucher sequence on the gl route and sets it as the key; every call
	 * uses up a new id.
	 */
	public final long setAndGetPK() {
		IDataEntityType dataEntityType = this.dynObj.getDataEntityType();
		ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
		SequenceReader sReader = new SequenceReader(new DBRoute("gl"));
		Long[] sequences = (Long[]) sReader.getSequences(new Long[1], "gl_voucher", 1);
		long id = sequences[0].longValue();
		primaryKey.setValue(dynObj, id);
		return id;
	}

	/**
	 * Each copy shares its row object with the source entry and keeps its seq, which is not
	 * renumbered to this voucher's counter.
	 */
	public void copyEntries(VoucherInfo srcVoucherInfo) {
		VoucherEntryCollection entries = srcVoucherInfo.getEntries();
		Iterator<VoucherEntryInfo> iterator = entries.iterator();
		while (iterator.hasNext()) {
			VoucherEntryInfo voucherEntryInfo = iterator.next();
			VoucherEntryInfo copy = voucherEntryInfo.copy();
			this.getEntries().add(copy);
		}

	}


	public void appendSave() {
		// Nothing is saved when there are no rows, and the rollback listener is then not
		// registered.
		if (entries.isEmpty()) {
			return;
		}
		// Runs before the requiresNew block opens, so the rollback delete is registered outside
		// the batch's own transaction.
		touchBigEntryMode();
		// Expire dates and org/period copies are set on the rows before the save so they are
		// stored with this batch.
		preSetExpireDate();
		preSetRedundantOrgPeriod();
		// The new transaction commits this batch on its own, apart from the caller's transaction;
		// the rollback listener covers undoing it.
		try (TXHandle ignore = TX.requiresNew()) {
			SaveServiceHelper.save(new DynamicObject[] {this.dynObj});
		}
		// Rows are cleared from both the header and the wrapper list before the snapshot is
		// committed, so the next batch starts with only new rows.
		this.dynObj.getDynamicObjectCollection("entries").clear();
		entries.clear();
		DataManagerUtils.getDataManager(dynObj.getDataEntityType()).commitSnapData(new Object[] {this.dynObj});
	}

	private void preSetRedundantOrgPeriod() {
		Long orgId = getOrg();
		Long periodId = getPeriod();
		// Writes the header's org and period into every row's eorg and eperiod, with the two
		// properties looked up once outside the loop.
		DynamicObjectCollection entryDynCol = dynObj.getDynamicObjectCollection("entries");
		DynamicProperty orgProperty = entryDynCol.getDynamicObjectType().getProperty("eorg");
		DynamicProperty periodProperty = entryDynCol.getDynamicObjectType().getProperty("eperiod");
		for (DynamicObject entryRow : entryDynCol) {
			orgProperty.setValueFast(entryRow, orgId);
			periodProperty.setValueFast(entryRow, periodId);
		}
	}

	private void preSetExpireDate() {
		// Collects the distinct account ids of the rows and asks bd_accountview which of them have
		// accheck set.
		Set<Long> accountIds = BDUtil.extractToSet(dynObj.getDynamicObjectCollection("entries"),
				entry -> entry.getLong("account_id"));
		Set<Object> accheckAccountIds = new HashSet<>(QueryServiceHelper.queryPrimaryKeys("bd_accountview",
				QFilterBuilder.create("id", "in", accountIds).addEqual("accheck", Boolean.TRUE).toArray(new QFilter[0]), "", -1));
		// With no such account, no expire date is touched.
		if (accheckAccountIds.isEmpty()) {
			return;
		}
		Date bookedDate = getBookedDate();
		for (VoucherEntryInfo entry : entries) {
			// Each matching row gets the voucher's booked date as its expire date; other rows keep
			// theirs.
			if (accheckAccountIds.contains(entry.getAccount())) {
				entry.setExpireDate(bookedDate);
			}
		}
	}

	private void touchBigEntryMode() {
		// Only the first call registers a listener, so one voucher adds at most one.
		if (bigEntryMode) {
			return;
		}
		bigEntryMode = true;
		TX.addCommitListener(new CommitListener() {
			@Override
			public void onEnded(boolean rollbacked) {
				if (rollbacked) {
					//如果提交失败，需要把数据库中的voucher删除
					DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("gl_voucher"), new Object[]{getPK()});
				}
			}
		});
	}

	public boolean isBigEntryMode() {
		return bigEntryMode;
	}

}
