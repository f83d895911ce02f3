package kd.fi.gl.report.subsidiary;

public class SubsidiaryLeftQuery {
}
