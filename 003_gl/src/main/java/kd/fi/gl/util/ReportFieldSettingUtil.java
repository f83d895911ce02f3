/*
 * Reads per-report field settings from the t_gl_report_field_seting table on the "gl" database
 * route and turns them into field lists and report columns. Every query filters on fformid; rows
 * with ftype '1' and fissys '0' serve as display fields, and rows with ftype '2' supply filter
 * field marks. Display fields are then matched by key against the gl_voucher entity's fields
 * whatever formId was given, so a configured name with no such field yields nothing.
 * createCustomColumns takes its names from getDisplayFieldConfigs and lets getColumns pick a
 * column type for each matched property.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.util.StringUtils;
import kd.fi.gl.vo.ReportFieldSettingVo;

public class ReportFieldSettingUtil {

	/**
	 * Returns every setting row for the form, mapping the five selected columns in order onto a
	 * new value object per row; the list is empty when nothing matches.
	 */
	public static List<ReportFieldSettingVo> getConfigs(String formId) {
		SqlBuilder sql = new SqlBuilder();
		sql.append("SELECT fformid,ftype,ffield,ffieldmark,fissys from t_gl_report_field_seting ");
		sql.append(" where fformid = ? ", formId);
		List<ReportFieldSettingVo> list = new ArrayList<>();
		return DB.query(DBRoute.of("gl"), sql, rs -> {
            while (rs.next()) {
                ReportFieldSettingVo settingVo = new ReportFieldSettingVo();
                settingVo.setFormId(rs.getString(1));
                settingVo.setType(rs.getString(2));
                settingVo.setField(rs.getString(3));
                settingVo.setFieldMark(rs.getString(4));
                settingVo.setIsSys(rs.getString(5));
                list.add(settingVo);
            }
            return list;
        });
	}
	
	/**
	 * Only non-system display rows qualify, and the raw ffield values come back in result-set
	 * order; duplicate rows in the table stay duplicated.
	 */
	public static List<String> getDisplayFieldConfigs(String formId) {
		SqlBuilder sql = new SqlBuilder();
		sql.append("SELECT ffield from t_gl_report_field_seting ");
		sql.append(" where fformid = ? ", formId);
		sql.append(" and ftype = '1' and fissys='0' ");
		List<String> list = new ArrayList<>();
		return DB.query(DBRoute.of("gl"), sql, rs -> {
            while (rs.next()) {
                list.add(rs.getString(1));
            }
            return list;
        });
	}
	
	/**
	 * Unlike the display query this one does not filter on fissys, and it returns ffieldmark
	 * rather than ffield.
	 */
	public static List<String> getFilterFieldConfigs(String formId) {
		SqlBuilder sql = new SqlBuilder();
		sql.append("SELECT ffieldmark from t_gl_report_field_seting ");
		sql.append(" where fformid = ? ", formId);
		sql.append(" and ftype = '2' ");
		List<String> list = new ArrayList<>();
		return DB.query(DBRoute.of("gl"), sql, rs -> {
            while (rs.next()) {
                list.add(rs.getString(1));
            }
            return list;
        });
	}

	/**
	 * 报表展示字段获取
	 *
	 */
	public static List<ReportFieldSettingVo> getDisplayFieldConfigList(String formId) {
		SqlBuilder sql = new SqlBuilder();
		sql.append("SELECT ffield,ffieldmark from t_gl_report_field_seting ");
		sql.append(" where fformid = ? ", formId);
		sql.append(" and ftype = '1' and fissys='0' ");
		// 还未排除属性名为空的情况
		List<ReportFieldSettingVo> list = new ArrayList<>(8);
		// The handler's return value is ignored here; the rows reach the code below only because
		// the lambda fills the captured list.
		DB.query(DBRoute.of("gl"), sql, rs -> {
            while (rs.next()) {
                ReportFieldSettingVo vo = new ReportFieldSettingVo();
                vo.setField(rs.getString(1));
                vo.setFieldMark(rs.getString(2));
                list.add(vo);
            }
            return list;
        });
		List<ReportFieldSettingVo> resList = new ArrayList<>(8);
		if (!list.isEmpty()) {
			// 获取表单字典上所有属性，对比属性别名是否为空，如果为空排除，否则不排除（有可能出现配置字段在表单字典中已经删除的情况）
			MainEntityType voucherEntity = EntityMetadataCache.getDataEntityType("gl_voucher");
			Map<String, IDataEntityProperty> allFields = voucherEntity.getAllFields();
			// A configuration is kept only if gl_voucher has a field with exactly the same key and
			// a non-empty alias, so a configured field "x" that exists but has an empty alias is
			// dropped; since map keys are unique, each configuration is added at most once.
			for (ReportFieldSettingVo fieldSettingVo : list) {
				for (Map.Entry<String, IDataEntityProperty> map : allFields.entrySet()) {
					if (map.getKey().equals(fieldSettingVo.getField()) && StringUtils.isNotEmpty(map.getValue().getAlias())) {
						resList.add(fieldSettingVo);
					}
				}
			}
		}
		return resList;
	}

	/**
	 * 报表字段列获取
	 */
	public static List<ReportColumn> createCustomColumns(String formId) {
		List<String> fieldList = getDisplayFieldConfigs(formId);
		if (fieldList != null && fieldList.size() > 0) {
			List<ReportColumn> list = new ArrayList<>(fieldList.size());

			// 获取所有字段列表
			MainEntityType voucherEntity = EntityMetadataCache.getDataEntityType("gl_voucher");
			// Columns follow the order of the configured names; a name with no matching gl_voucher
			// field produces no column, so the result can be shorter than fieldList.
			for (String field : fieldList) {
				for (Map.Entry<String, IDataEntityProperty> map : voucherEntity.getAllFields().entrySet()) {
					if (map.getKey().equals(field)) {
						IDataEntityProperty entityProperty = map.getValue();
						// 列进行获取
						list.add(getColumns(entityProperty, field));
					}
				}
			}
			return list;
		}
		return new ArrayList<>();
	}

	/**
	 * 获取不同类型的列：下拉、金额、日期，其余按文本处理
	 */
	private static ReportColumn getColumns(IDataEntityProperty entityProperty, String field) {
		// Every branch sets the same key and takes the caption from the property's display name;
		// only the type string differs, and combo columns also carry the property's combo items.
		if (entityProperty instanceof ComboProp) {
			ComboReportColumn column = new ComboReportColumn();
			column.setFieldKey(field);
			column.setCaption(entityProperty.getDisplayName());
			column.setFieldType("combofield");
			column.setComboItems(((ComboProp) entityProperty).getComboItems());
			return column;
		} else if (entityProperty instanceof AmountProp) {
			ReportColumn column = new ReportColumn();
			column.setFieldKey(field);
			column.setCaption(entityProperty.getDisplayName());
			column.setFieldType("amount");
			return column;
		} else if (entityProperty instanceof DateTimeProp) {
			ReportColumn column = new ReportColumn();
			column.setFieldKey(field);
			column.setCaption(entityProperty.getDisplayName());
			column.setFieldType("date");
			return column;
		} else {
			ReportColumn column = new ReportColumn();
			column.setFieldKey(field);
			column.setCaption(entityProperty.getDisplayName());
			column.setFieldType("text");
			return column;
		}
	}
}
