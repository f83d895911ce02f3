/*
 * Supplies print data entities for a print service from the form model of the page being printed.
 * For the main data source it builds one "head" object holding header names and the formatted
 * period end date. For other data sources it builds one object per row of that source's type.
 * Balance sheet asset and equity entries are merged by index, and other forms copy their
 * "entryentity" rows. Amounts are rounded half-up to the base currency precision, and zeros print
 * as a space. The result goes back through setDataEntities; the early returns never call it.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;

public class BalancesheetPrintPlugin extends AbstractPrintServicePlugin {

	private static final String ASSETBEGIN = "assetbegin";

	private static final String ASSETCLOSE = "assetclose";

	private static final String EQUITYBEGIN = "equitybegin";

	private static final String EQUITYCLOSE = "equityclose";
	
	private static final String CURRENTPERIOD = "currentperiod";
	
	private static final String YEARCOUNT = "yearcount";

	
	@Override
	public void customPrintDataEntities(final CustomPrintDataEntitiesArgs e) {
		List<DynamicObject> objectList = new ArrayList<>();
		String pageId = e.getPageId();
		IDataModel model = this.getModel(pageId);
		// Returns before setDataEntities, so the print gets no data for this source.
		if (model == null) {
			return;
		}
		Object currency = model.getValue("basecurrency");
		// -1 marks a missing base currency; amounts then keep their stored scale.
		int accuracy = -1;
		if (currency != null) {
			// 获取本位币的精度
			accuracy = (((DynamicObject) currency).getInt("amtprecision"));
		}
		if (e.isMainDs()) {
			DynamicObjectType customDt = null;
			// An ad-hoc head type with seven string properties, each of which is set below.
			customDt = new DynamicObjectType("head");
			customDt.registerProperty("org", String.class, "", false);
			customDt.registerProperty("period", String.class, "", false);
			customDt.registerProperty("booktype", String.class, "", false);
			customDt.registerProperty("orgview", String.class, "", false);
			customDt.registerProperty("accounttable", String.class, "", false);
			customDt.registerProperty("periodtype", String.class, "", false);
			customDt.registerProperty("basecurrency", String.class, "", false);
			DynamicObject customD = new DynamicObject(customDt);
			/*
			 * 选择单个组织时显示组织名称；选择多个组织时显示其上级组织名称，没有上级组织则为空。
			 */
			String orgName = "";
			DynamicObjectCollection dyOrgs = (DynamicObjectCollection) model.getValue("orgs");
			// With no organizations selected, nothing is returned for the header.
			if (dyOrgs == null || dyOrgs.isEmpty()) {
				return;
			}
			// One organization prints its own name. With several, the common parent is found from
			// all child ids and loaded from the cache, and the name is empty if none is found.
			if (dyOrgs.size() == 1) {
				DynamicObject dyOrg = dyOrgs.get(0);
				dyOrg = dyOrg.getDynamicObject("fbasedataid");
				orgName = dyOrg.getString("name");
			} else {
				List<Long> orgIds = new ArrayList<>(dyOrgs.size());
				for (DynamicObject dyOrg : dyOrgs) {
					 DynamicObject org = dyOrg.getDynamicObject("fbasedataid");
					 orgIds.add(org.getLong("id"));
				}
				Long parentOrg = AccSysUtil.getParentOrgByChildre(orgIds);
				DynamicObject dyParentOrg = BusinessDataServiceHelper.loadSingleFromCache(parentOrg, "bos_org");
				orgName = dyParentOrg != null ? dyParentOrg.getString("name") : "";
			}
			DynamicObject period = (DynamicObject) model.getValue("period");
			DynamicObject orgview = (DynamicObject) model.getValue("orgview");
			DynamicObject accounttable = (DynamicObject) model.getValue("accounttable");
			DynamicObject periodtype = (DynamicObject) model.getValue("periodtype");
			DynamicObject basecurrency = (DynamicObject) model.getValue("basecurrency");
			DynamicObject booktype = (DynamicObject) model.getValue("booktype");
			// orgview and basecurrency may be null and then print empty; the other four are
			// required, or no header data is set.
			if (period == null || booktype == null || accounttable == null || periodtype == null) {
				return;
			}
			// 会计期间结束日期
			Date date = period.getDate("enddate");
			// The date pattern comes from a resource so it can be localized; a null end date
			// prints empty.
			SimpleDateFormat format = new SimpleDateFormat(
					ResManager.loadKDString("yyyy年MM月dd日", "BalancesheetPrintPlugin_0", "fi-gl-formplugin", new Object[0]));
			String dateformat = date != null ? format.format(date) : "";
			customD.set("booktype", booktype.getString("name"));
			customD.set("org", orgName);
			customD.set("period", dateformat);
			customD.set("orgview", orgview == null ? "" : orgview.getString("name"));
			customD.set("accounttable", accounttable.getString("name"));
			customD.set("periodtype", periodtype.getString("name"));
			customD.set("basecurrency", basecurrency == null ? "" : basecurrency.getString("name"));
			objectList.add(customD);
		} else {
			DynamicObjectType dt = e.getDynamicObjectType();
			if (dt != null) {
				DataEntityPropertyCollection properties = dt.getProperties();
				String dataSourceName = model.getDataEntityType().getName();
				/**
				 * 资产与负债权益分属两个分录，需手动按行号合并成同一行打印：
				 * 以较大的分录集合逐行遍历，按行号取较小集合的对应行，超出部分较小项为空。
				 */
				if (dataSourceName.equals("gl_balancesheet")) {
					DynamicObjectCollection assetColl = model.getEntryEntity("assetentryentity");
					DynamicObjectCollection equityColl = model.getEntryEntity("equityentryentity");
					// The longer list drives the row count. Example: 4 asset rows and 6 equity
					// rows make equity maxColl, with keys 0–5 and minDyn null for keys 4 and 5. On
					// equal sizes, maxColl is the equity list.
					DynamicObjectCollection maxColl = assetColl.size() > equityColl.size() ? assetColl : equityColl;
					DynamicObjectCollection minColl = assetColl.size() > equityColl.size() ? equityColl : assetColl;
					Map<Integer, DynamicObject[]> map = new HashMap<>(maxColl.size());
					for (int i = 0; i < maxColl.size(); i++) {
						DynamicObject maxDyn = maxColl.get(i);
						DynamicObject minDyn = i > (minColl.size() - 1) ? null : minColl.get(i);
						map.put(i, new DynamicObject[] { maxDyn, minDyn });
					}
					setObjs(map, dt, properties, accuracy, objectList);
				} else {
					DynamicObjectCollection coll = model.getEntryEntity("entryentity");
					setObjsIncome(coll, dt, properties, accuracy, objectList);
				}
			}
		}
		e.setDataEntities(objectList);
	}

	/**
	 * 给对应字段设值，并写入list
	 * @param map 两数据集合映射
	 * @param dt 打印用实体类型
	 * @param properties 实体属性
	 * @param accuracy 精度
	 * @param objectList 打印数据集合 
	 */
	private void setObjs(Map<Integer, DynamicObject[]> map, DynamicObjectType dt,
			DataEntityPropertyCollection properties, int accuracy, List<DynamicObject> objectList) {
		// Each index pair becomes one print object, with every property of the print type filled
		// except "org".
		for (Map.Entry<Integer, DynamicObject[]> entry : map.entrySet()) {
			DynamicObject[] value = entry.getValue();
			DynamicObject maxDyn = value[0];
			DynamicObject minDyn = value[1];
			DynamicObject obj = new DynamicObject(dt);
			for (IDataEntityProperty property : properties) {
				String name = property.getName();
				if (property.getName().equals("org")) {
					continue;
				}
				if (name.equals("asset") || name.equals("equity")
						|| name.equals("project")) {
					// Reference fields print the referenced name, preferring the longer-list row
					// whenever it declares the property; the cell is empty when neither row holds
					// a non-null reference.
					if (((maxDyn.containsProperty(name) && maxDyn.getDynamicObject(name) != null)
							|| (minDyn != null && minDyn.containsProperty(name)
									&& minDyn.getDynamicObject(name) != null))) {
						obj.set(property, maxDyn.containsProperty(name) ? maxDyn.getDynamicObject(name).get("name")
								: (minDyn != null ? minDyn.getDynamicObject(name).get("name") : ""));
					} else {
						obj.set(property, "");
					}
				} else if (name.equals("assetbegin") || name.equals("assetclose") || name.equals("equitybegin")
						|| name.equals("equityclose") || name.equals("currentperiod") || name.equals("yearcount")) {
					// The amount comes from the longer-list row when it declares the field,
					// otherwise from the shorter-list row, otherwise zero; this lets one merged
					// row carry both asset and equity amounts.
					BigDecimal amount = maxDyn.containsProperty(name) ? maxDyn.getBigDecimal(name) : (minDyn != null && minDyn.containsProperty(name) ?minDyn.getBigDecimal(name):BigDecimal.ZERO);
					// Zero is printed as a single space, so zero cells look blank.
					if (amount.compareTo(BigDecimal.ZERO) == 0) {
						obj.set(property, " ");
						continue;
					}
					if (accuracy != -1) {
						// 有精度，按精度四舍五入
						obj.set(property, amount.setScale(accuracy, RoundingMode.HALF_UP));
						continue;
					}
					obj.set(property, amount);
				} else {
					// All other properties are copied from the longer-list row only.
					obj.set(property, maxDyn.get(property.getName()));
				}
			}
			objectList.add(obj);
		}
	}
	private void setObjsIncome(DynamicObjectCollection coll, DynamicObjectType dt,
			DataEntityPropertyCollection properties, int accuracy, List<DynamicObject> objectList) {
		// Produces one print object per "entryentity" row, in list order.
		for (DynamicObject row : coll) {
			DynamicObject obj = new DynamicObject(dt);
			for (IDataEntityProperty property : properties) {
				String name = property.getName();
				if (property.getName().equals("org")) {
					continue;
				}
				if (name.equals("assetrow") || name.equals("equityrow") || name.equals("balrowid")) {
					// 行号字段转换为整数，空值打印为空格
					Object assetrow = row.get(name);
					// Row-number fields must hold non-null text. Blank text prints as a space;
					// other text is parsed as an int, and non-numeric text throws
					// NumberFormatException.
					if (assetrow.toString().trim().length() == 0) {
						obj.set(property, " ");
						continue;
					}
					obj.set(property, Integer.parseInt(assetrow.toString()));
				} else if (name.equals("asset") || name.equals("equity")
						|| name.equals("project")) {
					if (row.getDynamicObject(name) == null) {
						obj.set(property, "");
						continue;
					}
					obj.set(property, row.getDynamicObject(name).get("name"));
				} else if (name.equals("assetbegin") || name.equals("assetclose") || name.equals("equitybegin")
						|| name.equals("equityclose") || name.equals("currentperiod") || name.equals("yearcount")) {
					BigDecimal amount = row.getBigDecimal(name);
					if (amount.compareTo(BigDecimal.ZERO) == 0) {
						obj.set(property, " ");
						continue;
					}
					if (accuracy != -1) {
						// 有精度，按精度四舍五入
						obj.set(property, amount.setScale(accuracy, RoundingMode.HALF_UP));
						continue;
					}
					// Without precision, the stored row value is printed unchanged.
					obj.set(property, row.get(property.getName()));
				} else {
					obj.set(property, row.get(property.getName()));
				}
			}
			objectList.add(obj);
		}
	}
	
	private IDataModel getModel(String pageId) {
		// Looks up the view by page id in the current session; a missing view yields null, which
		// the caller treats as nothing to print.
		FormView view = (FormView) SessionManager.getCurrent().getView(pageId);
		if (view == null) {
			return null;
		}
		IDataModel model = view.getModel();
		return model;
	}
}
