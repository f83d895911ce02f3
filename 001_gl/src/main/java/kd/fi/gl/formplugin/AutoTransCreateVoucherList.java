/*
 * Turns the general-ledger auto-transfer scheme list into readable export rows, and checks
 * selected schemes before they are merged into one voucher. On export, the entry rows are walked
 * several times: ids are gathered, assist-group and expression text is looked up in bulk, and
 * report setups that are stored serialized are rewritten as "model/scene/template/position" text.
 * Before the "mergevoucher" operation, the selected schemes must agree on organisation plus book
 * type, transfer type, voucher type and voucher date type, or the operation is cancelled. The
 * assgrpNumberMap field is shared across export calls as a per-entity cache of id-to-number maps.
 */
package kd.fi.gl.formplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.enums.AutoTransAmtTypeEnum;
import kd.fi.gl.enums.AutoTransQtyTypeEnum;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.reciprocal.AssistTypeValue;
import kd.fi.gl.util.BcmRptHelper;
import kd.fi.gl.util.QFBuilder;

public class AutoTransCreateVoucherList extends AbstractFinalProcessList {

	/**
	 * Serves as the key for both the assist-group lookup and the expression lookup; for some rows
	 * the export later overwrites this column with text.
	 */
	private static final String AUTOROWID = "autorowid";

	/**
	 * Maps a base data entity number to its id-to-number map. getAssgrpMap fills it lazily and it
	 * lives as long as the plugin instance, so a later export reuses entities that were already
	 * loaded.
	 */
	private Map<String, Map<Long, String>> assgrpNumberMap = new HashMap<>(16);

	/**
	 * Export rows are rewritten in place in three steps: ids are collected, they are resolved in
	 * bulk, and the results are written back. The order matters because step two overwrites
	 * autorowid, which step one still needs as a lookup key.
	 */
	@Override
	public void afterQueryOfExport(AfterQueryOfExportEvent e) {
		super.afterQueryOfExport(e);

		DynamicObject[] queryVals = e.getQueryValues();
		// Whether quantity columns are handled is decided once, from the first row only; an empty
		// export gives false.
		boolean isExportQty = queryVals.length > 0 && queryVals[0].containsProperty("qtyFrom");

		int size = queryVals.length * 2;
		List<String> rowIdList = new ArrayList<>(size);
		List<String> rowExpIdList = new ArrayList<>(queryVals.length);

		for (DynamicObject queryVal : queryVals) {
			DynamicObjectCollection entryEntity = queryVal.getDynamicObjectCollection("autotransentry");
			for (DynamicObject entryRow : entryEntity) {
				// bcmformulajson is cleared for every data source type except "12" and "13", so
				// only rows of those two types carry it into the export. It is touched only when
				// the entity actually has that property.
				String dataSourceType = entryRow.getString("datasourcetype");
				if (entryRow.getDataEntityType().getProperties().get("bcmformulajson") != null
						&& !"12".equals(dataSourceType)
						&& !"13".equals(dataSourceType)) {
					entryRow.set("bcmformulajson", "");
				}
				// Every row's id is used for the assist-group lookup; rows of type "5" or "6" are
				// also sent to the expression lookup.
				rowIdList.add(entryRow.getString(AUTOROWID));
				if ("5".equals(dataSourceType) || "6".equals(dataSourceType)) {
					rowExpIdList.add(entryRow.getString(AUTOROWID));
				}
			}
		}
		// Both lookups run once over all collected ids, so the number of queries does not grow
		// with the number of rows.
		Map<String, String> assgrpMap = getAssgrpMap(rowIdList);
		Map<String, String> expMap = getExpMap(rowExpIdList);
		for (DynamicObject queryVal : queryVals) {
			DynamicObjectCollection entryEntity = queryVal.getDynamicObjectCollection("autotransentry");
			for (DynamicObject entryRow : entryEntity) {
				String autorowid = entryRow.getString(AUTOROWID);
				// Rows without an assist-group record get null here.
				entryRow.set("assgrp", assgrpMap.get(autorowid));
				String datasourcetype = entryRow.getString("datasourcetype");
				if ("5".equals(datasourcetype) || "6".equals(datasourcetype)) {
					// For types "5" and "6" the autorowid column is replaced by the expression
					// description; a row with no matching expression gets null.
					entryRow.set(AUTOROWID, expMap.get(autorowid));
				}
			}
		}

		// 收集所有报表取数设置，用于批量查询模型、模板、情景的编码
		List<String> rptSetups = new LinkedList<>();
		// First pass: collects serialized report setups from amount and quantity fields. It clears
		// rptexp on rows that are not report-valued, so no serialized content reaches the export.
		Arrays.stream(queryVals).map(dyo -> dyo.getDynamicObjectCollection("autotransentry"))
				.forEach(entrys -> entrys.forEach(entry -> {
					String datasourcetype = entry.getString("datasourcetype");
					AutoTransAmtTypeEnum amtType = AutoTransAmtTypeEnum.valueOfHash(datasourcetype);
					if (AutoTransAmtTypeEnum.TRANS_OUT_RPT_VALUE == amtType
							|| AutoTransAmtTypeEnum.TRANS_IN_RPT_VALUE == amtType) {
						rptSetups.add(entry.getString("rptexp"));
					} else {
						entry.set("rptexp", "");
					}
					if (isExportQty) {
						String qtyfrom = entry.getString("qtyfrom");
						AutoTransQtyTypeEnum qtyType = AutoTransQtyTypeEnum.valueOfHash(qtyfrom);
						if (AutoTransQtyTypeEnum.report == qtyType) {
							rptSetups.add(entry.getString("qtyformula"));
						}
					}
				}));
		// Sets remove duplicate ids, so each bulk number lookup receives each id only once.
		Set<Long> modelIDs = new HashSet<>();
		Set<Long> templateIDs = new HashSet<>();
		Set<Long> scenarioIDs = new HashSet<>();
		// Each setup is a Base64-serialized map whose templateid, modelid and scenarioid values
		// are parsed as longs. A setup that lacks one of these keys throws a NullPointerException
		// and aborts the export.
		rptSetups.stream().map(SerializationUtils::deSerializeFromBase64).map(Map.class::cast).forEach(rptSetup -> {
			templateIDs.add(Long.parseLong(rptSetup.get("templateid").toString()));
			modelIDs.add(Long.parseLong(rptSetup.get("modelid").toString()));
			scenarioIDs.add(Long.parseLong(rptSetup.get("scenarioid").toString()));
		});
		Map<Long, String> modelNumberMap = BcmRptHelper.findModelNumberByID(modelIDs);
		Map<Long, String> templateNumberMap = BcmRptHelper.findTemplateNumberByID(templateIDs);
		Map<Long, String> scenarioNumberMap = BcmRptHelper.findScenarioNumberByID(scenarioIDs);
		// Second pass: formats each setup using the numbers looked up above. For example, model
		// "M1", scenario "S1", template "T1" and position "A1" give
		// "model:M1;scene:S1;template:T1;position:A1;". An id that is absent from its map prints
		// as "null".
		Arrays.stream(queryVals).map(dyo -> dyo.getDynamicObjectCollection("autotransentry"))
				.forEach(entrys -> entrys.forEach(entry -> {
					String datasourcetype = entry.getString("datasourcetype");
					AutoTransAmtTypeEnum amtType = AutoTransAmtTypeEnum.valueOfHash(datasourcetype);
					if (AutoTransAmtTypeEnum.TRANS_OUT_RPT_VALUE == amtType
							|| AutoTransAmtTypeEnum.TRANS_IN_RPT_VALUE == amtType) {
						Map<String, String> rptexp = SerializationUtils
								.deSerializeFromBase64(entry.getString("rptexp"));
						String setupStr = String.format("model:%s;scene:%s;template:%s;position:%s;",
								modelNumberMap.get(Long.parseLong(rptexp.get("modelid"))),
								scenarioNumberMap.get(Long.parseLong(rptexp.get("scenarioid"))),
								templateNumberMap.get(Long.parseLong(rptexp.get("templateid"))), rptexp.get("position"));
						entry.set("rptexp", setupStr);
					}
					// The same text format replaces qtyformula when the quantity comes from a
					// report.
					if (isExportQty) {
						String qtyfrom = entry.getString("qtyfrom");
						AutoTransQtyTypeEnum qtyType = AutoTransQtyTypeEnum.valueOfHash(qtyfrom);
						if (AutoTransQtyTypeEnum.report == qtyType) {
							Map<String, String> rptexp = SerializationUtils
									.deSerializeFromBase64(entry.getString("qtyformula"));
							String setupStr = String.format("model:%s;scene:%s;template:%s;position:%s;",
									modelNumberMap.get(Long.parseLong(rptexp.get("modelid"))),
									scenarioNumberMap.get(Long.parseLong(rptexp.get("scenarioid"))),
									templateNumberMap.get(Long.parseLong(rptexp.get("templateid"))), rptexp.get("position"));
							entry.set("qtyformula", setupStr);
						}
					}
				}));
	}

	/**
	 * For "mergevoucher" only, the first scheme read sets the reference value of each field and
	 * every later scheme is compared against it. The first mismatch shows a notification, cancels
	 * the operation and returns.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();

		// 合并生成凭证前校验所选方案是否可以合并
		if ("mergevoucher".equalsIgnoreCase(op.getOperateKey())) {
			Object[] pkValues = args.getListSelectedData().getPrimaryKeyValues();
			QFBuilder qfBuilder = new QFBuilder("id", "in", pkValues);
			Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache("gl_autotrans",
					"org,bookstype,transfertype,vouchertypeid,voucherdatetype,billstatus,billno", qfBuilder.toArray());
			// An empty string or 0 means "not set yet". A scheme whose own value is empty or 0
			// therefore leaves the reference unset, and the next scheme becomes the reference. For
			// example, voucher type ids 0 then 5 raise no mismatch.
			String orgAndBookType = "";
			String transfertype = "";
			String voucherDateType = "";
			long voucherTypeId = 0;
			for (Entry<Object, DynamicObject> entry : schemes.entrySet()) {
				DynamicObject dyn = entry.getValue();
				String billStatus = dyn.getString("billstatus");
				// A scheme whose billstatus is "D" stops the whole merge; the message names its
				// billno as disabled.
				if ("D".equals(billStatus)) {
					String billNo = dyn.getString("billno");
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("%s方案已经被禁用，合并生成凭证失败。", "AutoTransCreateVoucherList_05", "fi-gl-formplugin", new Object[0]), billNo));
					args.setCancel(Boolean.TRUE);
					return;
				}
				// Organisation id and book type id are joined with no separator, and only the
				// joined string is compared.
				String entryStr = dyn.getString("org_id") + dyn.getString("bookstype_id");
				if (StringUtils.isEmpty(orgAndBookType)) {
					orgAndBookType = entryStr;
				} else if (!orgAndBookType.equals(entryStr)) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("当前选择多个方案非同组织同账簿，不能合并生成凭证，请重新单独选择生成凭证。",
									"AutoTransCreateVoucherList_01", "fi-gl-formplugin", new Object[0]));
					args.setCancel(Boolean.TRUE);
					return;
				}
				String entryType = dyn.getString("transfertype");
				if (StringUtils.isEmpty(transfertype)) {
					transfertype = entryType;
				} else if (!transfertype.equals(entryType)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前选择多个方案转账类型不一致，不能合并生成凭证，请重新选择。", "AutoTransCreateVoucherList_02", "fi-gl-formplugin", new Object[0]));
					args.setCancel(Boolean.TRUE);
					return;
				}
				long entryVoucherTypeId = dyn.getLong("vouchertypeid_id");
				if (voucherTypeId == 0) {
					voucherTypeId = entryVoucherTypeId;
				} else {
					if (entryVoucherTypeId != voucherTypeId) {
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("当前选择多个方案凭证类型不一致，不能合并生成凭证，请重新选择。",
										"AutoTransCreateVoucherList_03", "fi-gl-formplugin", new Object[0]));
						args.setCancel(Boolean.TRUE);
						return;
					}
				}
				// After a date-type mismatch is accepted, the reference stays the first scheme's
				// date type, so later schemes are still compared against it.
				String entryVoucherDateType = dyn.getString("voucherdatetype");
				if (StringUtils.isEmpty(voucherDateType)) {
					voucherDateType = entryVoucherDateType;
				} else {
					if (!voucherDateType.equals(entryVoucherDateType)) {
						// 日期类型不同时，仅当当期期末日就是今天才允许合并
						QFilter qOrg = new QFilter("org.id", "=", dyn.getLong("org_id"));
						QFilter qBookType = new QFilter("bookstype.id", "=", dyn.getLong("bookstype_id"));
						DynamicObject obj = BusinessDataServiceHelper.loadSingle("gl_accountbook", "curperiod", new QFilter[] { qOrg, qBookType });
						Date endDate = obj.getDate("curperiod.enddate");
						// Comparing yyyyMMdd strings ignores time of day: a period end at midnight
						// and "now" later that same day count as equal.
						SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
						if (!fmt.format(endDate).equals(fmt.format(new Date()))) {
                            this.getView()
                                    .showTipNotification(
                                            ResManager.loadKDString("当前选择多个方案凭证日期不一致，不能合并生成凭证，请重新选择。",
                                                    "AutoTransCreateVoucherList_04", "fi-gl-formplugin", new Object[0]));
							args.setCancel(Boolean.TRUE);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Loads expressions by autorowid, resolves their assist groups in one batch, and builds one
	 * comma-separated line per autorowid: account, assist text, currency, unit, qty, amount type,
	 * period range. For example, account "1001", no group, currency "CNY", unit "kg", qty 2,
	 * amount type "1" and an empty period range give "1001,null,CNY,kg,2,1,0".
	 */
	private Map<String, String> getExpMap(List<String> rowExpIdList) {
		DynamicObject[] dyns = BusinessDataServiceHelper.load("gl_autotransexpression",
				"autorowid,account,currency,unit,qty,amounttype,autorowid,assgrp,periodrange", new QFilter(AUTOROWID, "in", rowExpIdList).toArray());
		Set<Long> assgrpIdSet = new HashSet<>(dyns.length);
		for (DynamicObject dyn : dyns) {
			assgrpIdSet.add(dyn.getLong("assgrp_id"));
		}
		// An empty id set makes this return null. That causes no failure here, because an empty id
		// set means dyns is empty and the loop below never reads the map.
		Map<Long, String> assistNameMap = analyzeAssgrpNameById(assgrpIdSet);
		Map<String, String> map = new HashMap<>(dyns.length);
		for (DynamicObject dyn : dyns) {
			StringBuilder desc = new StringBuilder();
			String assgrp = assistNameMap.get(dyn.getLong("assgrp_id"));

			String autorowid = dyn.getString(AUTOROWID);
			String accountnumber = dyn.getString("account.number");
			String currencynumber = dyn.getString("currency.number");
			String unitnumber = dyn.getString("unit.number");
			String qty = dyn.getInt("qty") + "";
			String amounttype = dyn.getString("amounttype");
			String periodRange = dyn.getString("periodrange");

			desc.append(accountnumber).append(',').append(assgrp).append(',').append(currencynumber).append(',').append(unitnumber).append(',').append(qty).append(',').append(amounttype)
					.append(',').append(StringUtils.isEmpty(periodRange) ? "0" : periodRange);

			map.put(autorowid, desc.toString());
		}
		return map;
	}

	/**
	 * Builds "name:value" segments joined by ";" for each assist-group row. For example, two
	 * customers and one text entry give "Customer:C01,C02;Note:x".
	 */
	private Map<String, String> getAssgrpMap(List<String> rowIdList) {
		Map<String, String> map = new HashMap<>(rowIdList.size());
		Map<Object, DynamicObject> results = BusinessDataServiceHelper.loadFromCache("gl_finalprocess_assgrp", new QFilter("assgrprow", "in", rowIdList).toArray());
		for (Entry<Object, DynamicObject> result : results.entrySet()) {
			DynamicObject dyn = result.getValue();
			String assgrprow = dyn.getString("assgrprow");
			StringBuilder desc = new StringBuilder();
			DynamicObjectCollection entrys = dyn.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entrys) {
				String name = entry.getDynamicObject("fieldname").getString("name");
				String valueType = entry.getDynamicObject("fieldname").getString("valuetype");
				// Manual text values have ";" replaced with ",", so they cannot break the segment
				// separator.
				if (AssistValueType.isManualTxt(valueType)) {
					desc.append(name).append(":").append(entry.getString("txtval").replaceAll(";", ",")).append(";");
					continue;
				}
				DynamicObject valuesource = entry.getDynamicObject("fieldname").getDynamicObject("valuesource");
				// Entries without a value source add nothing, not even their name.
				if (valuesource == null) {
					continue;
				}
				String fieldnumber = valuesource.getString("number");
				// Loads the whole id-to-number map for an entity the first time it is seen, so
				// later rows of that entity need no query.
				if (!assgrpNumberMap.containsKey(fieldnumber)) {
					assgrpNumberMap = getAssgrpNumberMap(assgrpNumberMap, fieldnumber);
				}

				DynamicObjectCollection values = entry.getDynamicObjectCollection("value");
				if (!values.isEmpty()) {
					desc.append(name).append(':');
					for (int i = 0; i < values.size(); i++) {
						DynamicObject value = (DynamicObject) values.get(i);
						// An id that is missing from the entity map is appended as "null".
						String number = assgrpNumberMap.get(fieldnumber).get(value.getLong("fbasedataid_id"));
						desc.append(number).append(',');
					}
					// Removes the trailing comma after the last value.
					desc.deleteCharAt(desc.length() - 1);
					desc.append(';');
				}
			}
			// Removes the trailing ";". Rows that produced no text get no map entry, so the caller
			// sets null for them.
			if (!StringUtils.isEmpty(desc)) {
				map.put(assgrprow, desc.toString().substring(0, desc.length() - 1));
			}
		}
		return map;
	}

	/**
	 * Queries every row of the entity, since no filter is passed, and stores its id-to-number map
	 * in the given map, which is also returned.
	 */
	private Map<String, Map<Long, String>> getAssgrpNumberMap(Map<String, Map<Long, String>> assgrpNumberMap, String fieldnumber) {
		DynamicObjectCollection dyns = QueryServiceHelper.query(fieldnumber, "id,number", null);
		Map<Long, String> map = new HashMap<>(dyns.size());
		for (DynamicObject dyn : dyns) {
			map.put(dyn.getLong("id"), dyn.getString("number"));
		}
		assgrpNumberMap.put(fieldnumber, map);
		return assgrpNumberMap;
	}

	/**
	 * 根据核算维度id获取核算维度名称，AssistTypeValue 转化成字符串
	 *
	 * @param assgrpIdSet
	 * @return key为核算维度组id；value为核算维度名字符串
	 */
	private static Map<Long, String> analyzeAssgrpNameById(Set<Long> assgrpIdSet) {
        // Returns null for a null or empty set, so callers must avoid reading the result when
        // there were no ids. Step 1 gathers typed values per group from base data and from text,
        // step 2 resolves base data ids to numbers with one query per entity, and step 3 joins
        // each group's values with "|".
        if (assgrpIdSet == null || assgrpIdSet.size() == 0)
            return null;
        // 1.查出核算维度的value、type加入到AssistTypeValue
        /**
         * @key : hsgrpId
         * @value : 核算维度类型 以及 核算维度的值
         */
        Map<Long, List<AssistTypeValue>> assistTypeValueMap = new HashMap<>();
		Map<String, Set<Long>> entityQFilterMap = new HashMap<>();

		try (DataSet resultDs = queryResultDs(assgrpIdSet)) {
            if (resultDs != null)
                for (Row row : resultDs) {
                    Long assgrpId = row.getLong("hg");
                    String assEntity = row.getString("valuesource");
                    Long assval = row.getLong("assval");
                    // A null valuesource comes from a type with no left-join match; such values
                    // are skipped and never shown.
                    if (assEntity == null) {
                        continue;
                    }
                    assEntity = "bos_assistantdatagroup".equals(assEntity) ? "bos_assistantdata_detail"
                            : assEntity;

                    // Ids are grouped per entity so that step 2 can fetch each entity with a
                    // single "in" query.
                    if (entityQFilterMap.containsKey(assEntity)) {
                        entityQFilterMap.get(assEntity).add(assval);
                    } else {
                        Set<Long> assvalSet = new HashSet<>();
                        assvalSet.add(assval);
                        entityQFilterMap.put(assEntity, assvalSet);
                    }
					String asstypeName = row.getString("name");
					AssistTypeValue atv = new AssistTypeValue(assEntity, assval, asstypeName);
                    if (assistTypeValueMap.containsKey(assgrpId)) {
                        assistTypeValueMap.get(assgrpId).add(atv);
                    } else {
                        List<AssistTypeValue> atvList = new ArrayList<>();
                        atvList.add(atv);
                        assistTypeValueMap.put(assgrpId, atvList);
                    }
                }
        }

		// Text values are stored with the text in the entity slot and a null id. Step 2 has no map
		// for them, so step 3 renders them as "name:text" through its else branch.
		try (DataSet resultDs = queryResultDsTxt(assgrpIdSet)) {
            if (resultDs != null)
                for (Row row : resultDs) {
					Long assgrpId = row.getLong("hg");
					String assval = row.getString("assval");
					String asstypeName = row.getString("name");

					AssistTypeValue atv = new AssistTypeValue(assval, null, asstypeName);
                    if (assistTypeValueMap.containsKey(assgrpId)) {
                        assistTypeValueMap.get(assgrpId).add(atv);
                    } else {
                        List<AssistTypeValue> atvList = new ArrayList<>();
                        atvList.add(atv);
                        assistTypeValueMap.put(assgrpId, atvList);
                    }
                }
		}

        // 2.查出核算维度value的编码
		// key：assEntity( 辅助资料组 bos_assistantdatagroup 换成 bos_assistantdata_detail）
		// value: 具体核算维度的id对应编码的map
		Map<String, Map<Long, String>> resultMap = new HashMap<>(entityQFilterMap.size());
		for (Entry<String, Set<Long>> entry : entityQFilterMap.entrySet()) {
			Set<Long> assvalSet = entry.getValue();
			Map<Long, String> entityResult = new HashMap<>();

			QFilter idFilter = new QFilter("id", "in", assvalSet);
			// The query key string only labels the query; the entity name comes from the map key.
			try (DataSet ds = QueryServiceHelper.queryDataSet("ReciprocalInitUtil.analyzeAssgrpNameById", entry.getKey(), "id,number", idFilter.toArray(), null)) {
                if (ds != null)
                    for (Row row : ds) {
                        entityResult.put(row.getLong("id"), row.getString("number"));
                    }
            }
			resultMap.put(entry.getKey(), entityResult);
		}

        // 3.AssistTypeValue 转化成字符串，key为核算维度组id；value为核算维度名字符串
		Map<Long, String> assistNameMap = new HashMap<>();
		for (Long assgrpId : assgrpIdSet) {

			List<AssistTypeValue> atvList = assistTypeValueMap.get(assgrpId);
            if (atvList == null || atvList.size() == 0) {
                // Group id 0 stands for "no group" and maps to null. Any other id with no values
                // throws a KDBizException, which aborts the export.
                if (assgrpId != 0) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("id为：%s的核算维度不存在", "AutoTransCreateVoucherList_0", "fi-gl-formplugin", new Object[0]),
                            		assgrpId));
                }
                assistNameMap.put(assgrpId, null);
                continue;
            }
			List<String> assValNameList = new ArrayList<>();
			for (AssistTypeValue atv : atvList) {

                // A base data value whose id has no number is dropped; otherwise the value's own
                // toString form is used.
                if (resultMap.get(atv.getAssEntity()) != null) {
                    String assvalName = resultMap.get(atv.getAssEntity()).get(atv.getAssval());
                    atv.setAssvalName(assvalName);
                    if (atv.getAssvalName() != null)
                        assValNameList.add(atv.toString());

                } else {
					assValNameList.add(atv.getAsstypeName() + ":" + atv.getAssEntity());
                }

            }
			// A group whose values were all dropped yields an empty string, not null.
			assistNameMap.put(assgrpId, String.join("|", assValNameList));

        }
        return assistNameMap;
    }

	/**
	 * 根据核算维度id查询出来核算维度的type和value
	 *
	 * @param assgrpIdSet
	 * @return type为核算维度名称id；value为核算维度值
	 */
	private static DataSet queryResultDs(Set<Long> assgrpIdSet) {

		// 查询辅助核算维度的类型、类型值
		String selectFields = "hg, asstype, assval";
		// Assist values are filtered by group id, but the type table is read in full, with no
		// filter, for the join.
		QFilter idFilter = new QFilter("hg", "in", assgrpIdSet);
        DataSet glAssistDs = QueryServiceHelper.queryDataSet(AutoTransCreateVoucherList.class.getName() + "queryResultDs_gl",
				"gl_assist_bd", selectFields, idFilter.toArray(), null);

		// 制作核算维度id和名称对应关系
		String asstacttypeSelectFields = "flexfield, name, valuesource";
		DataSet asstypeDs = QueryServiceHelper.queryDataSet(AutoTransCreateVoucherList.class.getName() + "queryResultDs_bd",
				"bd_asstacttype", asstacttypeSelectFields, null, null);

		// 按 asstype 与 flexfield 左连接，取出核算维度名称和值来源
		DataSet resultDs = glAssistDs.join(asstypeDs, JoinType.LEFT).on("asstype", "flexfield")
            .select(new String[] { "hg", "asstype", "assval" }, new String[] { "name", "valuesource" })
            .finish();
        return resultDs;
    }

	/**
	 * 根据核算维度id查询出来核算维度的type和手工录入的文本value
	 *
	 * @param assgrpIdSet
	 * @return type为核算维度名称id；value为核算维度值
	 */
	private static DataSet queryResultDsTxt(Set<Long> assgrpIdSet) {

		// 查询辅助核算维度的类型、类型值
		String selectFields = "hg, asstype, assval";
		QFilter idFilter = new QFilter("hg", "in", assgrpIdSet);
		// Reads the same columns as queryResultDs but from the text table, where assval holds the
		// entered text; the caller reads it as a string.
		DataSet glAssistDs = QueryServiceHelper.queryDataSet(AutoTransCreateVoucherList.class.getName() + "queryResultDs_gl",
				"gl_assist_txt", selectFields, idFilter.toArray(), null);

		// 制作核算维度id和名称对应关系
		String asstacttypeSelectFields = "flexfield, name, valuesource";
		DataSet asstypeDs = QueryServiceHelper.queryDataSet(AutoTransCreateVoucherList.class.getName() + "queryResultDs_bd",
				"bd_asstacttype", asstacttypeSelectFields, null, null);

		// 按 asstype 与 flexfield 左连接，取出核算维度名称和值来源
		DataSet resultDs = glAssistDs.join(asstypeDs, JoinType.LEFT).on("asstype", "flexfield")
				.select(new String[] { "hg", "asstype", "assval" }, new String[] { "name", "valuesource" })
				.finish();
		return resultDs;
	}
}
