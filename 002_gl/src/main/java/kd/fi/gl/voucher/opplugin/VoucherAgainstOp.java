/*
 * Operation plugin for generating offset vouchers. It widens the set of fields loaded for the
 * selected reference vouchers so the validator and later steps can read their header, entry,
 * account and cash-flow data. It also registers a VoucherAgainstValidator built with the write-off
 * type. getWriteOffType returns RED here, and a subclass can override it to run the same
 * validation with another type.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.gl.enums.WriteOffTypeEnum;
import kd.fi.gl.voucher.validate.VoucherAgainstValidator;

/**
 * 对冲生成操作
 */
public class VoucherAgainstOp extends AbstractOperationServicePlugIn {

	/**
	 * Only the fields listed here, plus the platform defaults, are loaded into the operation's
	 * data entities. Any property the validator reads must be added here. The "entries." and
	 * "entries.account." paths load entry-level values and properties of each entry's account.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// 参考凭证信息
		List<String> keys = e.getFieldKeys();
		keys.add("ispost");
		keys.add("period");
		keys.add("book");
		keys.add("booktype");
		keys.add("description");
		keys.add("vouchertype");
		keys.add("bookeddate");
		keys.add("bizdate");
		keys.add("sourcetype");
		keys.add("vdescription");
		keys.add("creator");
		keys.add("mainstatus");
		keys.add("suppstatus");
		keys.add("debitlocamount");
		keys.add("creditlocamount");
		keys.add("ischeck");
		keys.add("sourcebill");
		keys.add("localcur");
		keys.add("bookeddate");
		keys.add("bizdate");
		keys.add("voucherbatch");
		keys.add("attachment");
		keys.add("sourcesys");
		keys.add("sourcebilltype");
		keys.add("entries.localrate");
		keys.add("entries.seq");
		keys.add("entries.edescription");
		keys.add("entries.account");
		keys.add("entries.account.dc");
		keys.add("entries.account.iscash");
		keys.add("entries.account.isbank");
		keys.add("entries.account.iscashequivalent");
		keys.add("entries.account.pltype");
		keys.add("entries.currency");
		keys.add("entries.measureunit");
		keys.add("entries.oriamount");
		keys.add("entries.creditori");
		keys.add("entries.creditlocal");
		keys.add("entries.debitori");
		keys.add("entries.debitlocal");
		keys.add("entries.expiredate");
		keys.add("entries.businessnum");
		keys.add("entries.quantity");
		keys.add("entries.assgrp");
		keys.add("entries.entrydc");
		keys.add("entries.price");
		keys.add("entries.maincfitem");
		keys.add("entries.maincfassgrp");
		keys.add("entries.maincfamount");
		keys.add("entries.suppcfitem");
		keys.add("entries.suppcfamount");
		keys.add("comassist1");
		keys.add("comassist2");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// The write-off type is fixed when the validator is constructed, so getWriteOffType is
		// read once each time validators are added.
		e.getValidators().add(new VoucherAgainstValidator(getWriteOffType()));
	}

	/**
	 * Overridable hook that supplies the write-off type used by the validator.
	 */
	protected WriteOffTypeEnum getWriteOffType() {
		return WriteOffTypeEnum.RED;
	}
}
