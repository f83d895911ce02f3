/*
 * Bean mapping one report field setting row, filled and read through plain getters and setters
 * with no checks.
 */
package kd.fi.gl.vo;

import java.io.Serializable;

/**
 * 报表字段设置（t_gl_report_field_seting 一行）：类型 1 展示字段、2 过滤字段
 */
public class ReportFieldSettingVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive long, so an unset id reads as 0 rather than null.
     */
    private long id;
    private String formId;
    /**
     * Type and isSys are kept as Strings, so callers compare text codes rather than numbers or
     * booleans.
     */
    private String type;
    private String field;
    private String fieldMark;
    private String isSys;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getFieldMark() {
        return fieldMark;
    }

    public void setFieldMark(String fieldMark) {
        this.fieldMark = fieldMark;
    }

    public String getIsSys() {
        return isSys;
    }

    public void setIsSys(String isSys) {
        this.isSys = isSys;
    }
}
