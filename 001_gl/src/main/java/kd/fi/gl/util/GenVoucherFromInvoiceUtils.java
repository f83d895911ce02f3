/*
 * Builds unsaved general-ledger vouchers (VoucherInfo) from a voucher template record, and can
 * fill entry amounts from a map of invoice fields. Both buildVoucher overloads resolve the
 * template's organization and book type to an account book through AccSysUtil. They throw
 * KDBizException when the book, its current period, its base currency or its exchange-rate table
 * is missing. The template-only overload fills header dates, creator, source and a code-rule
 * number, and makes one entry per template row. The invoice overload loads the template by id
 * through getVoucherTemplate and makes entries only for rows with an account, each carrying an
 * invoice amount.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.VoucherEntryInfo;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.exception.GLErrorCode;

public class GenVoucherFromInvoiceUtils {

	public DynamicObject getVoucherTemplate(long templateId) {
		// Only the listed template and entry fields are loaded, so any new field read in
		// buildVoucher must be added to this selector first.
		DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(templateId, "gl_templatevoucher",
				"id,org,name,number,vouchertype,description,book,bookstype,voucherentity.id,voucherentity.seq,"
						+ "voucherentity.edescription,voucherentity.account,voucherentity.assgrp,voucherentity.currency,voucherentity.entrydc, "
						+ "voucherentity.creditlocalcomb, voucherentity.debitlocalcomb");
		return template;
	}

	/**
	 * Expects a template that carries org, bookstype, vouchertype, description and the
	 * voucherentity rows, as loaded by getVoucherTemplate.
	 */
	public VoucherInfo buildVoucher(DynamicObject voucherTemplate) {
		
		if (voucherTemplate == null) {
			throw new KDBizException(GLErrorCode.common,
					new Object[] { ResManager.loadKDString("凭证模板为空！", "GenVoucherFromInvoiceUtils_0",
							"fi-gl-formplugin", new Object[0]) });
		}
		// 1.核算组织
		DynamicObject org = voucherTemplate.getDynamicObject("org");
		long orgid = org.getLong("id");
		String orgName = org.getString("name");
		
		long bookType = voucherTemplate.getLong("bookstype_id");
		// 2.获取核算体系的账簿
		AccountBookInfo accountBook = AccSysUtil.getBookFromAccSys(orgid, bookType);
		if (accountBook == null) {
			throw new KDBizException(GLErrorCode.common, 
					new Object[] { String.format("%1$s%2$s%3$s%4$s", 
							ResManager.loadKDString("获取核算体系的账簿失败！核算组织为：", "GenVoucherFromInvoiceUtils_1",
									"fi-gl-formplugin", new Object[0]),
							orgName, ResManager.loadKDString(",账簿类型为：", "GenVoucherFromInvoiceUtils_2",
									"fi-gl-formplugin", new Object[0]),
							((DynamicObject) voucherTemplate.get("bookstype")).getString("name")) });
		}
		// 3.当前期间
		long curperiodId = accountBook.getCurPeriodId();
		// An id of 0 counts as missing here and in the currency and rate-table checks below, so
		// each check aborts the build with the organization name in the message.
		if (curperiodId == 0) {
			throw new KDBizException(GLErrorCode.common, 
					new Object[] { String.format("%1$s%2$s",
							ResManager.loadKDString("获取当前期间失败！核算组织为：",
									"GenVoucherFromInvoiceUtils_3", "fi-gl-formplugin", new Object[0]),
							orgName) });
		}
		// 4.本位币
		long localcurId = accountBook.getBaseCurrencyId();
		if (localcurId == 0) {
			throw new KDBizException(GLErrorCode.common, 
					new Object[] { String.format("%1$s%2$s",
							ResManager.loadKDString("获取本位币失败！核算组织为：",
									"GenVoucherFromInvoiceUtils_4", "fi-gl-formplugin", new Object[0]),
							orgName) });
		}
		// 5.汇率表
		long exratetableId = accountBook.getExrateTableId();
		if (exratetableId == 0) {
			throw new KDBizException(GLErrorCode.common, 
					new Object[] { String.format("%1$s%2$s",
							ResManager.loadKDString("获取汇率表失败！核算组织为：",
									"GenVoucherFromInvoiceUtils_5", "fi-gl-formplugin", new Object[0]),
							orgName) });
		}
		// 6.初始化凭证对象
		VoucherInfo newVoucher = new VoucherInfo();
		Date nowDate = new Date();
		newVoucher.setOrg(orgid);
		DynamicObject curperiod = BusinessDataServiceHelper.loadSingleFromCache(curperiodId, "bd_period");
		// Business date and booked date are both set to the end date of the book's current period.
		newVoucher.setBizDate(curperiod.getDate("enddate"));
		newVoucher.setBookedDate(curperiod.getDate("enddate"));
		newVoucher.setVoucherType(voucherTemplate.getLong("vouchertype_id"));
		newVoucher.setDesc(voucherTemplate.getString("description"));

		RequestContext context = RequestContext.get();
		// The request user id arrives as a string, and a non-numeric value throws
		// NumberFormatException here.
		long userid = Long.parseLong(context.getUserId());
		// 设置来源
		newVoucher.setSourceSys("83bfebc8000017ac");
		// 业务类型
		newVoucher.setSourceType("7");

		newVoucher.setCreator(userid);
		// The header is converted at this point. Status, book type and period are set on
		// newVoucher afterwards, while the code-rule call below reads its entity type and org_id
		// from obj.
		DynamicObject obj = newVoucher.toDynamicObject();
		obj.set("createtime", nowDate);
		obj.set("modifier_id", Long.valueOf(userid));
		obj.set("modifytime", nowDate);
		newVoucher.setStatus("A");
		newVoucher.setBookType(accountBook.getBookTypeId());
		newVoucher.setPeriod(curperiodId);
		DynamicObjectCollection entries = voucherTemplate.getDynamicObjectCollection("voucherentity");
		for (int i = 0; i < entries.size(); i++) {
			
			DynamicObject templateEntity = (DynamicObject) entries.get(i);
			// 补全分录对象
			VoucherEntryInfo entry = newVoucher.createNewEntry();
			entry.setSeq(i + 1);
			// The entry currency is the template row's currency when it is present and non-zero,
			// and the book's base currency otherwise. For example, a row with currency_id 0 gets
			// localcurId.
			long oriCurid = templateEntity.get("currency_id") != null && templateEntity.getLong("currency_id") != 0
					? ((Long) templateEntity.getLong("currency_id")).longValue()
					: localcurId;
			entry.setCurency(oriCurid == localcurId ? localcurId : oriCurid);
			entry.setEntryDC(templateEntity.getString("entrydc"));
			// Every entry starts with a local rate of 1. No amounts are set in this overload.
			entry.setLocRate(BigDecimal.valueOf(1));
		}
		newVoucher.setSourceBillType("gl_templatevoucher"); // 设置来源单据类型
		newVoucher.loadRefence();
		// 自动生成凭证号
		ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
		// The voucher number comes from the code-rule service, keyed by the entity name, the
		// header object and the organization id as a string. An empty result leaves the number
		// unset.
		String billNoValue = codeRuleService.getNumber(obj.getDataEntityType().getName(), obj,
				String.valueOf(obj.getLong("org_id")));
		if (StringUtils.isNotEmpty(billNoValue)) {
			newVoucher.setNum(billNoValue);
		}
		return newVoucher;
	}
	
	/**
	 * The invoice map is looked up with localized key strings, so its keys must match the texts
	 * ResManager returns for the current language.
	 */
	public VoucherInfo buildVoucher(Map<String, String> data, long templateId) {
		
		if (data == null) {
			throw new KDBizException(GLErrorCode.common, new Object[] { 
				ResManager.loadKDString("发票信息为空！", "GenVoucherFromInvoiceUtils_6", "fi-gl-formplugin", new Object[0])});
		}
		DynamicObject voucherTemplate = this.getVoucherTemplate(templateId);
		if (voucherTemplate == null) {
			throw new KDBizException(GLErrorCode.common, new Object[] { 
					ResManager.loadKDString("凭证模板为空！", "GenVoucherFromInvoiceUtils_0", "fi-gl-formplugin", new Object[0])});
		}
		
		DynamicObject org = (DynamicObject) voucherTemplate.get("org");
		long orgid = org.getLong("id");
		String orgName = org.getString("name");
		
		long bookType = voucherTemplate.getLong("bookstype_id");
		// 2.获取核算体系的账簿
		AccountBookInfo accountBook = AccSysUtil.getBookFromAccSys(orgid, bookType);
		if (accountBook == null) {
			throw new KDBizException(GLErrorCode.common, 
					new Object[] { String.format("%1$s%2$s%3$s%4$s", 
							ResManager.loadKDString("获取核算体系的账簿失败！核算组织为：", "GenVoucherFromInvoiceUtils_1",
									"fi-gl-formplugin", new Object[0]),
							orgName, ResManager.loadKDString(",账簿类型为：", "GenVoucherFromInvoiceUtils_2",
									"fi-gl-formplugin", new Object[0]),
							voucherTemplate.getDynamicObject("bookstype").getString("name")) });
		}
		// 3.当前期间
		long curperiodId = accountBook.getCurPeriodId();
		if (curperiodId == 0) {
			throw new KDBizException(GLErrorCode.common, 
					new Object[] { String.format("%1$s%2$s",
							ResManager.loadKDString("获取当前期间失败！核算组织为：",
									"GenVoucherFromInvoiceUtils_3", "fi-gl-formplugin", new Object[0]),
							orgName) });
		}
		// 4.本位币
		long localcurId = accountBook.getBaseCurrencyId();
		if (localcurId == 0) {
			throw new KDBizException(GLErrorCode.common, 
					new Object[] { String.format("%1$s%2$s",
							ResManager.loadKDString("获取本位币失败！核算组织为：",
									"GenVoucherFromInvoiceUtils_4", "fi-gl-formplugin", new Object[0]),
							orgName) });
		}
		// 5.汇率表
		long exratetableId = accountBook.getExrateTableId();
		if (exratetableId == 0) {
			throw new KDBizException(GLErrorCode.common, 
					new Object[] { String.format("%1$s%2$s",
							ResManager.loadKDString("获取汇率表失败！核算组织为：",
									"GenVoucherFromInvoiceUtils_5", "fi-gl-formplugin", new Object[0]),
							orgName) });
		}
		// 6.初始化凭证对象
		VoucherInfo newVoucher = new VoucherInfo();
		
		// The description joins the invoice number and the invoice code with their labels. A key
		// that is absent from the map is formatted as the text "null".
		String description = String.format("%1$s%2$s%3$s%4$s",
				ResManager.loadKDString("发票号码：",
						"GenVoucherFromInvoiceUtils_7", "fi-gl-formplugin", new Object[0]),
				data.get(ResManager.loadKDString("发票号码",
						"GenVoucherFromInvoiceUtils_8", "fi-gl-formplugin", new Object[0])),
				ResManager.loadKDString(" , 发票代码：",
						"GenVoucherFromInvoiceUtils_9", "fi-gl-formplugin", new Object[0]),
				data.get(ResManager.loadKDString("发票代码",
						"GenVoucherFromInvoiceUtils_10", "fi-gl-formplugin", new Object[0])));
		newVoucher.setDesc(description);
		
		DynamicObjectCollection entries = (DynamicObjectCollection) voucherTemplate.get("voucherentity");
		for (int i = 0; i < entries.size(); i++) {
			
			DynamicObject templateEntity = (DynamicObject) entries.get(i);
			long account = templateEntity.getLong("account_id");
			// Rows without an account are skipped, but seq still uses the row index. For example,
			// accounts on rows 0 and 2 give entries with seq 1 and 3.
			if (account != 0) {
				VoucherEntryInfo entry = newVoucher.createNewEntry();
				entry.setAccount(account);
				// 按模板的金额取值类型从发票数据中取金额
				BigDecimal amount = null;
				String amtType = null;
				// A debit row ("1") takes its amount-type code from debitlocalcomb, and any other
				// direction takes it from creditlocalcomb.
				if (templateEntity.getString("entrydc").equals("1")) {
					amtType = templateEntity.getString("debitlocalcomb");
				} else {
					amtType = templateEntity.getString("creditlocalcomb");
				}
				try {
					// Code 0 reads the amount field, 1 the tax field and 2 the total-with-tax
					// field. A null code, a missing value or an unparsable value lands in the
					// catch and gives 0. Any other code leaves amount null.
					if (amtType.equals("0")) {
						amount = new BigDecimal(data.get(ResManager.loadKDString("金额",
								"GenVoucherFromInvoiceUtils_11", "fi-gl-formplugin", new Object[0])));
					} else if (amtType.equals("1")) {
						amount = new BigDecimal(data.get(ResManager.loadKDString("税额",
								"GenVoucherFromInvoiceUtils_12", "fi-gl-formplugin", new Object[0])));
					} else if (amtType.equals("2")) {
						amount = new BigDecimal(data.get(ResManager.loadKDString("价税合计",
								"GenVoucherFromInvoiceUtils_13", "fi-gl-formplugin", new Object[0])));
					}
				} catch (Exception e) {
					amount = new BigDecimal("0");
				}
				entry.setAssgrp(templateEntity.getLong("assgrp_id"));
				entry.setSeq(i + 1);
				entry.setDesc(templateEntity.getString("edescription"));
				
				long oriCurid = templateEntity.get("currency_id") != null && templateEntity.getLong("currency_id") != 0
								? ((Long) templateEntity.getLong("currency_id")).longValue(): localcurId;
				entry.setCurency(oriCurid == localcurId ? localcurId : oriCurid);
				entry.setEntryDC(templateEntity.getString("entrydc"));
				// The same direction flag decides whether the amount becomes the local debit or
				// the local credit.
				if ("1".equals(templateEntity.get("entrydc"))) {
					entry.setDebLoc(amount);
				} else {
					entry.setCreLoc(amount);
				}
			}
		}
		return newVoucher;
	}

}
