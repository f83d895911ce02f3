/*
 * Carries a period value, its year and its end date as a serializable bean. Each field is a
 * nullable wrapper, starts as null and is set only through its own setter.
 */
package kd.fi.gl.report.subsidiary;

import java.io.Serializable;
import java.util.Date;

public class SubsidiaryPeriod implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long period;
    private Integer periodyear;
    private Date enddate;

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public Integer getPeriodyear() {
        return periodyear;
    }

    public void setPeriodyear(Integer periodyear) {
        this.periodyear = periodyear;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }
}
