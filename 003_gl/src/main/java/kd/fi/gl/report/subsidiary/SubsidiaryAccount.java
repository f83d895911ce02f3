/*
 * Filled by SubsidiaryReportDatasetBuilder.toAccount from a row's account, masterid, name, dc and
 * number fields. The builder keys these holders by id or by master id.
 */
package kd.fi.gl.report.subsidiary;

import java.io.Serializable;

/**
 * Serializable holder of one account version: id, master id, number, name and balance direction.
 */
public class SubsidiaryAccount implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long masterid;
    private String number;
    private String name;
    /**
     * Boxed, so a row with no dc value leaves it null.
     */
    private Integer dc;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMasterid() {
        return masterid;
    }

    public void setMasterid(Long masterid) {
        this.masterid = masterid;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getDc() {
        return dc;
    }

    public void setDc(Integer dc) {
        this.dc = dc;
    }
}
