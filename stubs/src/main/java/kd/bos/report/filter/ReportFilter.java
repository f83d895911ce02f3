// Stand-in for the host platform: ReportFilter, written from its callers.
package kd.bos.report.filter;

import kd.bos.form.control.Control;

public class ReportFilter extends Control {
    public void setCollapse(boolean collapse) { properties.put("collapse", collapse); }
}
