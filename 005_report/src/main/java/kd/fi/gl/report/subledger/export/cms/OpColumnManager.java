/*
 * Supplies the opposite-account columns of the sub-ledger export, and through its nested worker
 * expands each voucher row into one row per opposite entry. The column manager only declares the
 * three fields and switches on with the query state; it adds no dimension. The worker queries the
 * vouchers of a batch and indexes their entries by voucher id and by entry id. It then copies each
 * voucher row once per opposite entry, setting that entry's account, name and assist group and
 * splitting the local and foreign amounts across the copies. Rows of other types pass through in
 * their original order.
 */
package kd.fi.gl.report.subledger.export.cms;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.report.subledger.SubLedgerCollector.VoucherEntity;
import kd.fi.gl.report.subledger.SubLedgerCollector.VoucherEntry;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.SubLedgerRow;
import kd.fi.gl.report.subledger.export.worker.AbstractWorker;

/**
 * 对方科目列管理：opaccount、opacctname、opassgrp
 */
public class OpColumnManager extends SubLedgerColumnManager {

	@Override
	public void addDimensionFields(List<String> theirs) {
	}

	@Override
	public List<Field> getFields() {
		List<Field> res = new LinkedList<Field>();
		res.add(new Field("opaccount", DataType.LongType));
		res.add(new Field("opacctname", DataType.StringType));
		res.add(new Field("opassgrp", DataType.LongType));
		return res;
	}

	@Override
	public boolean enable(FilterInfo filterInfo) {
		return SubLedgerQueryContext.getCurrent().getStateChart().showOpAccount();
	}

	/**
	 * This batch worker takes its field positions from the current query context when it is
	 * constructed, so it must be created while that context is set.
	 */
	public static class OpVoucherWorker extends AbstractWorker<SubLedgerRow, SubLedgerRow> {
		/**
		 * Both maps are filled from the voucher query in process and are not cleared here, so
		 * entries from earlier batches stay indexed.
		 */
		private final Map<Long, VoucherEntity> vchIDIndexMap = new HashMap<>();
		private final Map<Long, VoucherEntry> entryIDIndexMap = new HashMap<>();
		private final SubLedgerQueryContext context;
		private final RowMeta rowMeta;
		private final int dcIndex;
		private final int orgIndex;
		private final int opAccountNameIndex;
		private final int opAccountIndex;
		private final int opAssgrpIndex;
		private final int creditLocalIndex;
		private final int debitLocalIndex;
		private final int creditForIndex;
		private final int debitForIndex;

		public OpVoucherWorker() {
			super();
			this.context = SubLedgerQueryContext.getCurrent();
			this.rowMeta = context.getRowMeta();
			this.dcIndex = rowMeta.getFieldIndex("dc");
			this.orgIndex = rowMeta.getFieldIndex("org");
			// The optional columns are looked up with false. Only the two foreign-amount positions
			// are checked against -1 before they are used.
			this.opAccountNameIndex = rowMeta.getFieldIndex("opacctname", false);
			this.opAccountIndex = rowMeta.getFieldIndex("opaccount", false);
			this.opAssgrpIndex = rowMeta.getFieldIndex("opassgrp", false);
			this.creditLocalIndex = rowMeta.getFieldIndex("creditlocal");
			this.debitLocalIndex = rowMeta.getFieldIndex("debitlocal");
			this.creditForIndex = rowMeta.getFieldIndex("creditfor", false);
			this.debitForIndex = rowMeta.getFieldIndex("debitfor", false);
		}

		@Override
		public List<SubLedgerRow> process(List<SubLedgerRow> dataEntry) {
			super.process(dataEntry);
			// Only voucher rows (rowtype '2') need opposite accounts, so only their voucher ids
			// are queried.
			List<Long> vchIDs = dataEntry.stream().filter(row -> "2".equals(row.getString("rowtype")))
					.map(row -> row.getLong("voucherid")).collect(Collectors.toList());

			try (DataSet vouSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_voucher",
					"id,entries.account.masterid,entries.seq,entries.assgrp,entries.entrydc,entries.debitlocal,entries.creditlocal,entries.id fentryid",
					new QFilter("id", "in", vchIDs).toArray(), null)) {
				for (Row row : vouSet) {
					Long vouId = row.getLong(0);
					Long accId = row.getLong(1);
					Integer seq = row.getInteger(2);
					Long assgrpId = row.getLong(3);
					String dc = row.getString(4);
					Long entryID = row.getLong("fentryid");
					// This is the entry's signed local amount, debit minus credit; for example,
					// 100 debit and 0 credit give 100.
					BigDecimal value = row.getBigDecimal(5).subtract(row.getBigDecimal(6));
					VoucherEntry entry = new VoucherEntry(seq, accId, assgrpId, dc, value);
					// Entries are grouped under their voucher so that the opposite entries of one
					// entry can be found within the same voucher. The entry-id map finds the entry
					// a row came from.
					vchIDIndexMap.computeIfAbsent(vouId, k -> {
						VoucherEntity voucherEntity = new VoucherEntity(vouId);
						return voucherEntity;
					}).add(entry);
					entryIDIndexMap.put(entryID, entry);
				}
			}
			List<SubLedgerRow> res = new LinkedList<>();
			dataEntry.forEach((row) -> {
				// Rows that are not voucher rows are kept unchanged.
				if (!"2".equals(row.getString("rowtype"))) {
					res.add(row);
					return;
				}
				Long vchID = row.getLong("voucherid");
				Long vchEntryID = row.getLong("fentryid");
				VoucherEntity voucherEntity = vchIDIndexMap.get(vchID);
				VoucherEntry vchEntry = entryIDIndexMap.get(vchEntryID);
				// Opposite entries are ordered by entry sequence, which fixes which one is last
				// and absorbs the foreign rounding. If the list is empty, the voucher row produces
				// no output row.
				List<VoucherEntry> opAccountList = voucherEntity.getOpAccountList(vchEntry);
				opAccountList.sort(Comparator.comparingInt(VoucherEntry::getSeq));
				VoucherEntry lastEntry = opAccountList.size() > 0 ? opAccountList.get(opAccountList.size() - 1) : null;

				BigDecimal forAmountSummary = BigDecimal.ZERO;
				for (VoucherEntry opAccountEntry : opAccountList) {
					boolean isLastOne = opAccountEntry.equals(lastEntry);
					// Each output row is a copy of the source row, so any column not set below
					// keeps the source value.
					SubLedgerRow opAccountRow = row.copy();
					Long orgID = row.getLong(orgIndex);
					Long acctMID = opAccountEntry.getAccountId();
					opAccountRow.setValue(opAccountIndex, acctMID);
					// The name column holds the account number and the account name joined by a
					// space, both read from the org's account cache.
					opAccountRow.setValue(opAccountNameIndex, context.getAccountNumberFromCache(orgID, acctMID)
							+ " " + context.getAccountNameFromCache(orgID, acctMID));
					opAccountRow.setValue(opAssgrpIndex, opAccountEntry.getAssgrpId());

					// The local amounts come from the opposite entry itself, not from the source
					// row.
					opAccountRow.setValue(creditLocalIndex, opAccountEntry.getOpCreditLocal());
					opAccountRow.setValue(debitLocalIndex, opAccountEntry.getOpDebitLocal());
					if (creditForIndex != -1 && debitForIndex != -1) {
						if ("1".equals(row.get("dc"))) {
							// 本币借方比率,外币金额按比率计算，最后一行按统计的外币金额进行倒挤
							BigDecimal forAmount = row.getBigDecimal("debitfor");
							BigDecimal opFor = null;
							// The last entry takes the row's foreign total minus what the earlier
							// copies received. So rounding in the rates cannot make the split
							// differ from the row's amount.
							if (isLastOne) {
								opFor = forAmount.subtract(forAmountSummary);
							} else {
								BigDecimal local = row.getBigDecimal("debitlocal");
								BigDecimal opLocal = opAccountEntry.getOpDebitLocal();
								// The rate is opLocal divided by the row's local amount, rounded
								// up at opLocal's scale; a zero local amount gives a null rate and
								// a foreign share of zero. For example, with debitlocal 300.00
								// split 100.00 and 200.00 and debitfor 50.00, the first share is
								// 100.00/300.00 = 0.34, giving 17.0000. The last row then takes
								// 50.00 − 17.0000 = 33.0000.
								BigDecimal rate = local.compareTo(BigDecimal.ZERO) == 0 ? null
										: opLocal.divide(local, RoundingMode.CEILING);
								opFor = rate == null ? BigDecimal.ZERO : forAmount.multiply(rate);
								forAmountSummary = forAmountSummary.add(opFor);
							}
							opAccountRow.setValue(debitForIndex, opFor);
							opAccountRow.setValue(creditForIndex, BigDecimal.ZERO);
						} else {
							// Credit rows mirror the debit logic, using creditfor and creditlocal
							// and zeroing the debit foreign side.
							BigDecimal forAmount = row.getBigDecimal("creditfor");
							BigDecimal opFor = null;
							if (isLastOne) {
								opFor = forAmount.subtract(forAmountSummary);
							} else {
								BigDecimal local = row.getBigDecimal("creditlocal");
								BigDecimal opLocal = opAccountEntry.getOpCreditLocal();
								BigDecimal rate = local.compareTo(BigDecimal.ZERO) == 0 ? null
										: opLocal.divide(local, RoundingMode.CEILING);
								opFor = rate == null ? BigDecimal.ZERO : forAmount.multiply(rate);
								forAmountSummary = forAmountSummary.add(opFor);
							}
							opAccountRow.setValue(debitForIndex, BigDecimal.ZERO);
							opAccountRow.setValue(creditForIndex, opFor);
						}
					}
					res.add(opAccountRow);
				}
			});
			return res;
		}

		@Override
		public boolean isEnable() {
			// The worker uses the same state flag as the column manager, so the worker and the
			// columns are switched on together.
			return SubLedgerQueryContext.getCurrent().getStateChart().showOpAccount();
		}
	}

}
