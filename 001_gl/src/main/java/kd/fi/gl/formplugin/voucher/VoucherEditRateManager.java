/*
 * Sets each voucher entry's rate type and refreshes each entry's local exchange rate. The rate
 * date is the business date or the book date, chosen by a voucher edit parameter. The
 * indirect-conversion switch is read once per manager, and every rate-type update returns early
 * when that switch is off. Each rate type is derived from the entry currency, the local currency
 * and that date. refreshRate recomputes the rate row by row, then restores the current row and
 * replays its row click.
 */
package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.control.events.RowClickEvent;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.rate.RateType;
import kd.fi.gl.util.GLUtil;

public class VoucherEditRateManager {
	/**
	 * Holds the result of the indirect-rate switch, and is null until the first check. Later
	 * checks reuse the stored value instead of calling the rate service again.
	 */
	private Boolean enableIndirect;

	protected VoucherEditRateManager() {
	}

	protected boolean isDisableInderictRate() {
		if (enableIndirect == null) {
			enableIndirect = RateServiceHelper.isEnableIndirectRateConversion();
		}

		// Returns true only when the stored value is FALSE.
		return Boolean.FALSE.equals(enableIndirect);
	}

	protected void updateEntryRateType(VoucherEditView voucherEditView) {
		if (isDisableInderictRate()) {
			return;
		}

		updateEntryRateType(voucherEditView, getRateCtrlDate(voucherEditView));
	}

	protected void updateEntryRateType(VoucherEditView voucherEditView, Date date) {
		if (isDisableInderictRate()) {
			return;
		}

		int entryCurrentPageSize = voucherEditView.getEntryCurrentPageSize();
		for (int i = 0; i < entryCurrentPageSize; i++) {
			setRateType(i, voucherEditView, date);
		}
	}

	protected void updateEntryRateType(VoucherEditView voucherEditView, List<RowDataEntity> rows) {
		if (isDisableInderictRate() || rows.isEmpty()) {
			return;
		}

		Date date = getRateCtrlDate(voucherEditView);
		// The ratetype property is looked up once from the first row's entity type and reused for
		// every row, so all rows must share that type.
		IDataEntityProperty rateTypeProp = rows.get(0).getDataEntity().getDataEntityType().getProperties()
				.get("ratetype");
		int ordinal = rateTypeProp.getOrdinal();
		for (RowDataEntity row : rows) {
			DynamicObject entryDyn = row.getDataEntity();
			rateTypeProp.setValue(entryDyn, getRateType(entryDyn, voucherEditView, date));
			// The value is written through the property, and its biz-changed flag is then reset,
			// so this assignment does not mark the row as changed.
			entryDyn.getDataEntityState().setBizChanged(ordinal, false);
		}
	}

	private String getRateType(DynamicObject entryDyn, VoucherEditView voucherEditView, Date date) {
		long currencyId = entryDyn.getLong("currency_id");
		DynamicObject locCurDyn = voucherEditView.getValueGetter().getLoaclCurrency();
		// A missing local currency becomes id 0, which later forces the direct rate type.
		long baseCurrencyId = locCurDyn == null ? 0 : locCurDyn.getLong("id");

		return getRateType(currencyId, baseCurrencyId, date);
	}

	protected void setRateType(int rowIndex, VoucherEditView voucherEditView) {
		if (isDisableInderictRate()) {
			return;
		}

		setRateType(rowIndex, voucherEditView, getRateCtrlDate(voucherEditView));
	}

	protected void setRateType(int rowIndex, VoucherEditView voucherEditView, Date date) {
		if (isDisableInderictRate()) {
			return;
		}

		voucherEditView.getVoucherEditModel().setValue("ratetype", getRateType(rowIndex, voucherEditView, date),
				rowIndex);
	}

	protected String getRateType(int rowIndex, VoucherEditView voucherEditView, Date date) {
		long currencyId = voucherEditView.getValueGetter().getCurrencyId(rowIndex);
		DynamicObject locCurDyn = voucherEditView.getValueGetter().getLoaclCurrency();
		long baseCurrencyId = locCurDyn == null ? 0 : locCurDyn.getLong("id");

		return getRateType(currencyId, baseCurrencyId, date);
	}

	private String getRateType(long currencyId, long baseCurrencyId, Date date) {
		// Worked example: currency 0 gives null. A nonzero currency with base 0 or a null date
		// gives DIRECT_RATE. In any other case, the rate service picks the type from both
		// currencies and the date.
		if (currencyId == 0) {
			return null;
		}
		if (baseCurrencyId == 0 || date == null) {
			return RateType.DIRECT_RATE.getStrValue();
		}
		return RateServiceHelper.getRateType(currencyId, baseCurrencyId, date).getStrValue();
	}

	protected Date getRateCtrlDate(VoucherEditView voucherEditView) {
		if (VoucherEditArgHelper.isBizDateCtrlRate(voucherEditView.getVoucherEditModel())) {
			return voucherEditView.getValueGetter().getBizDate();
		} else {
			return voucherEditView.getValueGetter().getBookDate();
		}
	}

	protected void refreshRate(VoucherEditView voucherEditView, VoucherEdit voucherEdit) {
		VoucherEditValueGetter valueGetter = voucherEditView.getValueGetter();
		// The current row index is saved before the loop and restored afterwards, so the rewrite
		// of every row ends on the same row.
		int curRowIndex = voucherEditView.getVoucherEditModel().getEntryCurrentRowIndex("entries");
		for (int i = 0; i < valueGetter.getEntryCount(); i++) {
			voucherEditView.getVoucherEditModel().setValue("localrate", fetchRowRate(voucherEditView, i), i);
		}

		voucherEditView.getVoucherEditModel().setEntryCurrentRowIndex("entries", curRowIndex);
		// The entryRowClick page-cache entry is cleared first, and then the row click is replayed
		// for the saved row.
		voucherEditView.getPageCache().remove("entryRowClick");
		voucherEdit.entryRowClick(new RowClickEvent(voucherEdit.getControl("entries"), curRowIndex));
	}

	protected BigDecimal fetchRowRate(VoucherEditView voucherEditView, int rowIndex) {
		VoucherEditValueGetter valueGetter = voucherEditView.getValueGetter();

		// This needs the header rate table and the local currency to be set, since ids are read
		// from both without null checks. The row currency and the rate-control date complete the
		// lookup.
		return GLUtil.getExchangeRate(valueGetter.getExRateTable().getLong("id"),
				valueGetter.getCurrencyId(rowIndex), valueGetter.getLoaclCurrency().getLong("id"),
				getRateCtrlDate(voucherEditView));
	}

	/**
	 * Returns true only when rate updating is enabled, the changed date is the one that controls
	 * rates, and at least one entry has a nonzero currency other than the local one. For example,
	 * under business-date control, a bookeddate change returns false.
	 */
	protected boolean isSyncUpdateWhenDateChanged(VoucherEditView voucherEditView, String propertyName) {
		if (!VoucherEditArgHelper.enableUpdateRate(voucherEditView.getVoucherEditModel().getDataEntity())) {
			return false;
		}

		if (VoucherEditArgHelper.isBizDateCtrlRate(voucherEditView.getVoucherEditModel())
				&& propertyName.equals("bookeddate")) {
			return false;
		}

		if (!VoucherEditArgHelper.isBizDateCtrlRate(voucherEditView.getVoucherEditModel())
				&& propertyName.equals("bizdate")) {
			return false;
		}

		long localCurrencyId = voucherEditView.getValueGetter().getLoaclCurrency().getLong("id");
		return voucherEditView.getValueGetter().getVoucherEntries().stream().anyMatch(row -> {
			long entryCurrencyId = row.getLong("currency.id");
			return entryCurrencyId != 0 && entryCurrencyId != localCurrencyId;
		});
	}
}
